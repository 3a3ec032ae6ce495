package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.giant.R

/**
 * Callback executed when the user taps the view map menu.
 */
private val MapMenuHost.mapMenuClick get() = mapMenuHolder.onMapMenuClick

/**
 * The view map menu item, once inflated.
 */
private var MapMenuHost.mapMenu: MenuItem?
    get() = mapMenuHolder.mapMenu
    set(value) { mapMenuHolder.mapMenu = value }

/**
 * Shows or hides the view map menu, if it has been inflated.
 */
fun MapMenuHost.setMapMenuVisible(visible: Boolean): Unit {
    // Does nothing until the menu has been inflated, so it is safe to call early.
    mapMenu?.isVisible = visible
}

/**
 * Loads view map menu into toolbar. The handler to process the view map menu click is
 * supplied by the MapMenuHost interface.
 */
fun MapMenuHost.inflateMapMenu(activity: Activity, menu: Menu): Unit {
    activity.menuInflater.inflate(R.menu.map_menu, menu)
    // Keeps the item for later visibility changes. Inflating again replaces the stored reference.
    mapMenu = menu.findItem(R.id.action_map)
}

/** Handle selection of the view map action bar item. */
fun MapMenuHost.handleMapMenuItem(item: MenuItem): Boolean {
    // Returns false for other items so the caller can try its next handler.
    if (item.itemId == R.id.action_map) {
        mapMenuClick()
        return true
    }
    return false
}
