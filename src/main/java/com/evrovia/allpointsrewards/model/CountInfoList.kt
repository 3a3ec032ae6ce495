/*
 * Holds one counter entry: its count, label, icon URL, display type, key and increment value.
 */
package com.evrovia.allpointsrewards.model

data class CountInfoList(
    val Count: String?,
    val Text: String?,
    val ImageIconUrl: String?,
    val DisplayType: String?,
    val Key: String?,
    val IncrValue: Double?) {
}
