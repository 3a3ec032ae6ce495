package com.evrovia.allpointsrewards.model.database

import android.graphics.drawable.Drawable

/**
 * A place row shown in the location search, whether typed earlier or suggested.
 */
interface LocationItem {
	var id: String
	var reference: String?
	var icon: Drawable?
	var title: String?
}
