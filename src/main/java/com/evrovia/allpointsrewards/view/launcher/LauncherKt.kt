/*
 * Builds and maintains the launcher's feature bar of LauncherItem views, keeping its state in the
 * host's LauncherPreferencesState through private extension properties. initLauncher must run
 * first to bind both preference stores and the featureItems layout, and then
 * registerPrefsListeners and unregisterPrefsListeners are called as a pair. rebuildItems chooses
 * the items from the mobile ID and check-in flags and inflates them again only when that list
 * changes or a rebuild is forced. updateRewardsCount stores the count and updates the reward
 * item's counter in place, which relies on the child views keeping the same order as featureList.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.isCheckInEnabled
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.showMobileIdDialog
import com.evrovia.giant.R

private val LauncherHost.activity: AppCompatActivity get() = launcherState.activity
private var LauncherHost.itemLayout: LinearLayout
    get() = launcherState.featureItems
    set(value) {
        launcherState.featureItems = value
    }
private var LauncherHost.preferences: SharedPreferences
    get() = launcherState.sharedPreferences
    set(value) {
        launcherState.sharedPreferences = value
    }
private var LauncherHost.loginPreferences: SharedPreferences
    get() = launcherState.loginSharedPreferences
    set(value) {
        launcherState.loginSharedPreferences = value
    }
private var LauncherHost.isLoggedIn: Boolean
    get() = launcherState.loggedIn
    set(value) {
        launcherState.loggedIn = value
    }
private val LauncherHost.items: List<LauncherItem> get() = launcherState.featureList
private val LauncherHost.preferenceListener get() = launcherState.preferenceListener
private val LauncherHost.loginPreferenceListener get() = launcherState.loginPreferenceListener

/**
 * Must be called before the other functions here, because they read these preferences and this
 * layout.
 */
fun LauncherHost.initLauncher() {
    preferences = AllPointRewardsApplication.instance.defaultSharedPreferences
    loginPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
    itemLayout = activity.findViewById(R.id.featureItems)
}

fun LauncherHost.registerPrefsListeners() {
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    loginPreferences.registerOnSharedPreferenceChangeListener(loginPreferenceListener)
    // A login change since the last check forces a rebuild even when the item list is the same.
    // The counter's visibility depends on login state and is set only when the views are inflated.
    if (SessionPreferences.isLoggedIn() != isLoggedIn) {
        isLoggedIn = SessionPreferences.isLoggedIn()
        refreshItems(true)
    } else {
        refreshItems()
    }
}

fun LauncherHost.unregisterPrefsListeners() {
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
    loginPreferences.unregisterOnSharedPreferenceChangeListener(loginPreferenceListener)
}

fun LauncherHost.updateRewardsCount(count: Int) {
    SessionPreferences.setRewardCount(count)
    // The child index matches the list index because rebuildItems adds one view per item in order.
    // The function returns early if the reward item is missing or its view has not been inflated
    // yet.
    val pos = items.indexOfFirst { it == LauncherItem.REWARDS }
    if (pos == -1) return
    val itemView = itemLayout.getChildAt(pos) ?: return
    itemView.findViewById<TextView>(R.id.counter)?.let { it.text = count.toString() }
}

fun LauncherHost.refreshItems(force: Boolean = false) {
    launcherState.rebuildItems(force)
}

fun LauncherHost.showMobileIdDialog(): Boolean = activity.showMobileIdDialog()

/**
 * Example: with mobile ID on and check-in off, the bar shows REWARDS, DEALS, PLACES, MOBILE_ID.
 * With both on, PLACES is dropped and the bar shows REWARDS, DEALS, MOBILE_ID, CHECK_IN.
 */
fun LauncherPreferencesState.rebuildItems(force: Boolean = false) {
    val showMobileId = isMobileIdEnabled
    val showCheckIn = isCheckInEnabled
    val rawItems = listOf(
        listOf(LauncherItem.REWARDS, LauncherItem.DEALS),
        when {
            showMobileId && showCheckIn -> listOf(LauncherItem.MOBILE_ID, LauncherItem.CHECK_IN)
            showMobileId -> listOf(LauncherItem.PLACES, LauncherItem.MOBILE_ID)
            showCheckIn -> listOf(LauncherItem.PLACES, LauncherItem.CHECK_IN)
            else -> listOf(LauncherItem.PLACES)
        }
    ).flatten()
    // Comparing the lists skips inflation when nothing changed, so repeated calls are cheap. In
    // that case the counter text changes only through updateRewardsCount.
    if (featureList != rawItems || force) {
        featureList = rawItems
        featureItems.removeAllViews()
        featureList.forEach { item ->
            val inflater = activity.layoutInflater
            val actionItem = inflater.inflate(item.itemView.layoutRes, featureItems, false)
            actionItem.findViewById<ImageView>(R.id.icon).setImageResource(item.iconRes)
            actionItem.findViewById<TextView>(R.id.label).text = getStringRes(item.labelRes)

            if (item.itemView == ItemStyle.COUNTER) {
                val counterView = actionItem.findViewById<TextView>(R.id.counter)
                counterView.text = SessionPreferences.getRewardCount().toString()

                // Only display the count if the user is logged in
                counterView.visibility = if (SessionPreferences.isLoggedIn()) View.VISIBLE else View.GONE
            }
            featureItems.addView(actionItem)
            actionItem.setOnClickListener { item.onClick(activity) }
        }
    }
}
