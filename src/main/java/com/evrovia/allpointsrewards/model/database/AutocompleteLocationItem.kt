/*
 * A LocationItem holding one autocomplete suggestion; as a data class, equality and hashing
 * compare all four fields.
 */
package com.evrovia.allpointsrewards.model.database

import android.graphics.drawable.Drawable

data class AutocompleteLocationItem(
		override var id: String = "",
		override var reference: String? = "",
		override var icon: Drawable? = null,
		override var title: String? = ""
) : LocationItem
