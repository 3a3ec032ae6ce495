/*
 * Hosts the reward detail screen. It builds its toolbar, mobile ID menu, location and connectivity
 * helpers, then attaches a CatalogRewardRetainedFragment and a CatalogRewardDetailFragment. The
 * remaining lifecycle, menu, back, permission and settings callbacks are forwarded to shared
 * helper functions. The preference listener is registered in onResume and removed in onPause, so
 * it is active only while the screen is in the foreground.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.LocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityMixin
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.isSupported
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateOptionsMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onOptionsItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R

class RewardDetailActivity : BaseActivity(),
        ActivityDisposablesProvider,
        HasConnectivity,
        NavigationHost,
        CardDataProvider {

    override lateinit var toolbarMixin: ToolbarHolder

    override lateinit var mobileIdToolbarMixin: MobileIdMenuController

    override lateinit var locationMixin: LocationMixin

    override lateinit var connectivityMixin: ConnectivityMixin


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_detail)
        // The lateinit helpers are assigned before any fragment is committed and before
        // setupToolbar, so later readers find them initialised.
        toolbarMixin = ToolbarHolder(this)
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityMixin(this)
        // The retained fragment is added only on a fresh start. After recreation, the fragment
        // manager restores the existing one, so CatalogFragment's tag lookup still finds a single
        // instance.
        if (savedInstanceState == null) {
            addFragment(CatalogRewardRetainedFragment())
        }

        // On recreation, the restored detail fragment is replaced with a new instance. On a fresh
        // start, one is added to the empty container.
        if (savedInstanceState != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.reward_detail_fragment, CatalogRewardDetailFragment())
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .add(R.id.reward_detail_fragment, CatalogRewardDetailFragment())
                .commit()
        }

        setupToolbar(this)
        // Runs on every onCreate, including recreation after a configuration change, so each
        // recreation adds one more to the counter.
        FeedbackPrompt.incrementCounter(1)
    }

    override fun onBackPressed() {
        // The default back behaviour runs only when handleBackPress does not consume the press and
        // isSupported is false.
        if (!handleBackPress(this, this) && !supportFragmentManager.isSupported) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener(this)
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        onCreateOptionsMenu(this, menu)
        // Returning true keeps the menu displayed after the helper has added its items.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The helper gets the first chance at the item, and the superclass sees it only if the
        // helper returns false.
        return onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super is called first so attached fragments still receive the result before the settings
        // helper handles it.
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * The reward id is passed under the "rewardId" extra key, so any reader of this intent
         * must use that key.
         */
        fun createIntent(context: Context, rewardId: String): Intent = Intent(
            context, RewardDetailActivity::class.java
        ).putExtra("rewardId", rewardId)
    }
}
