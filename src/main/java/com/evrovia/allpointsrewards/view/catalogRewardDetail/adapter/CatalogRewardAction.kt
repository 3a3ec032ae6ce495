package com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter

import androidx.annotation.DrawableRes

/**
 * One action row of a catalog reward: icon, text, optional distance, and what a tap does.
 */
data class CatalogRewardAction(@DrawableRes val iconId: Int,
                               val onClick: () -> Unit,
                               val text: String,
                               val distance: String? = null)
