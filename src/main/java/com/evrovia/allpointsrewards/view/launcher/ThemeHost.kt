package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a NavigationController through the navigationMixin property.
 */
interface ThemeHost {
    val navigationMixin: NavigationController
    val navigationState: NavigationController get() = navigationMixin
}
