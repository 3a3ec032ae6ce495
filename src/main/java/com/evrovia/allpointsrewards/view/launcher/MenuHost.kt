/*
 * Hosts expose a ToolbarHolder as menu; the aliases name this same interface.
 */
package com.evrovia.allpointsrewards.view.launcher

interface MenuHost {
    val toolbarMixin: ToolbarHolder
    val menu: ToolbarHolder get() = toolbarMixin
}

typealias ToolbarHost = MenuHost
typealias NavigationHost = MenuHost
typealias ToolbarMenuProvider = MenuHost
