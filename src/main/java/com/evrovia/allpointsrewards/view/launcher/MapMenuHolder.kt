package com.evrovia.allpointsrewards.view.launcher

import android.view.MenuItem

/**
 * Holds the mutable data members that support the view map menu extensions.
 */
class MapMenuHolder(onMapMenuOnClick: () -> Unit) {
    /**
     * This is a var, so the host can swap the click callback after construction.
     */
    var onMapMenuClick = onMapMenuOnClick
    /**
     * Stays null until inflateMapMenu runs.
     */
    var mapMenu: MenuItem? = null
}
