/*
 * Hosts the Places screen as a two-tab pager: a Nearby tab and a Favorites tab that shows either
 * saved places or a registration screen depending on login state. onCreate builds the helper
 * objects exposed through the implemented interfaces, then sets up the toolbar, navigation and
 * tabs. Lifecycle, menu, back-press and result callbacks are forwarded to those helpers and to
 * extension functions in a fixed order. The tab adapter is applied on start and its position saved
 * on stop.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.deals.FavoritePlacesFragment
import com.evrovia.allpointsrewards.view.deals.PlacesFragment
import com.evrovia.allpointsrewards.view.memoize
import com.evrovia.allpointsrewards.view.isSupported
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateOptionsMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onOptionsItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R

class PlacesFragmentActivity : BaseActivity(),
    ActivityDisposablesProvider,
    HasConnectivity,
    SessionHost,
    MenuHost,
    ThemeHost,
    CardDataProvider
{
    // These lateinit overrides throw if read before onCreate assigns them, so any call that reads
    // them must come after the assignments below.
    override lateinit var searchToolbarMixin: SearchState
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var navigationMixin: NavigationController
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    private lateinit var tabActivityMixin: TabsController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_activity)

        // A search result opens PlacesScreen for the selected reference; the first lambda argument
        // is ignored.
        searchToolbarMixin = SearchState(this) { _, reference ->
            startActivity(PlacesScreen.createIntent(this, reference))
        }
        toolbarMixin = ToolbarHolder(this)
        navigationMixin = NavigationController(this, R.id.nav_places)
        tabActivityMixin = TabsController(this)
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        // Runs only after every helper above is assigned.
        setupToolbar { this.title = getString(R.string.places) }
        setupNavigation()

        // Tab order matters: index 0 is Nearby and index 1 is Favorites, which onStart selects by
        // number.
        tabActivityMixin.setupTabs(listOf(
            TabItem(getString(R.string.nearby),
                { PlacesFragment() },
                memoize {
                    // Logs a list-view event tagged with the featured-places key when the Nearby
                    // tab's callback runs.
                    AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, Bundle().apply { putString(FirebaseAnalytics.Param.ITEM_CATEGORY, NavigationKeys.featuredPlacesKey) })
                }
            ),
            TabItem(getString(R.string.favorites),
                {
                    // Login state is checked when the factory runs, not once in onCreate.
                    if (SessionPreferences.isLoggedIn()) FavoritePlacesFragment()
                    else RegisterFragment()
                },
                memoize {
                    AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, Bundle().apply { putString(FirebaseAnalytics.Param.ITEM_CATEGORY, NavigationKeys.favoritePlacesKey) })
                }
            )
        ))
    }

    override fun onStart() {
        super.onStart()
        refreshNavigation()
        // Pairs with savePosition in onStop, so the adapter is reapplied each time the activity
        // becomes visible.
        tabActivityMixin.applyAdapter()
        FeedbackPrompt.showPromptIfNeeded(this)
        // The flag is cleared right after it is read, so a later onStart, such as after returning
        // from another screen, does not jump to Favorites again. setCurrentItem(1, false) selects
        // the Favorites tab without a scroll animation.
        if (intent.getBooleanExtra("fromDashboardScreen", false)) {
            intent.putExtra("fromDashboardScreen", false)
            tabActivityMixin.pager.setCurrentItem(1, false)
        }
    }

    override fun onStop() {
        super.onStop()
        disposeSidebar()
        tabActivityMixin.savePosition()
    }

    override fun onBackPressed() {
        // Each handler runs only if the previous one did not consume the press. The order is the
        // mobile-ID dialog, then the drawer, then finishing the activity.
        if (!handleBackPress(this) && !closeDrawerIfOpen()) {
            // When isSupported is true, the press is left unhandled and the activity stays open.
            if (!supportFragmentManager.isSupported) {
                finish()
                // Passing 0, 0 disables the exit transition animation.
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(newConfig)
    }

    override fun onResume() {
        // Registered here and removed in onPause, so the listener is active only while the
        // activity is in the foreground.
        super.onResume()
        registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Menu items from the mobile-ID controller are added before the search menu items.
        onCreateOptionsMenu(this, menu)
        inflateSearchMenu(menu)
        // Returning true makes the menu display.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The handlers short-circuit in order, so the first one that returns true stops the rest,
        // and the superclass handles only items that none of them claimed.
        return onOptionsItemSelected(this as CardDataProvider, item) || onSearchItemSelected(item) || handleNavigationMenuItem(item) || super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Both result handlers receive every request code, not just the codes they sent.
        onSearchActivityResult(requestCode, resultCode, intent)

        handleSettingsResult(requestCode, resultCode, intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
