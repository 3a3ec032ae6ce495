/*
 * Runs the deals screen as a tabbed activity. onCreate builds the toolbar, navigation, tab, mobile
 * ID menu, disposables and connectivity helpers, each taking this activity. It then hands three
 * tabs (featured, all, favorites) to TabsController. Later lifecycle, menu, back-press and result
 * callbacks mostly forward to helper functions that take the activity. The preference listener is
 * registered in onResume and removed in onPause, so the two stay paired.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.deals.DealListFragment
import com.evrovia.allpointsrewards.view.deals.DealsFragment
import com.evrovia.allpointsrewards.view.deals.FavoriteDealsRequests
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

class DealsFragmentActivity : BaseActivity(), ActivityDisposablesProvider, HasConnectivity,
    ThemeHost, MenuHost, CardDataProvider {
    /**
     * This and the lateinit overrides below are assigned only in onCreate, so reading any of them
     * before onCreate runs throws UninitializedPropertyAccessException.
     */
    private lateinit var tabActivityMixin: TabsController
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController

    override lateinit var navigationMixin: NavigationController

    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_activity)

        // The holder is assigned before setupToolbar is handed this activity, keeping the toolbar
        // property initialised by the time the helper runs.
        toolbarMixin = ToolbarHolder(this)
        setupToolbar(this) { setTitle(getString(R.string.deals)) }

        navigationMixin = NavigationController(this, R.id.nav_deals)
        setupNavigation(this)

        tabActivityMixin = TabsController(this)

        // List order sets tab positions: featured is 0, all is 1 and favorites is 2, which onStart
        // relies on.
        val tabs = listOf(
                TabItem(
                        title = getString(R.string.featured),
                        factory = ::DealListFragment,
                        onViewed = memoize {
                            // Every tab logs the same view_item_list event; only the item_category
                            // value, taken from NavigationKeys, tells the tabs apart. Each
                            // callback is wrapped in memoize.
                            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item_list",
                                    Bundle().apply { putString("item_category", NavigationKeys.featuredDealsKey) })
                        }
                ),

                TabItem(
                        title = getString(R.string.all),
                        factory = ::DealsFragment,
                        onViewed = memoize {
                            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item_list",
                                    Bundle().apply { putString("item_category", NavigationKeys.allDealsKey) })
                        }
                ),

                TabItem(
                        title = getString(R.string.favorites),
                        factory = {
                            // Favorites need a signed-in user; otherwise the registration screen is shown
                            val userKey = LoggedInUserKey.load()?.userKey
                            userKey?.let { FavoriteDealsRequests.newInstance(it) } ?: RegisterFragment()
                        },
                        onViewed = memoize {
                            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item_list",
                                    Bundle().apply { putString("item_category", NavigationKeys.favoriteDealsKey) })
                        }
                )
        )

        // Tabs are set up here in onCreate, while the adapter is applied in onStart through
        // applyAdapter.
        tabActivityMixin.setupTabs(tabs)

        mobileIdToolbarMixin = MobileIdMenuController(this)

        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
    }


    override fun onStart() {
        super.onStart()
        refreshNavigation(this)
        tabActivityMixin.applyAdapter()
        // The extra is a one-shot request. It is written back as false before switching, so a
        // later onStart on the same intent stays on the saved tab instead of jumping to favorites
        // again.
        val shouldReturnToFavoritesTab = intent.getBooleanExtra("fromDashboardScreen", false)
        if (shouldReturnToFavoritesTab) {
            intent.putExtra("fromDashboardScreen", false)
            // Index 2 is the third TabItem in onCreate, the favorites tab; reordering that list
            // requires changing this number.
            val favoritesPosition = 2
            // Passing false switches pages without a scroll animation.
            tabActivityMixin.pager.setCurrentItem(favoritesPosition, false)
        }
        FeedbackPrompt.showPromptIfNeeded(this)
    }

    override fun onStop() {
        super.onStop()
        disposeSidebar(this)
        // The current tab position is saved each time the activity stops.
        tabActivityMixin.savePosition()
    }

    override fun onBackPressed() {
        // The || short-circuits, so the drawer is only checked when handleBackPress did not
        // consume the press.
        if (handleBackPress(this) || closeDrawerIfOpen(this)) {
            return
        }

        // When isSupported is true, the method returns without calling super or finishing, so the
        // press has no effect here.
        if (!supportFragmentManager.isSupported) {
            finish()
            // Zero for both animations makes the activity close without a transition.
            overridePendingTransition(0, 0)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        syncDrawerState(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(this, newConfig)
    }

    override fun onResume() {
        super.onResume()
        // Registration in onResume matches unregisterPreferenceListener in onPause, so the
        // listener is active only while the activity is in the foreground.
        registerPreferenceListener(this)
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // This receives the activity and menu, so it calls the imported helper rather than
        // recursing into this override. Returning true keeps the menu shown.
        onCreateOptionsMenu(this, menu)
        return true
    }

    /**
     * The casts choose which imported helper overload runs. The mobile ID handler is tried first,
     * then the theme one, then the framework. The first one that returns true stops the chain.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        onOptionsItemSelected(this as CardDataProvider, item)
                || onOptionsItemSelected(this as ThemeHost, item)
                || super.onOptionsItemSelected(item)


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the framework handles the result, the same request code, result code and data go
        // to handleSettingsResult.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the framework call, the permission results are passed unchanged to
        // handlePermissionResult.
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
