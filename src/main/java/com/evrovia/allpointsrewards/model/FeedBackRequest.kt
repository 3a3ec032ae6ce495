/*
 * Describes the body of a feedback submission for Gson: the form type, the entity identifiers, the
 * list of question answers and the coordinates all serialize under the PascalCase keys in their
 * annotations. responseClassName and requestUrl carry no annotation, so Gson names them after the
 * properties unless its configuration says otherwise.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class FeedBackRequest(
    @SerializedName("FeedbackFormType")
    val feedbackFormType: String? = null,
    @SerializedName("EntityId")
    val entityId: String? = null,
    @SerializedName("Entity_Id")
    val entity_Id: String? = null,
    @SerializedName("FeedbackQuestionAnswers")
    val feedBackFormEntities: ArrayList<FeedBackFormEntity>? = null,
    val responseClassName: String? = null,
    val requestUrl: String? = null,
    @SerializedName("Latitude")
    val latitude: String? = null,
    @SerializedName("Longitude")
    val longitude: String? = null
) : StaticData()
