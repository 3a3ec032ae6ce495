package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a MenuItemHolder through the prefs property.
 */
interface PrefsHost {
    val prefs: MenuItemHolder
}
