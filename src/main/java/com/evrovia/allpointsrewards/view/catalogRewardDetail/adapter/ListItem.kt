/*
 * Holds one row's icon resource, title, detail and optional tap action.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter

data class ListItem (val imageResource: Int = 0,
val clickListener: (() -> Unit)? = null,
val title: String = "",
val detail: String = "")
