/*
 * Wires the mobile id screen into a host activity: menu creation and clicks, back handling,
 * preference listener registration, and adding or popping the fragment. The CardDataProvider
 * extensions reach the activity, the menu item and the listener through its mobileIdToolbarMixin.
 * The fragment is added under a fixed tag and back stack name, and popping looks up both, so the
 * strings must stay in sync. The functions at the end only forward to these.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.giant.R

/**
 * Handle the creation of menu items for the mobile id validation feature.
 */
internal fun CardDataProvider.onCreateOptionsMenu(menu: Menu) {
    // Inflates the menu, stores its mobile id item in the mixin, then sets the item's visibility
    // at once, because the listener only reacts to later preference changes.
    activityFrom().menuInflater.inflate(R.menu.mob_id_menu, menu)
    assignMenuItem(menu.findItem(R.id.action_mobile_id))
    refreshMenuItem()
}

/**
 * Handle the click actions of menu items for the mobile id validation feature.
 * @param item The menu item which was clicked
 */
internal fun CardDataProvider.onOptionsItemSelected(item: MenuItem): Boolean {
    // Only the mobile id item is handled; it shows the fragment in the drawer_layout container,
    // and any other item returns false.
    return if (item.itemId == R.id.action_mobile_id) {
        showMobileIdFragment(activityFrom(), R.id.drawer_layout)
        true
    } else false
}

/**
 * Pops the mobile id fragment on back press; returns whether it was shown.
 */
fun CardDataProvider.handleBackPress(activity: AppCompatActivity): Boolean {
    return activity.popMobileIdFragment()
}

/**
 * Register the preference listener that keeps the mobile id menu item up to date.
 */
internal fun CardDataProvider.registerPreferenceListener() {
    // After registering, the menu item is refreshed so it reflects the current preferences, not
    // only later changes.
    AllPointRewardsApplication.instance.defaultSharedPreferences
        .registerOnSharedPreferenceChangeListener(preferenceListenerFrom())
    refreshMenuItem()
}

/**
 * Unregister the preference listener of the mobile id menu item.
 */
internal fun CardDataProvider.unregisterPreferenceListener() {
    // The same listener instance that was registered has to be passed here for the removal to take
    // effect.
    AllPointRewardsApplication.instance.defaultSharedPreferences
        .unregisterOnSharedPreferenceChangeListener(preferenceListenerFrom())
}

private fun CardDataProvider.assignMenuItem(item: MenuItem) { mobileIdToolbarMixin.menuItem = item }

private fun CardDataProvider.activityFrom(): AppCompatActivity = mobileIdToolbarMixin.activity

private fun CardDataProvider.preferenceListenerFrom() = mobileIdToolbarMixin.preferenceListener

private fun CardDataProvider.refreshMenuItem() = mobileIdToolbarMixin.updateMenuItemVisibility()

/**
 * Show the Mobile ID Fragment
 */
internal fun showMobileIdFragment(activity: AppCompatActivity, containerId: Int) {
    // Nothing happens while the mobile id feature is disabled.
    if (isMobileIdEnabled) {
        with(activity.supportFragmentManager){
            // The let block yields Unit, so run executes only when no fragment has the tag, which
            // prevents adding a second copy.
            findFragmentByTag("mobile-id-fragment")?.let{/*already added*/}?:run{
                // A failing commit, for example after the activity state is saved, is logged
                // instead of thrown.
                try {
                    beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(containerId,
                            MobileIdDialogFragment.newInstance(), "mobile-id-fragment")
                        .addToBackStack("mobile-id-back-stack-name")
                        .commit()
                } catch (t:Throwable){
                    t.logThrowable()
                }
            }
        }
    }
}

/**
 * Pop the Mobile ID Fragment
 */
internal fun AppCompatActivity?.popMobileIdFragment(): Boolean {
    // A null activity gives a null manager, so the result is false.
    val manager = this?.supportFragmentManager
    // Returns true whenever the tagged fragment is found, even if popping throws.
    // POP_BACK_STACK_INCLUSIVE also removes the named entry itself, and with it the fragment.
    return manager?.findFragmentByTag("mobile-id-fragment")?.let {
        try { manager.popBackStack("mobile-id-back-stack-name", FragmentManager.POP_BACK_STACK_INCLUSIVE) }
        catch(t: Throwable) { t.logThrowable() }
        true
    } ?: false
}

/**
 * The names and call forms the screens use for the functions above.
 */
typealias MobileIdHost = CardDataProvider
typealias MobileIdToolbarMixin = MobileIdMenuController
fun CardDataProvider.onCreateMobileIdMenu(menu: Menu) = onCreateOptionsMenu(menu)
fun CardDataProvider.inflateMobileIdMenu(menu: Menu) = onCreateOptionsMenu(menu)
fun CardDataProvider.onCreateMobileIdOptionsMenu(menu: Menu) = onCreateOptionsMenu(menu)
@JvmName("onCreateOptionsMenuOf") fun onCreateOptionsMenu(host: CardDataProvider, menu: Menu) = host.onCreateOptionsMenu(menu)
fun CardDataProvider.onMobileIdItemSelected(item: MenuItem) = onOptionsItemSelected(item)
fun CardDataProvider.handleMobileIdMenuItem(item: MenuItem) = onOptionsItemSelected(item)
fun CardDataProvider.onMobileIdOptionsItemSelected(item: MenuItem) = onOptionsItemSelected(item)
@JvmName("onOptionsItemSelectedOf") fun onOptionsItemSelected(host: CardDataProvider, item: MenuItem) = host.onOptionsItemSelected(item)
fun CardDataProvider.handleMobileIdBackPressed(activity: AppCompatActivity) = handleBackPress(activity)
@JvmName("handleBackPressOf") fun handleBackPress(host: CardDataProvider, activity: AppCompatActivity) = host.handleBackPress(activity)
fun CardDataProvider.onMobileIdResume() = registerPreferenceListener()
fun CardDataProvider.onMobileIdPause() = unregisterPreferenceListener()
@JvmName("registerPreferenceListenerOf") fun registerPreferenceListener(host: CardDataProvider) = host.registerPreferenceListener()
@JvmName("unregisterPreferenceListenerOf") fun unregisterPreferenceListener(host: CardDataProvider) = host.unregisterPreferenceListener()
@JvmName("showMobileIdFragmentIn") fun AppCompatActivity.showMobileIdFragment(containerId: Int) = showMobileIdFragment(this, containerId)
/**
 * Returns the flag value, not whether a fragment was added; showMobileIdFragment checks the same
 * flag itself.
 */
fun AppCompatActivity.showMobileIdDialog(): Boolean = isMobileIdEnabled.also { showMobileIdFragment(this, R.id.drawer_layout) }
