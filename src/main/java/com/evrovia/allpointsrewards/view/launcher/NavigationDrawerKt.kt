/*
 * Builds and drives an activity's navigation drawer through extension functions on ThemeHost,
 * keeping every view, the toggle, the sidebar links and the subscription in navigationState so
 * separate calls share them. setupNavigation must run first: it looks up the drawer views,
 * installs the item-selection handler and wires the toolbar button. refreshNavigation then fills
 * the header name, shows or hides feature items, and subscribes to sidebar links that fill up to
 * ten URL slots. The selection handler later turns those slots into intents by index.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.evrovia.allpointsrewards.core.config.MobilePayVersion
import com.evrovia.allpointsrewards.core.config.SidebarLink
import com.evrovia.allpointsrewards.core.config.featureTitle
import com.evrovia.allpointsrewards.core.config.mobilePayVersion
import com.evrovia.allpointsrewards.core.config.isMobileCodesEnabled
import com.evrovia.allpointsrewards.core.config.isMobilePayEnabled
import com.evrovia.allpointsrewards.core.config.getSidebarLinks
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.redeem.RedeemCodeDialog
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterSkipIntent
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewLandscapeActivity
import com.evrovia.giant.R
import io.reactivex.disposables.Disposable

private val ThemeHost.delegate
    get() = navigationState.menu

private val ThemeHost.activity: AppCompatActivity
    get() = delegate.activity

private val ThemeHost.currentMenuItemId: Int
    get() = navigationState.currentMenuItemId

private var ThemeHost.navigationView: NavigationView
    get() = navigationState.navigationView
    set(value) {
        navigationState.navigationView = value
    }

private var ThemeHost.drawerLayout: DrawerLayout
    get() = navigationState.drawerLayout
    set(value) {
        navigationState.drawerLayout = value
    }

private var ThemeHost.usernameView: TextView?
    get() = navigationState.usernameView
    set(value) {
        navigationState.usernameView = value
    }

private var ThemeHost.navigationMenu: Menu
    get() = navigationState.navigationMenu
    set(value) {
        navigationState.navigationMenu = value
    }

private var ThemeHost.drawerToggle: ActionBarDrawerToggle
    get() = navigationState.drawerToggle
    set(value) {
        navigationState.drawerToggle = value
    }

private var ThemeHost.sidebarLinks: List<SidebarLink>?
    get() = navigationState.sidebarLinks
    set(value) {
        navigationState.sidebarLinks = value
    }

private var ThemeHost.sidebarSubscription: Disposable
    get() = navigationState.sidebarSubscription
    set(value) {
        navigationState.sidebarSubscription = value
    }

private val ThemeHost.prefsListener: SharedPreferences.OnSharedPreferenceChangeListener
    get() = navigationState.prefsListener

fun ThemeHost.setupNavigation() {
    val activity = this.activity

    drawerLayout = activity.findViewById(R.id.drawer_layout)
    navigationView = activity.findViewById(R.id.nav_view)

    // The header at index 0 may be missing, which leaves usernameView null; refreshNavigation then
    // skips setting the name.
    usernameView = navigationView.getHeaderView(0)?.findViewById(R.id.navUsername)
    navigationMenu = navigationView.menu

    // Each item id maps to an (intent, close) pair or to null. The handler returns true for every
    // item, including unknown ids.
    navigationView.setNavigationItemSelectedListener { item ->
        val intentAndClose = when (item.itemId) {
            R.id.nav_home -> Intent(activity, MyDashboardScreen::class.java).let { it to true }
            // Mobile pay keeps the current screen (close flag false), so it stays in the back
            // stack. V1 and Default share the selection screen.
            R.id.nav_mobile_pay -> when (mobilePayVersion) {
                MobilePayVersion.V1,
                MobilePayVersion.Default -> Intent(activity, MobilePaySelectionActivity::class.java).let { it to false }
                MobilePayVersion.V2 -> MobilePayActivity.buildIntent(this.activity).let { it to false }
            }
            // The dialog is shown in place and null is returned, so no activity starts, but the
            // drawer still closes below.
            R.id.nav_mobile_codes -> {
                RedeemCodeDialog()
                        .show(activity.supportFragmentManager, "codeDialog")
                null
            }
            R.id.nav_deals -> Intent(activity, DealsFragmentActivity::class.java).let { it to true }
            R.id.nav_places -> Intent(activity, PlacesFragmentActivity::class.java).let { it to true }
            // The rewards intent goes through getRegisterSkipIntent, and whatever that returns is
            // what gets started.
            R.id.nav_rewards -> activity
                    .getRegisterSkipIntent(Intent(activity, NewRewardActivity::class.java))
                    .let { it to true }
            R.id.nav_settings -> Intent(activity, SettingsActivity::class.java).let { it to true }

            // Slot N resolves to the Nth entry of the sidebarLinks that refreshNavigation stored.
            R.id.nav_url_0 -> resolveLink(this, 0)
            R.id.nav_url_1 -> resolveLink(this, 1)
            R.id.nav_url_2 -> resolveLink(this, 2)
            R.id.nav_url_3 -> resolveLink(this, 3)
            R.id.nav_url_4 -> resolveLink(this, 4)
            R.id.nav_url_5 -> resolveLink(this, 5)
            R.id.nav_url_6 -> resolveLink(this, 6)
            R.id.nav_url_7 -> resolveLink(this, 7)
            R.id.nav_url_8 -> resolveLink(this, 8)
            R.id.nav_url_9 -> resolveLink(this, 9)

            else -> null
        }
        // The pair holds the intent to start and whether to close the current screen without a
        // transition animation. A null pair starts nothing and finishes nothing.
        intentAndClose?.let { (intent, closeActivity) ->
            try {
                // If no activity can handle the intent, the block exits before any transition
                // change or finish. The drawer is still closed afterwards.
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                return@let
            }
            if (closeActivity) {
                // Disables the transition animation whenever the screen is meant to be replaced
                // rather than stacked.
                activity.overridePendingTransition(0, 0)
            }
            // Close the old activity when asked, unless it is the dashboard
            if (closeActivity && activity !is MyDashboardScreen) {
                activity.finish()
            }
        }
        // Runs for every selection, even when nothing was started.
        drawerLayout.closeDrawers()
        true
    }
    drawerToggle = ActionBarDrawerToggle(
        activity,
        drawerLayout,
        delegate.toolbar,
        R.string.app_name,
        R.string.app_name
    )
    // With the indicator off, the toggle draws no icon of its own. The tinted menu icon is set by
    // hand, and clicks reach the listener set below instead of the toggle's default handling.
    drawerToggle.isDrawerIndicatorEnabled = false
    delegate.toolbar.setNavigationIcon(activity.getTintedDrawable(R.drawable.ic_menu, R.color.white))
    // Flips the start-side drawer between open and closed on each toolbar button tap.
    drawerToggle.setToolbarNavigationClickListener {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }
}

/**
 * Returns null while no links are stored. Slots past the list size are hidden by
 * refreshNavigation, so only in-range indexes are expected. Every link that resolves to an intent
 * closes the current screen. An unrecognised target yields null, so the item does nothing.
 */
private fun resolveLink(host: ThemeHost, index: Int): Pair<Intent, Boolean>? =
        host.sidebarLinks
                ?.get(index)
                ?.let { link ->
                    val intent: Intent? = when (link.target) {
                        "external" ->
                            try {
                                val uri = Uri.parse(link.url)
                                // Example: an http or https link to play.google.com with path
                                // /store/apps/details and an id query parameter. It launches the
                                // installed app with that package id. If none is installed, it
                                // opens a store page rebuilt from the same id. Any other external
                                // URL is opened as a plain ACTION_VIEW.
                                if ((uri.scheme == "http" || uri.scheme == "https") &&
                                        uri.host == "play.google.com" &&
                                        uri.path == "/store/apps/details" &&
                                        uri.queryParameterNames.contains("id")) {
                                    val appId = uri.getQueryParameter("id")
                                    host.activity.packageManager.getLaunchIntentForPackage(appId)
                                            ?: Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                                            )
                                } else {
                                    Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
                                }
                            } catch (e: ActivityNotFoundException) {
                                null
                            }

                        "internalLandscape" ->
                            WebViewLandscapeActivity.buildIntent(host.activity, link.url)

                        "internal" ->
                            WebViewActivity.buildUrlIntent(host.activity, link.url, navigationResourceDrawable = R.drawable.ic_close)

                        else -> null
                    }
                    intent
                }
                ?.let { intent -> intent to true }

/**
 * Needs setupNavigation to have run, since it reads the views and menu stored there. The header
 * falls back to the sign-up text when no user name is saved.
 */
fun ThemeHost.refreshNavigation() {
    usernameView?.text =
            SessionPreferences.getUserPreference(activity, "login_user_name", activity.getString(R.string.sign_up_or_log_in))
    // Mobile pay visibility comes from isMobilePayEnabled, and its title comes from featureTitle.
    navigationMenu.findItem(R.id.nav_mobile_pay)
            ?.isVisible = isMobilePayEnabled()
    navigationMenu.findItem(R.id.nav_mobile_pay).title =
            featureTitle
    // Codes appear only when the user is logged in and the feature is enabled.
    navigationMenu.findItem(R.id.nav_mobile_codes)
            ?.isVisible = SessionPreferences.isLoggedIn() && isMobileCodesEnabled()

    // The handle is kept so disposeSidebar can stop updates. An empty result leaves the menu and
    // stored links unchanged, and errors are swallowed by the empty handler.
    sidebarSubscription =
        getSidebarLinks()
            .subscribe(
                { sidebar ->
                    sidebar.getOrNull()?.let { sideBarLinks ->
                        sidebarLinks = sideBarLinks.links

                        // There are exactly ten fixed slots, so links past the tenth are stored
                        // but never shown. For example, with 3 links, slots 0–2 are shown with
                        // their labels and slots 3–9 are hidden.
                        val navSidebarIds =
                            listOf(
                                R.id.nav_url_0,
                                R.id.nav_url_1,
                                R.id.nav_url_2,
                                R.id.nav_url_3,
                                R.id.nav_url_4,
                                R.id.nav_url_5,
                                R.id.nav_url_6,
                                R.id.nav_url_7,
                                R.id.nav_url_8,
                                R.id.nav_url_9
                            )

                        val navMenu = navigationView.menu

                        navSidebarIds.forEachIndexed { i, menuId ->
                            val item = navMenu.findItem(menuId)

                            if (i < sideBarLinks.links.size) {
                                val link = sideBarLinks.links[i]
                                item.isVisible = true
                                item.title = link.label
                                // "game" gets the game icon; "language" and any other value get
                                // the web icon.
                                val iconId = when (link.icon) {
                                    "language" -> R.drawable.ic_web
                                    "game" -> R.drawable.ic_game
                                    else -> R.drawable.ic_web
                                }
                                item.icon = activity.getTintedDrawable(iconId)
                            } else {
                                item.isVisible = false
                            }
                        }
                    }
                },
                {}
            )

    // Marks the host's current item right away, without waiting for the links to load.
    navigationMenu.findItem(currentMenuItemId).isChecked = true
}

fun ThemeHost.disposeSidebar() {
    sidebarSubscription.dispose()
}

/**
 * The listener instance lives in navigationState, so registering and unregistering act on the same
 * object. Each register call should be paired with an unregister.
 */
fun ThemeHost.registerPrefsListener() {
    AllPointRewardsApplication.instance.defaultSharedPreferences.registerOnSharedPreferenceChangeListener(prefsListener)
}

fun ThemeHost.unregisterPrefsListener() {
    AllPointRewardsApplication.instance.defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener)
}

/**
 * The result comes straight from the drawer toggle: true only when the toggle consumed the item.
 */
fun ThemeHost.onOptionsItemSelected(item: MenuItem): Boolean =
    drawerToggle.onOptionsItemSelected(item)

/**
 * Aligns the toggle's drawn state with whether the drawer is open. This is typically called once
 * the activity's views are restored.
 */
fun ThemeHost.syncDrawerState() {
    drawerToggle.syncState()
}

fun ThemeHost.onConfigChanged(newConfig: Configuration) {
    drawerToggle.onConfigurationChanged(newConfig)
}

/**
 * Returns whether the drawer was open and closes it in that case. True lets a caller treat the
 * event, such as a back press, as consumed.
 */
fun ThemeHost.closeDrawerIfOpen(): Boolean =
    drawerLayout.isDrawerOpen(GravityCompat.START).also { isOpen ->
        if (isOpen) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

fun ThemeHost.handleNavigationMenuItem(item: MenuItem): Boolean = onOptionsItemSelected(item)

/**
 * These wrappers take the host as a plain parameter. Each needs a distinct JVM name because it
 * would otherwise compile to the same static signature as the matching extension function.
 */
@JvmName("setupNavigationOf") fun setupNavigation(host: ThemeHost) = host.setupNavigation()
@JvmName("refreshNavigationOf") fun refreshNavigation(host: ThemeHost) = host.refreshNavigation()
@JvmName("disposeSidebarOf") fun disposeSidebar(host: ThemeHost) = host.disposeSidebar()
@JvmName("syncDrawerStateOf") fun syncDrawerState(host: ThemeHost) = host.syncDrawerState()
@JvmName("onConfigChangedOf") fun onConfigChanged(host: ThemeHost, newConfig: Configuration) = host.onConfigChanged(newConfig)
@JvmName("onOptionsItemSelectedOf") fun onOptionsItemSelected(host: ThemeHost, item: MenuItem): Boolean = host.onOptionsItemSelected(item)
@JvmName("closeDrawerIfOpenOf") fun closeDrawerIfOpen(host: ThemeHost): Boolean = host.closeDrawerIfOpen()
