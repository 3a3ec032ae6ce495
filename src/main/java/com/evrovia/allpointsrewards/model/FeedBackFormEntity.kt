/*
 * Holds one feedback-form answer: a question id that defaults to 0, the chosen option ids as a
 * StringBuffer under "OptionIds", and optional comments.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class FeedBackFormEntity(
    @SerializedName(value = "QuestionId") val questionId: Int = 0,
    @SerializedName(value = "OptionIds") val optionId: StringBuffer? = null,
    @SerializedName(value = "Comments") val comments: String? = null
)
