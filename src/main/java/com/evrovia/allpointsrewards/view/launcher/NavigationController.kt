/*
 * Holds the navigation drawer's views, toggle, sidebar links and subscription, and forwards
 * MenuHost members to the wrapped host. Its preference listener shows, hides or renames drawer
 * items when feature flag keys change, so navigationMenu must be assigned before the listener can
 * fire.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.SharedPreferences
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import io.reactivex.disposables.Disposable
import com.google.android.material.navigation.NavigationView
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.SidebarLink
import com.evrovia.allpointsrewards.core.config.getFeatureKey
import com.evrovia.allpointsrewards.core.config.featureTitle
import com.evrovia.allpointsrewards.core.config.isMobileCodesEnabled
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.giant.R

/**
 * NavigationMixin names the same class, so either name works in declarations.
 */
typealias NavigationMixin = NavigationController

class NavigationController(private val hasToolbarMixin: MenuHost, val currentMenuItemId: Int) : MenuHost by hasToolbarMixin {
    lateinit var navigationView: NavigationView
    lateinit var drawerLayout: DrawerLayout
    lateinit var drawerToggle: ActionBarDrawerToggle
    lateinit var navigationMenu: Menu
    var usernameView: TextView? = null
    lateinit var sidebarSubscription: Disposable
    var sidebarLinks: List<SidebarLink>? = null

    // Keeps the drawer menu in sync with feature flag changes
    val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "featurePayAtPump_MobilePay", "featurePayInStore_MobilePay" ->
                navigationMenu.findItem(R.id.nav_mobile_pay)?.isVisible = isMobilePayEnabled()
            "featureTitle_MobilePay" ->
                navigationMenu.findItem(R.id.nav_mobile_pay).apply {
                    title = featureTitle
                }
            // This key comes from getFeatureKey on every call and is compared by equality, like
            // the literal keys above.
            getFeatureKey(Feature.MobileCodes) ->
                navigationMenu.findItem(R.id.nav_mobile_codes)?.isVisible = isMobileCodesEnabled()
        }
    }

    /**
     * Reads the toolbar holder from the wrapped host on each access.
     */
    override val menu: ToolbarHolder get() = hasToolbarMixin.menu

}
