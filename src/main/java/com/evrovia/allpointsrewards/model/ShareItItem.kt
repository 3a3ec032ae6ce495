/*
 * Pairs an Int resource id with a share label string.
 */
package com.evrovia.allpointsrewards.model

data class ShareItItem(val resId: Int, val shareOnText: String)
