/*
 * Maps one reward info entry from JSON by @SerializedName keys; a missing key leaves count at 0
 * and the strings null.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

data class RewardInfo(

    @SerializedName("Count")
    val count: Int=0,
    @SerializedName("ImageUrl")
    val imageUrl: String?=null,
    @SerializedName("InfoId")
    val infoId: String?=null,
    @SerializedName("Text")
    val text: String?=null
)
