package com.evrovia.allpointsrewards.view.mobilePay

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.MobilePayVersion
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.allpointsrewards.core.config.mobilePayVersion
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.giant.R

fun onPreferencesChanged(
    state: MobilePayMenuState
) {
    state.run {
        updateMenuVisibility(this)
    }
}

private fun updateMenuVisibility(
    state: MobilePayMenuState
) {
    val menuItem = state.menuItem
    // Visibility comes from isMobilePayEnabled(), not from which key changed.
    menuItem?.isVisible = isMobilePayEnabled()
}

private fun getActivity(host: MobilePayHost): AppCompatActivity = host.state.run { activity }

private fun setMenuItem(host: MobilePayHost, menuItem: MenuItem?) = host.state.run { this.menuItem = menuItem }

private fun getPreferenceListener(host: MobilePayHost) = host.state.run { preferenceListener }

private fun refreshMenu(host: MobilePayHost) = host.state.run { updateMenuVisibility(this) }

/**
 * Put this in our Activity's [onCreateOptionsMenu] method to allow us to create the MobilePay menu item.
 */
fun onCreateOptionsMenu(
    host: MobilePayHost,
    menu: Menu
) {
    getActivity(host).menuInflater.inflate(R.menu.mob_pay_menu, menu)
    setMenuItem(host, menu.findItem(R.id.action_mobilePay))
    // Applies the current visibility at once instead of waiting for a preference change.
    refreshMenu(host)
}

/**
 * Put this in our Activity's [onOptionsItemSelected] method to handle the MobilePay menu item.
 */
fun onOptionsItemSelected(
    host: MobilePayHost,
    item: MenuItem
): Boolean {
    // True only for the MobilePay item, so the activity handles every other item.
    return when {
        item.itemId == R.id.action_mobilePay -> {
            when (mobilePayVersion) {
                MobilePayVersion.V1, MobilePayVersion.Default -> MobilePaySelectionActivity.start(getActivity(host))
                MobilePayVersion.V2 -> MobilePayActivity.start(getActivity(host))
            }
            true
        }
        else -> false
    }
}

/**
 * Registers the listener that shows or hides the MobilePay menu item and refreshes its visibility.
 */
fun registerPreferenceListener(host: MobilePayHost) {
    AllPointRewardsApplication.instance.defaultSharedPreferences
        .registerOnSharedPreferenceChangeListener(getPreferenceListener(host))
    // Refreshing catches preference changes made while no listener was registered.
    refreshMenu(host)
}

/**
 * Unregisters the listener that shows or hides the MobilePay menu item.
 */
fun unregisterPreferenceListener(host: MobilePayHost) {
    // Call this from the lifecycle callback that matches registerPreferenceListener, so the
    // listener is not left registered after the activity stops using it.
    AllPointRewardsApplication.instance.defaultSharedPreferences
        .unregisterOnSharedPreferenceChangeListener(getPreferenceListener(host))
}
