/*
 * Shows places either as a map or as a list, chosen by the boolean "show_map" extra of the current
 * intent, and builds the intents that start it. onCreate creates the helper objects. onStart and
 * onNewIntent put the matching fragment into main_content. Menu creation, item selection and back
 * presses go first to the mobile ID helpers and then to the search helpers. A preference listener
 * is registered in onResume and unregistered in onPause.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R

class PlacesScreen : BaseActivity(), ActivityDisposablesProvider, HasConnectivity, SessionHost, NavigationHost, CardDataProvider {

    /**
     * These lateinit helpers are only assigned in onCreate, so reading one before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var searchToolbarMixin: SearchState
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Without setIntent, getIntent would still return the first intent, and
        // showContentFragment would keep the old show_map value.
        setIntent(newIntent)
        // The empty block sets the toolbar as the action bar again but leaves its title and
        // options as they are.
        setupActionBar {  }
        showContentFragment()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.places_screen_activity)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar {
            title = getString(R.string.places)
        }
        connectivityMixin = ConnectivityHost(this)
        // a picked search result opens another places screen for its reference
        searchToolbarMixin = SearchState(this) { _, reference ->
            val startIntent = PlacesScreen.createIntent(
                this,
                reference, show_map = intent.getBooleanExtra("show_map", false)
            )
            // The new screen keeps this screen's show_map mode, while every other extra falls back
            // to its createIntent default.
            startActivity(startIntent)
        }
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = ActivityDisposables(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the search handler first and then to the settings handler.
        onSearchActivityResult(requestCode, resultCode, data)
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * A missing "show_map" extra counts as false, so the list is shown. For example,
     * createIntent(activity, show_map = true) leads to PlacesMapFragment. Because replace swaps
     * out whatever is in main_content, repeated calls leave only one fragment there; commit()
     * applies the change asynchronously.
     */
    private fun showContentFragment(){
        val contentFragment = if (intent.getBooleanExtra("show_map", false)) {
            PlacesMapFragment()
        } else{
            PlacesListFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.main_content,contentFragment).commit()
    }

    /**
     * The block runs only when supportActionBar is non-null. The navigation icon goes through
     * onBackPressed, so the mobile ID back handling applies to it as well.
     */
    private fun setupActionBar(block: ActionBar.() -> Unit) {
        toolbarMixin.toolbar.let {
            setSupportActionBar(it)
            it.setNavigationOnClickListener { onBackPressed() }
            val bar = supportActionBar
            if (bar != null) {
                block(bar)
            }
        }
    }

    override fun onStart() {
        // The super<BaseActivity> qualifier explicitly selects BaseActivity's implementation.
        super<com.evrovia.allpointsrewards.core.mixpanel.BaseActivity>.onStart()
        // This runs on every start, so a new fragment instance replaces the old one each time the
        // screen becomes visible again.
        showContentFragment()

    }

    override fun onBackPressed() {
        // A true result means the press was consumed, and the activity is not finished.
        if (handleBackPress(this)) return
        super.onBackPressed()
    }

    override fun onResume() {
        super<com.evrovia.allpointsrewards.core.mixpanel.BaseActivity>.onResume()
        // This is paired with the unregister in onPause, so the listener is active only while the
        // screen is resumed.
        registerPreferenceListener()

    }

    override fun onPause() {
        super<com.evrovia.allpointsrewards.core.mixpanel.BaseActivity>.onPause()
        unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        onCreateMobileIdMenu(menu)
        inflateSearchMenu(menu)
        // Returning true makes the menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The || chain stops at the first handler that returns true: mobile ID, then search, then
        // the default.
        return onMobileIdItemSelected(item) || onSearchItemSelected(item) ||
                super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * intentBuilder returns the companion itself, so
         * PlacesScreen.intentBuilder.createIntent(...) is the same call as
         * PlacesScreen.createIntent(...).
         */
        val intentBuilder get() = this
        fun createIntent(activity: Activity,
                         referenceId: String? = null,
                         placeDetailsList: List<PlaceDetailsResponse>? = null,
                         searchKeyWord: String? = null,
                         show_map: Boolean = false,
                         show_gps_location: Boolean = false): Intent {
            // All five pairs are always built, including those whose value is null. So pairs
            // always has five entries, and the isNotEmpty check always passes. For example,
            // createIntent(a, referenceId = "x") still carries "show_map" = false and
            // "placeDetailsList" = null.
            val pairs = listOf(
                Pair("refreceId", referenceId),
                Pair("placeDetailsList", placeDetailsList),
                Pair("SearchKeyWord", searchKeyWord),
                Pair("show_map", show_map),
                Pair("show_gps_location", show_gps_location)
            ).toTypedArray()
            val intent = Intent(activity, PlacesScreen::class.java)
            if (pairs.isNotEmpty()) putExtras(intent, *pairs)
            return intent
        }
    }

}
