/*
 * Gson maps the JSON keys FieldLabel, FieldValue, GroupId, HeaderTitle and SortOrder onto these
 * fields; absent keys keep the defaults.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class ProfileDetails(
    @SerializedName("FieldLabel")
    val fieldLabel: String? = null,
    @SerializedName("FieldValue")
    val fieldValue: String? = null,
    @SerializedName("GroupId")
    val groupId: Int = 0,
    @SerializedName("HeaderTitle")
    val headerTitle: String? = null,
    @SerializedName("SortOrder")
    val sortOrder: Int = 0
)
