/*
 * Keeps the mobile id menu item visible only while the user is logged in and the mobile id feature
 * is enabled. The listener rechecks this when the feature key or rewardAccountStateKey changes.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.content.SharedPreferences
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.getFeatureKey
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.core.session.SessionPreferences

/**
 * A controller for the mobile id nav menu item.
 */
class MobileIdMenuController(val activity: AppCompatActivity) {
    /**
     * Null until the menu is created; updates before then do nothing.
     */
    var menuItem: MenuItem? = null

    fun updateMenuItemVisibility() {
        menuItem?.isVisible = SessionPreferences.isLoggedIn() && isMobileIdEnabled
    }

    val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                getFeatureKey(Feature.MobileId), "rewardAccountStateKey" ->
                    updateMenuItemVisibility()
            }
        }
}
