package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a ToolbarHolder through the menu property.
 */
interface MenuHost {
    val menu: ToolbarHolder
}
