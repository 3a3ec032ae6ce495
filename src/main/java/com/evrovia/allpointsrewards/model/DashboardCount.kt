/*
 * Holds one dashboard counter. Gson fills count, text and key from the capitalised JSON keys, and
 * NavigationId from a key of the same name.
 */
package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

class DashboardCount(
    @SerializedName("Count") val count: String?,
    @SerializedName("Text") val text: String?,
    @SerializedName("Key") val key: String?,
    val NavigationId: String?) {

}
