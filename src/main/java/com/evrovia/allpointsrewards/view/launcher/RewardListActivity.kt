/*
 * Hosts two reward tabs, My Rewards and All Rewards, in a screen with a toolbar and a navigation
 * drawer. Most of its behaviour lives in mixin objects that the host interfaces reach through the
 * overriding properties. Each tab pairs a fragment factory lambda with a callback that logs a
 * view_item_list analytics event. Lifecycle, menu, back, permission and activity-result callbacks
 * are passed on to the matching host extension functions, after the superclass call.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.LocationHost
import com.evrovia.allpointsrewards.core.lifecycle.LocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.handleLocationActivityResult
import com.evrovia.allpointsrewards.core.lifecycle.handleLocationPermissionsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityMixin
import com.evrovia.allpointsrewards.view.isSupported
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.deals.newInstance as newAllRewardsFragment
import com.evrovia.allpointsrewards.view.deals.MyRewardsFactory.createFragment as newMyRewardsFragment
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleMobileIdBackPressed
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleMobileIdMenuItem
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdPause
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdResume
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.giant.R

class RewardListActivity : BaseActivity(),
        LocationHost, HasConnectivity,
        ToolbarHost,
        RewardIdToolbarHost,
        ThemeHost,
        MobileIdHost {

    /**
     * Each mixin is assigned in onCreate, and reading one of these lateinit properties before that
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var navigationMixin: NavigationMixin
    override lateinit var rewardIdToolbarMixin: RewardIdToolbarMixin
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityMixin
    private lateinit var tabActivityMixin: TabActivityMixin

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Select "My Rewards" tab by default upon re-launches
        tabActivityMixin.pendingPosition = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_activity)
        // All mixins must exist before the setup calls below, because those calls reach them
        // through the host interfaces.
        toolbarMixin = ToolbarMixin(this)
        navigationMixin = NavigationMixin(this, R.id.nav_rewards)
        tabActivityMixin = TabActivityMixin(this)
        rewardIdToolbarMixin = RewardIdToolbarMixin()
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityMixin(this)

        setupToolbar { title = getString(R.string.rewards) }
        setupNavigation()
            // List order fixes the tab positions: index 0 is My Rewards, which onNewIntent selects
            // through pendingPosition = 0, and index 1 is All Rewards.
            tabActivityMixin.setupTabs(listOf(
            TabItem(
                getString(R.string.my_rewards),
                {
                    // My Rewards when a user id is known, otherwise registration
                    LoggedInUserKey.load()?.userKey
                        ?.let { userId -> newMyRewardsFragment(userId, retailerId) }
                        ?: RegisterFragment()
                },
                {
                    // Logs view_item_list with an item_category that names the My Rewards tab. The
                    // All Rewards callback differs only in the key.
                    val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
                    val bundle = Bundle()
                    bundle.putString("item_category", NavigationKeys.myRewardsKey)
                    analytics.logEvent("view_item_list", bundle)
                }
            ),
            TabItem(
                getString(R.string.all_rewards),
                { newAllRewardsFragment(retailerId) },
                {
                    val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
                    val bundle = Bundle()
                    bundle.putString("item_category", NavigationKeys.allRewardsKey)
                    analytics.logEvent("view_item_list", bundle)
                }
            )
            ))
    }

    override fun onStart() {
        super.onStart()
        // Navigation and the tab adapter are refreshed on every start, which pairs with onStop
        // disposing the sidebar and saving the tab position.
        refreshNavigation()
        tabActivityMixin.applyAdapter()

        updateMenuVisibility(this)

        FeedbackPrompt.showPromptIfNeeded(this)
    }

    override fun onStop() {
        super.onStop()
        disposeSidebar()
        // Tab position is saved on every stop, after the sidebar has been disposed.
        tabActivityMixin.savePosition()
    }

    public override fun onBackPressed() {
        // Leave if the Mobile ID dialog has consumed the back press
        if (handleMobileIdBackPressed(this)) return

        // Back handling goes in order: the Mobile ID dialog, then an open drawer, then
        // supportFragmentManager.isSupported. Only when none of these applies does the activity
        // finish, and overridePendingTransition(0, 0) removes the exit animation.
        // super.onBackPressed is never called.
        if (!closeDrawerIfOpen() && !supportFragmentManager.isSupported) {
            finish()
            overridePendingTransition(0, 0)
        }
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after any saved state has been restored, so the drawer toggle is
        // synced against the restored drawer.
        syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // Mobile ID resume and pause follow the activity's own pair, each called after the
        // superclass.
        onMobileIdResume()
    }

    override fun onPause() {
        super.onPause()
        onMobileIdPause()
    }

    /** Creates options menu. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The entries from inflateMenu are added before the Mobile ID entries. Returning true
        // makes the menu show.
        inflateMenu(this, menu)

        inflateMobileIdMenu(menu)

        return true
    }

    /**
     * Handlers are chained with ||, so the first one that returns true stops the chain. The
     * superclass sees only items that none of the three claimed.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        handleMenuItemClick(this, item)
                || handleMobileIdMenuItem(item)
                || handleNavigationMenuItem(item)
                || super.onOptionsItemSelected(item)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results and permission results both reach the location handlers only after the
        // superclass has handled them.
        handleLocationActivityResult(requestCode, resultCode, data)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handleLocationPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Comes from the intent's RetailerId extra and falls back to "0" when it is absent. It is read
     * again on each access, so both tab factories see the intent's value at the moment the
     * fragment is built.
     */
    private val retailerId: String
        get() = intent.stringExtra("RetailerId") ?: "0"
}
