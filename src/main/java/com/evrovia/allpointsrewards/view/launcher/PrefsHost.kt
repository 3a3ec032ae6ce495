/*
 * Hosts expose a MenuItemHolder as prefs, also named RewardIdToolbarHost.
 */
package com.evrovia.allpointsrewards.view.launcher

interface PrefsHost {
    val rewardIdToolbarMixin: MenuItemHolder
    val prefs: MenuItemHolder get() = rewardIdToolbarMixin
}

typealias RewardIdToolbarHost = PrefsHost
