/*
 * Extension functions on PrefsHost manage a toolbar item for the reward id. inflateMenu inflates
 * reward_id_menu and stores the item in prefs, both inflateMenu and onResume refresh its
 * visibility, and handleMenuItemClick opens the rewards account or tag screen depending on
 * rewardsAccountState.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import com.evrovia.allpointsrewards.core.config.RewardsAccountState
import com.evrovia.allpointsrewards.core.config.rewardsAccountState
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.giant.R

/**
 * The item is stored on prefs rather than in a local field, so the item found in inflateMenu is
 * the same one that later visibility updates change.
 */
private var PrefsHost.menuItem: MenuItem?
    get() = prefs.menuItem
    set(value) {
        prefs.menuItem = value
    }

fun PrefsHost.onResume(activity: Activity) {
    updateMenuVisibility(activity)
}

fun PrefsHost.inflateMenu(activity: Activity, menu: Menu) {
    activity.menuInflater.inflate(R.menu.reward_id_menu, menu)
    menuItem = menu.findItem(R.id.action_reward_id)
    updateMenuVisibility(activity)
}

/**
 * Returns true for the reward id item even when the state is neither Card nor Tag and nothing
 * opens, so that click is still consumed; all other items return false.
 */
fun PrefsHost.handleMenuItemClick(activity: Activity, item: MenuItem) = when (item.itemId) {
    R.id.action_reward_id -> {
        when (rewardsAccountState) {
            RewardsAccountState.Card -> {
                val extras = arrayOf<Pair<String, Any?>>()
                val intent = Intent(activity, RewardsAccountActivity::class.java)
                if (extras.isNotEmpty()) {
                    putExtras(intent, *extras)
                }
                activity.startActivity(intent)
            }
            RewardsAccountState.Tag -> RewardsTagActivity.start(activity)
            else -> Unit
        }
        true
    }
    else -> {
        false
    }
}

fun PrefsHost.updateMenuVisibility(activity: Activity) {
    // Does nothing until inflateMenu has stored an item; after that, the item shows only for a
    // logged-in session whose account state is not Disabled.
    menuItem?.isVisible = SessionPreferences.isLoggedIn() &&
            rewardsAccountState != RewardsAccountState.Disabled
}
