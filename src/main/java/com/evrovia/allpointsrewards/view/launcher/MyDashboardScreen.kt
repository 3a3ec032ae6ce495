/*
 * An Android activity for the home dashboard. It wires helper objects into its host interfaces in
 * onCreate, and on every onStart it re-runs three requests: notifications (only when logged in,
 * after a location is obtained), dashboard information (reward count, greeting and a possible
 * forced-quit dialog) and an app-launch check. The dashboard and app-launch subscriptions are kept
 * in fields so each start first disposes the previous one, and onStop disposes both. Notifications
 * are inflated into a LinearLayout as rows that can be deleted or tapped; a tap picks a target
 * screen from the notification's action and sends a Mixpanel event.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.flatMap
import com.evrovia.allpointsrewards.core.config.RewardsAccountState
import com.evrovia.allpointsrewards.core.config.backgroundImage
import com.evrovia.allpointsrewards.core.config.featureLogo
import com.evrovia.allpointsrewards.core.config.isPayAtPumpEnabled
import com.evrovia.allpointsrewards.core.config.rewardsAccountState
import com.evrovia.allpointsrewards.core.debug.DebugLogger
import com.evrovia.allpointsrewards.core.equalsIgnoreCase
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.getLocation
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelProvider
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.core.share.ShareUtils
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.error.certPathValidatorHandler
import com.evrovia.allpointsrewards.error.handleFormError
import com.evrovia.allpointsrewards.error.sslPeerUnverifiedHandler
import com.evrovia.allpointsrewards.model.AppLaunchService
import com.evrovia.allpointsrewards.model.DashboardInformationService
import com.evrovia.allpointsrewards.model.DashboardNotificationsService
import com.evrovia.allpointsrewards.model.DeleteNotificationService
import com.evrovia.allpointsrewards.model.InAppNotification
import com.evrovia.allpointsrewards.model.SplashScreen
import com.evrovia.allpointsrewards.model.getAppLaunchSingle
import com.evrovia.allpointsrewards.model.getDashboardInformationSingle
import com.evrovia.allpointsrewards.model.getDashboardNotificationsSingle
import com.evrovia.allpointsrewards.model.getDeleteNotificationSingle
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHolder
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayHost
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayMenuState
import com.evrovia.allpointsrewards.view.mobilePay.onCreateOptionsMenu as createMobilePayMenu
import com.evrovia.allpointsrewards.view.mobilePay.onOptionsItemSelected as handleMobilePayMenuItem
import com.evrovia.allpointsrewards.view.mobilePay.registerPreferenceListener
import com.evrovia.allpointsrewards.view.mobilePay.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.isSupported
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap

/**
 * The overridden lateinit properties below satisfy the host interfaces; they are all assigned at
 * the start of onCreate, and reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
class MyDashboardScreen : BaseActivity(), ToolbarHost, ThemeHost,
    ActivityDisposablesProvider, HasConnectivity, MobilePayHost, LauncherHost {
    /**
     * The greeting is written from two places: synchronously in onStart from the saved
     * "login_user_name" preference, and from the "DS_User" entry of the dashboard response.
     * Whichever write happens last stays on screen.
     */
    private lateinit var tvProfileName: TextView

    override lateinit var navigationMixin: NavigationController
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var state: MobilePayMenuState
    override lateinit var featureBarMixin: LauncherPreferencesState
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHolder

    private lateinit var dashboardInformationService: DashboardInformationService
    private lateinit var dashboardNotificationService: DashboardNotificationsService
    private lateinit var deleteNotificationService: DeleteNotificationService
    private lateinit var appLaunchService: AppLaunchService
    /**
     * These two handles exist so that onStart can dispose a still-running request before it starts
     * a new one, and onStop can stop both; the notification and delete requests are not stored.
     */
    private var appLaunchDisposable: Disposable? = null
    private var dashboardInformationDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard_activity_layout)
        // The helpers are assigned before setupToolbar, setupNavigation and initLauncher, so any
        // of those host calls that read the overridden fields find them initialised.
        toolbarMixin = ToolbarHolder(this)
        navigationMixin = NavigationController(this, R.id.nav_home)
        state = MobilePayMenuState(this)
        featureBarMixin = LauncherPreferencesState(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHolder(this)
        setupToolbar {
            title = this@MyDashboardScreen.getString(R.string.home)
        }
        setupNavigation()
        initLauncher()
        // The lookup must come after setContentView and before onStart, which writes to this view
        // unconditionally.
        tvProfileName = findViewById(R.id.textView_profileName)

        // Clears the stored "Sidebar_Object" preference on every creation of this screen.
        ShareUtils.removePreference(this, "Sidebar_Object")

        findViewById<View>(R.id.signUpOrLoginbtn).setOnClickListener {

            // The sign-up button passes an intent for this screen to getRegisterIntent and starts
            // whatever intent that returns.
            val dashboardIntent = Intent(this@MyDashboardScreen, MyDashboardScreen::class.java)
            startActivity(getRegisterIntent(dashboardIntent))

        }

        //Initializing retrofit service for making api calls
        val retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit
        // All four services come from the one application-wide Retrofit instance and must exist
        // before onStart, which follows onCreate in the lifecycle.
        dashboardInformationService =
            retrofit.create(DashboardInformationService::class.java)
        dashboardNotificationService =
            retrofit.create(DashboardNotificationsService::class.java)
        deleteNotificationService =
            retrofit.create(DeleteNotificationService::class.java)
        appLaunchService =
            retrofit.create(AppLaunchService::class.java)
        // Picasso's fetch() downloads without a target, warming its cache; nullIfBlank turns a
        // blank URL into null, and the background image is only requested when it is non-null.
        if (isPayAtPumpEnabled) {
            Picasso.get().load(featureLogo.nullIfBlank()).fetch()
            backgroundImage?.let {
                Picasso.get().load(it.nullIfBlank()).fetch()
            }
        }
        DebugLogger().logMessage()
    }

    //region MixPanel code

    override fun onDestroy() {
        super.onDestroy()
        // Flushing on destroy pushes queued Mixpanel events, including any
        // HomescreenNotificationClicked sent from this screen.
        MixpanelProvider.getMixpanel(this).flush()
    }

    //endregion

    @SuppressLint("CheckResult")
    override fun onStart() {
        super.onStart()
        refreshNavigation()
        FeedbackPrompt.showPromptIfNeeded(this)
        if (SessionPreferences.isLoggedIn()) {
            // Location comes first because the notifications request takes it as an argument; a
            // successful response replaces every notification row, and any error is logged and
            // then passed through the SSL peer and certificate path handlers in that order.
            getLocation()
                .flatMap { location ->
                    getDashboardNotificationsSingle(dashboardNotificationService, location)
                        .toObservable()
                        .singleOrError()
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ notifications ->
                    renderNotifications(notifications.inAppNotification)
                }, { error ->
                    error.logThrowable()
                    Option.of(error)
                        .flatMap(sslPeerUnverifiedHandler())
                        .flatMap(certPathValidatorHandler())
                })
        }
        // Disposing first keeps at most one dashboard subscription per start writing to the views
        // when the screen is started repeatedly.
        dashboardInformationDisposable?.dispose()
        dashboardInformationDisposable = getDashboardInformationSingle(dashboardInformationService)
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ dashboardInformation ->

                if (dashboardInformation.quitApp == true) {
                    AlertDialog.Builder(this)
                        .setMessage(dashboardInformation.messageToUser)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            val playStoreURI = Uri.parse(getString(R.string.market_url))
                            startActivity(Intent(Intent.ACTION_VIEW, playStoreURI))
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // dashBoardCounts is a list of keyed entries. If no entry has this key,
                    // updateRewardsCount is not called at all; if the entry exists but count is
                    // null, the count shown is 0.
                    val userDashboard = dashboardInformation.dashBoardCounts?.find { it?.key == "DS_EarnedRewardCount" }

                    userDashboard?.let {
                        updateRewardsCount(userDashboard.count?.toInt() ?: 0)
                    }
                    // The "DS_User" entry's text is formatted through hi_comma_string; without
                    // that entry the preference-based greeting stays.
                    val userName = dashboardInformation.dashBoardCounts?.find { it?.key == "DS_User" }

                    userName?.let {
                        tvProfileName.text =
                            getString(R.string.hi_comma_string, it.text)
                    }
                }

            }, { error ->
                error.logThrowable()
                // Dashboard errors pass through one more step than the others: handleFormError
                // with a null first argument and an empty callback.
                Option.of(error)
                    .flatMap(sslPeerUnverifiedHandler())
                    .flatMap(certPathValidatorHandler())
                    .flatMap(handleFormError(null) {})
            })

        // This branch runs synchronously on every start, so the views match the current login
        // state before any response arrives. The logged-out branch also empties the notification
        // container, dropping rows left from an earlier logged-in session.
        if (SessionPreferences.isLoggedIn()) {
            findViewById<View>(R.id.userlayout).visibility = View.VISIBLE
            tvProfileName.text = getString(
                R.string.hi_comma_string,
                SessionPreferences.getUserPreference(this, "login_user_name", "")
            )
            findViewById<View>(R.id.signUpOrLoginbtn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.notification_linearLayout).removeAllViews()
            findViewById<View>(R.id.signUpOrLoginbtn).visibility = View.VISIBLE
            findViewById<View>(R.id.userlayout).visibility = View.GONE
        }
        appLaunchDisposable?.dispose()
        // Unlike the dashboard field, data.quitApp is a non-null Boolean here, so it is tested
        // directly. Errors from this check go through the SSL handlers only and are not logged.
        appLaunchDisposable = getAppLaunchSingle(appLaunchService)
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ data: SplashScreen ->

                //If the app has to quit, show the message to the user; on click of ok the app page in the play store opens
                if (data.quitApp) {
                    AlertDialog.Builder(this).setMessage(data.messageToUser).setPositiveButton(getString(R.string.ok)) { _, _ ->
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.market_url))
                            )
                        )
                        finish()
                    }.setCancelable(false).show()
                }
            }, { error ->
                Option.of(error)
                    .flatMap(sslPeerUnverifiedHandler())
                    .flatMap(certPathValidatorHandler())
            })
    }

    override fun onStop() {
        super.onStop()
        // Both fields are reset to null after disposing, so the ?.dispose() calls in the next
        // onStart have nothing stale to act on.
        disposeSidebar()
        appLaunchDisposable?.dispose()
        appLaunchDisposable = null
        dashboardInformationDisposable?.dispose()
        dashboardInformationDisposable = null
    }

    override fun onResume() {
        super.onResume()

        // Each listener registered here has a matching unregister call in onPause, so they are
        // only active while the screen is resumed.
        registerPrefsListener()
        registerPreferenceListener(this)
        registerPrefsListeners()
    }

    override fun onPause() {
        super.onPause()
        unregisterPrefsListener()
        unregisterPreferenceListener(this)
        unregisterPrefsListeners()
    }

    override fun onBackPressed() {
        // Back is consumed in order: an open drawer is closed first, then if
        // supportFragmentManager.isSupported is true nothing else happens, and only otherwise does
        // the activity handle it.
        if (closeDrawerIfOpen()) return
        if (supportFragmentManager.isSupported) return
        super.onBackPressed()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate and any state restore, so the drawer state is synced against the
        // restored views.
        syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The || chain short-circuits, so a menu item is offered to the mobile-pay handler first,
        // then navigation, then the default handling.
        return handleMobilePayMenuItem(this, item) || handleNavigationMenuItem(item) || super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true is what makes the menu display after the mobile-pay items are added.
        super.onCreateOptionsMenu(menu)
        createMobilePayMenu(this, menu)
        return true
    }

    //Handling activity results and runtime permissions
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes that belong to neither handler pass through here without effect beyond
        // super.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    //Parsing the notification list obtained from response and filling all the details
    @SuppressLint("SwitchIntDef")
    private fun renderNotifications(notifications: ArrayList<InAppNotification>?) {
        // The container is emptied first so each response replaces the list instead of adding to
        // it. Each non-null notification is built inside its own try, so a failure on one row is
        // logged and the remaining rows are still added.
        val contentHolder = findViewById<LinearLayout>(R.id.notification_linearLayout)
        contentHolder.removeAllViews()
        notifications?.filterNotNull()?.forEach { notification ->
            try {
                val notificationView = layoutInflater.inflate(R.layout.home_notification_item, null)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // The 7dp top margin is converted to pixels for the current screen density.
                params.setMargins(0, ShareUtils.dpToPixels(7f, this).toInt(), 0, 0)
                val title = notificationView.findViewById<TextView>(R.id.notificationTitleTV)
                val description = notificationView.findViewById<TextView>(R.id.notificationDescriptionTV)
                title.text = notification.headerText
                description.text = notification.infoText
                val deleteButton = notificationView.findViewById<View>(R.id.delete)
                // Both the delete button and the row carry the notification object as their tag.
                deleteButton.tag = notification
                // Both sides are lower-cased, so matching ignores case: "REWARDEARNED" gets the
                // reward icon, and a null or unknown type falls to else, leaving the row's
                // ImageView as the layout defines it.
                val iconId = when (notification.notificationType?.toLowerCase()) {
                    //Picking the icon by notification type; unknown types get no icon
                    "NewConsumer".toLowerCase() -> R.drawable.icn_notification_profile
                    "BirthDay".toLowerCase() -> R.drawable.icn_notification_profile
                    "CustomAlert".toLowerCase() -> R.drawable.icn_notification_profile
                    "ReduceBatteryConsumption".toLowerCase() -> R.drawable.icn_notification_profile
                    "AgeRestriction".toLowerCase() -> R.drawable.icn_notification_profile
                    "CustomNotification".toLowerCase() -> R.drawable.icn_notification_profile
                    "RewardEarned".toLowerCase() -> R.drawable.icn_notification_reward
                    "NewReward".toLowerCase() -> R.drawable.icn_notification_reward
                    "NewDeal".toLowerCase() -> R.drawable.icn_notification_deal
                    "LocationBased".toLowerCase() -> R.drawable.icn_notification_deal
                    "NewProduct".toLowerCase() -> R.drawable.icn_notification_product
                    else -> null
                }
                iconId?.let {
                    Picasso.get().load(it).into(notificationView.findViewById<ImageView>(R.id.notificationIV))
                }
                notificationView.layoutParams = params
                notificationView.tag = notification
                contentHolder.addView(notificationView)

                //If there are notification we could be able to remove it by on click of delete button
                deleteButton.setOnClickListener {

                    notification.inAppNotificationId?.let {
                        getDeleteNotificationSingle(deleteNotificationService, it)
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                notifications?.remove(notification)
                            }, { error ->
                                Option.of(error).flatMap(buildErrorHandler())
                            })
                    }
                    contentHolder.removeView(notificationView)
                }
                notificationView.setOnClickListener { openNotification(notification) }
            } catch (throwable: Throwable) {
                throwable.logThrowable()
            }
        }
        //Checking if the use is login or not to show notification to the user
        if (!SessionPreferences.isLoggedIn()) {
            contentHolder.removeAllViews()
        }
    }

    //When the user tap on the notification item ,we got the  notification details and by matching the action type we do on click navigation on the same
    private fun openNotification(notification: InAppNotification) {

        //region Adding Mixpanel event data.

        val notificationClickedParams: MutableMap<String, String> = HashMap()
        notificationClickedParams[EventProperties.offerTitle] = notification.headerText ?: ""
        notificationClickedParams[EventProperties.offerText] = notification.infoText ?: ""
        notificationClickedParams[EventProperties.notificationType] =
            notification.notificationType ?: ""
        notificationClickedParams[EventProperties.notificationId] =
            notification.inAppNotificationId ?: ""

        //endregion
        var intent: Intent? = null
        // The action is matched ignoring case; a null or unmatched action leaves intent null, so
        // no screen opens and no event is sent.
        when (notification.action?.toLowerCase()) {
            "RewardHome".toLowerCase() -> intent = Intent(this, NewRewardActivity::class.java)
            "RewardDetails".toLowerCase() -> {
                //region Adding Mixpanel event data.

                notificationClickedParams[EventProperties.navigatedTo] = EventValues.rewardOffer
                notificationClickedParams[EventProperties.detailId] = notification.entityId ?: ""

                //endregion

                if (notification.service equalsIgnoreCase "api2") {
                    intent = Intent(this, RewardDetailActivity::class.java)
                    putExtras(intent,
                        "rewardId" to notification.entityId.orEmpty()
                    )
                } else {
                    intent = Intent(this, MyRewardsDetailsScreen::class.java)
                    putExtras(intent,
                        "isFromDashboard" to true,
                        "RewardEarnedId" to when (notification.rewardInfoId?.trim()) {
                            "1", "2" -> notification.entityId.orEmpty()
                            else -> ""
                        },
                        "notificationId" to notification.inAppNotificationId.orEmpty(),
                        "rewardId" to notification.entityId.orEmpty(),
                        "InfoID" to notification.rewardInfoId.orEmpty()
                    )
                }
            }
            "NewRewardId".toLowerCase() -> intent = when (rewardsAccountState) {
                RewardsAccountState.Card -> Intent(this, RewardsAccountActivity::class.java)
                RewardsAccountState.Tag -> RewardsTagActivity.Launcher.createIntent(this)
                else -> null
            }
            "PlacesHome".toLowerCase() -> intent = Intent(this, PlacesFragmentActivity::class.java)
            "PlaceDetails".toLowerCase() -> {

                //region Adding Mixpanel event data.

                notificationClickedParams[EventProperties.navigatedTo] = EventValues.placeDetail
                notificationClickedParams[EventProperties.detailId] = notification.entityId ?: ""

                //endregion
                intent = Intent(this, PlacesDetailScreen::class.java)
                putExtras(intent,
                    "placeId" to notification.entityId.orEmpty(),
                    "isFromDashboard" to true,
                    "notificationId" to notification.inAppNotificationId.orEmpty()
                )
            }
            "DealDetails".toLowerCase() -> {

                //region Adding Mixpanel event data.

                notificationClickedParams[EventProperties.navigatedTo] = EventValues.dealOffer
                notificationClickedParams[EventProperties.detailId] = notification.entityId ?: ""

                //endregion
                intent = Intent(this, DealDetailScreen::class.java)
                putExtras(intent,
                    "isFromDashboard" to true,
                    "notificationId" to notification.inAppNotificationId.orEmpty(),
                    "dealId" to notification.entityId.orEmpty()
                )
            }
        }
        // The event goes out only after startActivity, so it records taps that actually opened a
        // screen, with navigatedTo and detailId present just for the reward, place and deal detail
        // actions.
        intent?.let {
            startActivity(it)
            //region Adding Mixpanel event data.

            MixpanelEvent.HomescreenNotificationClicked.send(notificationClickedParams)

            //endregion
        }
    }
}
