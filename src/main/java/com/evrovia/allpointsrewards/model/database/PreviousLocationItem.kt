/*
 * A LocationItem for a previously used place, with an extra nullable epoch that defaults to zero.
 */
package com.evrovia.allpointsrewards.model.database

import android.graphics.drawable.Drawable

/**
 * A plain class rather than a data class, so two items with equal fields are still unequal.
 */
class PreviousLocationItem(
		override var id: String = "",
		override var reference: String? = "",
		override var icon: Drawable? = null,
		override var title: String? = "",
		var epoch: Long? = 0
) : LocationItem
