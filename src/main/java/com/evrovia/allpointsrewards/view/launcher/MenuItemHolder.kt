package com.evrovia.allpointsrewards.view.launcher

import android.view.MenuItem

// Holds the inflated reward id menu item
typealias RewardIdToolbarMixin = MenuItemHolder

class MenuItemHolder {
    /**
     * Stays null until the menu has been inflated.
     */
    var menuItem: MenuItem? = null
}
