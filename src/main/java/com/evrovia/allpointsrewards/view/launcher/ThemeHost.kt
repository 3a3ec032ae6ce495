package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a NavigationController through the theme property.
 */
interface ThemeHost {
    val theme: NavigationController
}
