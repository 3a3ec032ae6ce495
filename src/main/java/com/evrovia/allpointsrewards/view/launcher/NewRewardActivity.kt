/*
 * Shows the user's reward programs, or forwards to RewardListActivity, based on a reward summary
 * fetched from the server. Each load first asks for the device location, posts it as JSON to the
 * rewards service and parses the reply through RewardSummaryFetcher and RewardSummaryMaybeMapper.
 * loadRewardSummary picks a screen from how many summaries come back. The load starts in onStart,
 * restarts on swipe-to-refresh and is disposed in onStop, with onStartDisposable holding the
 * single live subscription. Menu, drawer, permission and settings callbacks are passed on to mixin
 * helpers.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys.rewardProgramsKey as REWARD_PROGRAMS
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.askLocationMaybe
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.bindFirst
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.isSupported
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R

class NewRewardActivity : BaseActivity(), ActivityDisposablesProvider,
    HasConnectivity,
    ToolbarHost,
    RewardIdToolbarHost,
    ThemeHost,
    CardDataProvider {

    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var navigationMixin: NavigationController
    override lateinit var rewardIdToolbarMixin: MenuItemHolder
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView
    private lateinit var onStartDisposable: Disposable

    /**
     * Set only when exactly one summary is returned, just before forwarding to RewardListActivity.
     */
    private var rewardSummary: RewardSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.new_reward_activity)

        toolbarMixin = ToolbarHolder(this)
        navigationMixin = NavigationController(this, R.id.nav_rewards)

        setupToolbar { title = getString(R.string.rewards) }
        setupNavigation()

        rewardIdToolbarMixin = MenuItemHolder()
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        // The refresh listener disposes the running load before starting a new one, so only one
        // subscription writes to the views at a time. It relies on onStart having already assigned
        // onStartDisposable; a lateinit read before that throws
        // UninitializedPropertyAccessException.
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
            setOnRefreshListener {
                onStartDisposable.dispose()
                onStartDisposable = loadRewardSummary()
            }
        }
        recyclerView = findViewById(R.id.recycler_view)
        errorTextView = findViewById(R.id.error_text_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /**
     * Location comes first, and its Option is passed to RewardSummaryFetcher, which sends null
     * coordinates when it is empty. The parsed response then goes through
     * RewardSummaryMaybeMapper, so a reply that oniErrorSingle turns into an error reaches the
     * error callback below.
     */
    private fun getRewardSummaryMaybe(): Maybe<RewardSummaryResponse> =
        askLocationMaybe().flatMap(RewardSummaryFetcher).flatMap(RewardSummaryMaybeMapper)

    private fun loadRewardSummary(): Disposable {
        // Clears the list with an empty adapter, so rows from an earlier load are not shown while
        // this one runs.
        recyclerView.adapter = RowAdapter(mutableListOf())
        return getRewardSummaryMaybe()
            .compose(maybeWithCallbacks({
                swipeRefreshLayout.isRefreshing = true
            }, {
                swipeRefreshLayout.isRefreshing = false
            }))
            .subscribe({ loyaltyResponse ->
                AllPointRewardsApplication.instance.defaultSharedPreferences
                    .edit().putBoolean("isLoyaltyProgramPresent", loyaltyResponse.isLoyaltyProgramPresent ?: false )
                    .apply()
                // Runs after the preference write, so the menu can reflect the stored
                // isLoyaltyProgramPresent flag, which is false when the server sends null.
                updateMenuVisibility(this)
                // Picks one of four outcomes. For example, 3 summaries show the list, 1 summary
                // forwards with its retailer ID, and 0 or null summaries with isLoyaltyIDAdded
                // true forward without an ID. Anything else just closes the screen.
                if ((loyaltyResponse.rewardSummary?.size ?: 0) > 1) {
                    // Analytics failures are logged and caught so they cannot stop the list from
                    // being shown.
                    try {
                        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics
                        val params = Bundle()
                        firebaseAnalytics.logEvent(
                            FirebaseAnalytics.Event.VIEW_ITEM_LIST,
                            params.apply {
                                putString(
                                    FirebaseAnalytics.Param.ITEM_CATEGORY,
                                    REWARD_PROGRAMS
                                )
                            })
                    } catch (e: Throwable) {
                        logThrowable(e)
                    }
                    // Each summary is wrapped in a RewardProgramAdapter bound to this activity.
                    recyclerView.adapter =
                        RowAdapter((loyaltyResponse.rewardSummary?.toList() ?: emptyList()).map(
                            (::RewardProgramAdapter).bindFirst(this)
                        ))
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                } else if (!loyaltyResponse.rewardSummary.isNullOrEmpty()) {
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    this.rewardSummary = loyaltyResponse.rewardSummary[0]
                    // The retailer ID goes in the "RetailerId" extra. Zero enter and exit
                    // animations, plus finish(), make the hop look like a direct open of the list
                    // screen.
                    val intent =
                        Intent(this@NewRewardActivity, RewardListActivity::class.java)
                            .putExtra("RetailerId", rewardSummary?.retailerId )
                    val bundle = ActivityOptionsCompat.makeCustomAnimation(
                        this@NewRewardActivity,
                        0,
                        0
                    ).toBundle()
                    this@NewRewardActivity.startActivity(intent, bundle)
                    finish()

                } else if (loyaltyResponse.isLoyaltyIDAdded == true) {
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    val intent = Intent(this@NewRewardActivity, RewardListActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    val bundle = ActivityOptionsCompat.makeCustomAnimation(
                        this@NewRewardActivity,
                        0,
                        0
                    ).toBundle()
                    this@NewRewardActivity.startActivity(intent, bundle)
                    finish()

                } else {
                    // No summaries and no loyalty ID added: the activity closes with nothing
                    // shown.
                    finish()
                }
            }, { error ->
                recyclerView.visibility = View.GONE
                errorTextView.visibility = View.VISIBLE
                // The error is wrapped in an Option and unwrapped again. If it is present it goes
                // to the handler from buildErrorHandler, and the expression's value is discarded.
                val option = Option(error)
                val errorHandler = buildErrorHandler(this)
                option.getOrNull()
                    ?.let(errorHandler)
                    ?: Option.empty()
            })
    }


    /**
     * Each return to the foreground reloads the summary, replacing the subscription that onStop
     * disposed.
     */
    override fun onStart() {
        super.onStart()
        refreshNavigation()
        updateMenuVisibility(this)
        onStartDisposable = loadRewardSummary()
        FeedbackPrompt.showPromptIfNeeded(this)
    }

    override fun onStop() {
        super.onStop()
        disposeSidebar()
        // Disposing here stops callbacks from touching views or starting activities once the
        // screen is stopped.
        onStartDisposable.dispose()
    }

    override fun onBackPressed() {
        // The mobile ID dialog gets first claim on Back, then the open drawer. Only if neither
        // consumes it, and the fragment manager check is false, does the activity finish with no
        // transition.
        if (!handleBackPress(this) && !closeDrawerIfOpen()) {
            if (!supportFragmentManager.isSupported) {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onPostCreate(bundle: Bundle?) {
        super.onPostCreate(bundle)
        syncDrawerState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        inflateMenu(this, menu)
        onCreateMobileIdMenu(menu)
        // Returning true always shows the menu once both the shared menu and the mobile ID items
        // are inflated.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handlers are tried in order and stop at the first that returns true, so mobile ID items
        // win over shared menu and navigation handling.
        return (onMobileIdItemSelected(item)
                || handleMenuItemClick(this, item)
                || handleNavigationMenuItem(item)
                || super.onOptionsItemSelected(item))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results back to the location settings flow that askLocationMaybe may have
        // started.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes permission answers back to the location request that askLocationMaybe may have
        // started.
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}

/**
 * Turns an optional location into the request that posts to AppConfig.baseUrl plus
 * "RewardsService.svc/GetRewardSummary". Latitude and longitude are sent as strings, or null when
 * the Option is empty. The reply text is parsed with Gson, and a null parse result throws through
 * !! into the stream's error path. oniErrorSingle is then applied before the result is converted
 * to a Maybe.
 */
private object RewardSummaryFetcher : Function<Option<Location>, Maybe<RewardSummaryResponse>> {
    override fun apply(it: Option<Location>): Maybe<RewardSummaryResponse> = postTextSingle(
        uri = Uri.parse(AppConfig.baseUrl + "RewardsService.svc/GetRewardSummary"),
        requestBody = okhttp3.MediaType.parse("application/json; charset=utf-8")
            .let { mediaType ->
                okhttp3.RequestBody.create(
                    mediaType,
                    toJson(RewardRequest(
                        latitude = it.getOrNull()?.latitude?.toString(),
                        longitude = it.getOrNull()?.longitude?.toString()
                    )
                        )
                )
            })
        .map { gsonInstance.fromJson(it, RewardSummaryResponse::class.java)!! }
        .flatMap { it.oniErrorSingle }
        .toMaybe()
}

/**
 * Runs the parsed response through oniErrorSingle once more and converts the result to a Maybe, so
 * it can be chained with flatMap after the fetch.
 */
private object RewardSummaryMaybeMapper : Function<RewardSummaryResponse, Maybe<RewardSummaryResponse>> {
    override fun apply(it: RewardSummaryResponse) =
        it.oniErrorSingle
            .toMaybe()
}
