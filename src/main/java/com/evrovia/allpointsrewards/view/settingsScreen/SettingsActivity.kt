/*
 * Shows the settings screen as a list of SettingsItem rows drawn by a SettingsAdapter set on the
 * settings view. onCreate assigns the toolbar and navigation holders and then runs the setup
 * helpers with them. Each onStart rebuilds the whole list, picking the logged-in or logged-out
 * layout from SessionPreferences and adding the distance-unit rows only when unit conversion is
 * enabled. The logged-in list adds account, rewards, password and notification rows, plus a logout
 * row that asks for confirmation. A confirmed logout first waits for the push token, then clears
 * local state, sends the logout request and opens the dashboard.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.constants.NavigationKeys.settingsKey
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.api.openPrivacy
import com.evrovia.allpointsrewards.core.api.openTerms
import com.evrovia.allpointsrewards.core.config.RewardsAccountState
import com.evrovia.allpointsrewards.core.config.isDistanceUnitConversionEnabled
import com.evrovia.allpointsrewards.core.config.rewardsAccountState
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.AppShareHelper
import com.evrovia.allpointsrewards.core.session.LoggedInEmail
import com.evrovia.allpointsrewards.core.session.LoggedInPassword
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.ConsumerRequest
import com.evrovia.allpointsrewards.model.PushNotificationTokenService
import com.evrovia.allpointsrewards.model.pushNotificationTokenSingle
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.clearCrashlyticsUser
import com.evrovia.allpointsrewards.view.isMetricPreferred
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.helpScreen.HelpActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.launcher.NavigationController
import com.evrovia.allpointsrewards.view.launcher.ThemeHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.closeDrawerIfOpen
import com.evrovia.allpointsrewards.view.launcher.disposeSidebar
import com.evrovia.allpointsrewards.view.launcher.onConfigChanged
import com.evrovia.allpointsrewards.view.launcher.onOptionsItemSelected
import com.evrovia.allpointsrewards.view.launcher.refreshNavigation
import com.evrovia.allpointsrewards.view.launcher.setupNavigation
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.launcher.syncDrawerState
import com.evrovia.allpointsrewards.view.notificationSettingsActivity.NotificationSettingsActivity
import com.evrovia.allpointsrewards.view.registrationScreen.createProfileEditIntent
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterSkipIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import okhttp3.RequestBody
import okhttp3.MediaType
import kotlinx.android.synthetic.main.activity_settings.settings

class SettingsActivity : BaseActivity(),
    ThemeHost,
    MenuHost {

    /**
     * Set by buildLoggedInList from the stored email, or to an empty string when none is stored;
     * stays null until a logged-in list is built.
     */
    private var userName: String? = null
    /**
     * Filled from the stored password record in the same way as userName, with an empty string as
     * the fallback.
     */
    private var memberId: String? = null

    /**
     * Overrides a member required by the host interfaces; as a lateinit it throws if read before
     * onCreate assigns it.
     */
    override lateinit var toolbarMixin: ToolbarHolder

    override lateinit var navigationMixin: NavigationController

    @SuppressLint("SwitchIntDef")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // Both holders are assigned before setupToolbar and setupNavigation, which receive this
        // activity and reach the holders through it.
        toolbarMixin = ToolbarHolder(this)
        navigationMixin = NavigationController(this, R.id.nav_settings)

        // The lambda runs against the action bar; it enables the home button and the up arrow and
        // sets the screen title.
        setupToolbar(this) {
            // Action bar setup
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.settings)
        }
        setupNavigation(this)
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Drawer state is synced in onPostCreate, after the base class has finished restoring the
        // activity state.
        syncDrawerState(this)
    }

    public override fun onStart() {
        super.onStart()
        // Pairs with disposeSidebar in onStop, so the navigation is refreshed each time the screen
        // becomes visible.
        refreshNavigation(this)

        // When conversion is enabled, this adds a header and a section whose selected index is 1
        // if metric is preferred and 0 otherwise. Entry positions match those indexes: 0 is miles
        // and 1 is kilometers. For example, picking kilometers passes Entry(1) to
        // DistanceUnitSelector, which sets metric on. When conversion is disabled, the array is
        // empty, so the spread into either list adds nothing.
        var distanceItems = if (isDistanceUnitConversionEnabled) {
            arrayOf<SettingsItem>(
                TextItem(getString(R.string.preferences)),
                SectionItem(
                    getString(R.string.distance_unit),
                    if (isMetricPreferred()) 1 else 0,
                    arrayOf(
                        Entry(0, getString(R.string.miles_other)),
                        Entry(1, getString(R.string.kilometer_other))
                    ).asList(), DistanceUnitSelector
                )
            )
        } else {
            arrayOf<SettingsItem>()
        }

        // Choosing the layout on every start means a login or logout made on another screen shows
        // up when the user returns here.
        if (SessionPreferences.isLoggedIn())
            buildLoggedInList(distanceItems)
        else
            buildLoggedOutList(distanceItems)
    }

    public override fun onStop() {
        super.onStop()
        // Pairs with refreshNavigation in onStart, so the sidebar is released whenever the screen
        // is hidden.
        disposeSidebar(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(this, newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The navigation helper sees the item first, and the default handling runs only when the
        // helper returns false.
        return onOptionsItemSelected(this, item) ||
                super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Only when no drawer was open does the activity go
        // back, with the exit animation turned off by the zero transitions.
        if (!closeDrawerIfOpen(this)) {
            super.onBackPressed()
            overridePendingTransition(0, 0)
        }
    }

    private fun buildLoggedInList(pref: Array<SettingsItem>) {
        userName = LoggedInEmail.load()?.email ?: ""
        memberId = LoggedInPassword.load()?.password ?: ""

        val accountState = rewardsAccountState
        // A Card account gets a rewards-account row and a Tag account gets a reward-tags row. Any
        // other state gives an empty array: the spread then adds nothing, but the DividerItem that
        // follows it is still shown. Login is checked again here even though onStart already
        // picked this path on that condition.
        val rewards = if (
            accountState == RewardsAccountState.Card &&
            SessionPreferences.isLoggedIn()) {
            arrayOf(
                ClickableItem(getString(R.string.rewards_account)) {
                    RewardsAccountActivity.start(this)
                }
            )
        } else if (
            accountState == RewardsAccountState.Tag &&
            SessionPreferences.isLoggedIn()) {
            arrayOf(
                ClickableItem(getString(R.string.reward_tags)) {
                    RewardsTagActivity.start(this)
                }
            )
        } else {
            arrayOf<ClickableItem>()
        }

        // Logs a select_content event tagged with settingsKey each time the logged-in list is
        // built, which happens on every onStart while logged in.
        AllPointRewardsApplication.instance.firebaseAnalytics
            .logEvent("select_content", Bundle().apply {
                putString("content_type", settingsKey)
            })

        // If the synthetic settings view cannot be found, the method returns and leaves the list
        // without an adapter.
        val rView = settings ?: return
        // The rows appear in exactly this array order, and each spread array is inserted at its
        // position.
        rView.adapter = SettingsAdapter(this, arrayOf<SettingsItem>(

            // MY ACCOUNT
            TextItem(getString(R.string.my_account)),
            ClickableItem(getString(R.string.profile)) {
                startActivity(createProfileEditIntent(this))
            },
            DividerItem(),

            //Rewards Just Card or Tag
            *rewards,
            DividerItem(),

            ClickableItem(getString(R.string.change_password)) {
                ChangePasswordActivity.start(this)
            },
            DividerItem(),
            ClickableItem(getString(R.string.notifications)) {
                startActivity(NotificationSettingsActivity.createIntent(this))
            },



            // ABOUT
            TextItem(getString(R.string.about)),
            ClickableItem("v6.2.4"),
            DividerItem(),
            ClickableItem(getString(R.string.about_link)) {
                WebViewActivity.startWithUrl(this, getString(R.string.about_link_url), "")
            },
            DividerItem(),
            ClickableItem(getString(R.string.terms_of_use)) {
                this.openTerms()
            },
            DividerItem(),
            ClickableItem(getString(R.string.privacy_policy)) {
                this.openPrivacy()
            },
            DividerItem(),
            ClickableItem(getString(R.string.help)) {
                HelpActivity.start(this)
            },

            // FEEDBACK
            TextItem(getString(R.string.feedback)),
            ClickableItem(getString(R.string.rate_our_app)) {
                // Opens the store URL from resources through an ACTION_VIEW intent, so the system
                // picks the app that handles it.
                startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.market_url))
                    )
                )
            },
            DividerItem(),
            ClickableItem(getString(R.string.send_us_feedback)) {
                startActivity(Intent(this, FeedbackActivity::class.java))
            },

            // SHARE
            TextItem(getString(R.string.share)),
            ClickableItem(getString(R.string.tell_a_friend)) {
                AppShareHelper().shareApp(this@SettingsActivity)
            },

            *pref,


            // LOG OUT
            TextItem(getString(R.string.log_out)),
            ClickableItem(getString(R.string.log_out_as) + " " + (LoggedInEmail.load()?.email ?: "")) {
                // Only the positive button starts the logout; the cancel button has a null
                // listener, so it just closes the dialog.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.are_you_sure_you_want_to_log_out))
                    .setPositiveButton(
                        R.string.yes,
                        { _, _ -> onLogOutConfirmed() }
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        ).asList())
    }

    /**
     * This builds the logged-out list. It has no profile, rewards, password, notification or
     * logout rows, and the preference rows come last.
     */
    private fun buildLoggedOutList(pref: Array<SettingsItem>) {
        val rView = settings ?: return
        rView.adapter = SettingsAdapter(this, arrayOf<SettingsItem>(

            // MY ACCOUNT
            TextItem(getString(R.string.my_account)),
            ClickableItem(getString(R.string.sign_up_or_log_in)) {
                // Passes an intent for MyDashboardScreen to getRegisterSkipIntent along with this
                // activity.
                startActivity(getRegisterSkipIntent(this, Intent(this, MyDashboardScreen::class.java)))
            },

            // ABOUT
            TextItem(getString(R.string.about)),
            ClickableItem("v6.2.4"),
            DividerItem(),
            ClickableItem(getString(R.string.about_link)) {
                WebViewActivity.startWithUrl(this, getString(R.string.about_link_url), "")
            },
            DividerItem(),
            ClickableItem(getString(R.string.terms_of_use)) {
                this.openTerms()
            },
            DividerItem(),
            ClickableItem(getString(R.string.privacy_policy)) {
                this.openPrivacy()
            },
            DividerItem(),
            ClickableItem(getString(R.string.help)) {
                HelpActivity.start(this)
            },

            // FEEDBACK
            TextItem(getString(R.string.feedback)),
            ClickableItem(getString(R.string.rate_our_app)) {
                startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.market_url))
                    )
                )
            },


            // SHARE
            TextItem(getString(R.string.share)),
            ClickableItem(getString(R.string.tell_a_friend)) {
                AppShareHelper().shareApp(this@SettingsActivity)
            },

            *pref
        ).asList())
    }

    private fun onLogOutConfirmed() {
        // The cleanup below runs only if the token Single succeeds. If it fails,
        // LogOutErrorHandler receives the error and none of the local state is cleared.
        pushNotificationTokenSingle()
            .subscribe({
                clearCrashlyticsUser()

                MixpanelEvent.SignOut.send()

                // Resets the stored reward count to zero so that no count from the old account
                // remains.
                SessionPreferences.setRewardCount(0)

                // The device token is the optional value from the Single, and it becomes null when
                // no token is present.
                val consumer = ConsumerRequest(
                        DeviceToken = it.getOrNull()
                    )

                // Posts the JSON-encoded request to the AppLogOut path under the configured base
                // URL. The parsed response is discarded by ignoreElement, and nothing here waits
                // for the call to finish.
                postTextSingle(
                    Uri.parse(AppConfig.baseUrl + "ComponentsService.svc/AppLogOut"),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), toJson(consumer))
                )
                    .map(LogOutResponseParser)
                    .ignoreElement()
                    .subscribe()

                // The local session is cleared right after the request is started, whatever the
                // server later returns.
                SessionPreferences.clearSession()


                // Clear notification area
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // cancelAll removes every notification this app is currently showing.
                notificationManager.cancelAll()

                // Sets the application's session key to null.
                AllPointRewardsApplication.setSessionKey(null)

                // Also signs out of any Facebook login held by the Facebook SDK.
                com.facebook.login.LoginManager.getInstance().logOut()

                Log.i("PushNotificationToken", "logout")
                // Asks PushNotificationTokenService to delete the token, after the token value was
                // already placed in the logout request.
                PushNotificationTokenService.delete(this)

                // Opens the dashboard; this activity is not finished here, so it stays in the back
                // stack.
                startActivity(Intent(this, MyDashboardScreen::class.java))


            }, LogOutErrorHandler)
    }

    companion object
}
