/*
 * Shows one reward's details: each time the screen starts it gets the device location, posts a
 * details request built from that location and the launching intent's extras, and renders the
 * reply as list rows with share, places and feedback actions. The running load is held in
 * onStartDisposable. onStart sets it, onStop disposes it, and a swipe-to-refresh replaces it.
 * Toolbar, Mobile ID, share, location and connectivity behavior come from helper objects created
 * in onCreate and exposed through the host interfaces. createIntent writes the extras that
 * requestRewardDetails reads back.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.CallbackManager
import com.evrovia.allpointsrewards.constants.ClaimKeys.itemDescriptionKey
import com.evrovia.allpointsrewards.constants.NavigationKeys.offerKey
import com.evrovia.allpointsrewards.constants.NavigationKeys.rewardKey
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.share.ShareDialog
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties.offerId
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties.offerText
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties.offerTitle
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties.offerType
import com.evrovia.allpointsrewards.core.mixpanel.EventValues.reward
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.GetRewardDetailsService
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.RewardDetailsRequestBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.feedback.FeedbackType
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.giant.R
import java.io.Serializable

/**
 * The host interfaces are met by overriding lateinit helper properties, so reading any of them
 * before onCreate assigns it throws UninitializedPropertyAccessException.
 */
class MyRewardsDetailsScreen : BaseActivity(), ActivityDisposablesProvider,
        HasConnectivity,
        ResourceHost,
        MenuHost,
        CardDataProvider {
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var shareToolbarMixin: ShareHolder
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    lateinit var retrofit: retrofit2.Retrofit
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Disposed by onStop and by the refresh listener; both rely on onStart having assigned it
     * first, since a lateinit read before assignment throws.
     */
    private lateinit var onStartDisposable: io.reactivex.disposables.Disposable
    /**
     * Passed to each ShareDialog and fed every activity result in onActivityResult, so share
     * outcomes reach the dialog's callbacks.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * One tracker per activity, so the once-only analytics lasts only as long as this screen
     * instance; a recreated activity starts with an empty cache.
     */
    private val viewItemTracker = ViewItemTracker()

    // Tracks the "offer viewed" events only once per reward details instance.
    private class ViewItemTracker: (RewardDetails) -> Unit {
        // Only key presence matters; the stored value is whatever the getOrPut block returns and
        // is never read.
        private val cache: MutableMap<RewardDetails, Any> = mutableMapOf()

        override fun invoke(details: RewardDetails) {
            // getOrPut runs the block only when the key is absent, so both analytics events fire
            // on the first display of given details. A refresh whose reply equals an earlier one
            // sends nothing, and whether it counts as equal depends on RewardDetails equality.
            cache.getOrPut(details) {
                MixpanelEvent.OfferViewed.send(
                    mapOf(
                        offerType to reward,
                        offerId to details.rewardId,
                        offerTitle to details.rewardOffer,
                        offerText to details.rewardTitle
                    )
                )

                // Firebase "view_item" goes out in the same block, so it is deduplicated together
                // with the Mixpanel event.
                AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item", Bundle().apply {
                    putString("item_id", details.rewardId)
                    putString("item_name", details.rewardOffer)
                    putString(itemDescriptionKey, details.rewardTitle)
                    putString("item_category", rewardKey)
                    putString("content_type", offerKey)
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.reward_detail_activity)

        // Helpers are built before the first onStart, so the location and connectivity helpers
        // exist by the time loadRewardDetails runs.
        toolbarMixin = ToolbarMixin(this)
        setupToolbar()
        mobileIdToolbarMixin = MobileIdMenuController(this)
        shareToolbarMixin = ShareHolder(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(ContextCompat.getColor(this@MyRewardsDetailsScreen, R.color.toolbar))
            // The refresh disposes the running load before starting a new one, so an old reply
            // cannot land after a newer one and replace its adapter.
            setOnRefreshListener {
                onStartDisposable.dispose()
                onStartDisposable = loadRewardDetails()
            }
        }

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            addItemDecoration(
                    DividerItemDecoration(this@MyRewardsDetailsScreen, DividerItemDecoration.VERTICAL)
            )
        }
        // Runs on every onCreate, including recreation after a configuration change, so each
        // creation adds one to the feedback prompt counter.
        FeedbackPrompt.incrementCounter(1)
    }

    override fun onStart() {
        super.onStart()

        // Starting the load here rather than in onCreate refetches whenever the screen becomes
        // visible again, for example on return from the places list or the feedback screen.
        onStartDisposable = loadRewardDetails()
    }

    override fun onStop() {
        super.onStop()
        // Disposing cancels pending location or network work and its callbacks, so the list and
        // spinner are not touched after the screen stops.
        onStartDisposable.dispose()
    }

    /**
     * Chains a location request into the details request; the spinner shows on subscribe and
     * clears on finish. If no location is emitted, the Maybe completes empty, no request is sent
     * and the list is left as it was. On failure, an error handler is built whose dismissal
     * finishes the activity.
     */
    private fun loadRewardDetails(): io.reactivex.disposables.Disposable =
            requestLocation()
                    .flatMap(io.reactivex.functions.Function<Location, io.reactivex.Maybe<RewardDetails>> { location -> requestRewardDetails(location).toMaybe() })
                    .compose(
                            maybeWithCallbacks(
                                    onSubscribed = { swipeRefreshLayout.isRefreshing = true },
                                    onFinish = { swipeRefreshLayout.isRefreshing = false }))
                    .subscribe(
                            io.reactivex.functions.Consumer<RewardDetails> { rewardDetails ->
                                // Keep the scroll position across a refresh.
                                val layoutManager = recyclerView.layoutManager
                                // The layout manager state is captured before displayRewardDetails
                                // swaps in a new adapter and restored afterwards; without this a
                                // refresh would jump back to the top.
                                val recyclerState = layoutManager?.onSaveInstanceState()
                                displayRewardDetails(rewardDetails)
                                layoutManager?.onRestoreInstanceState(recyclerState)
                            },
                            io.reactivex.functions.Consumer<Throwable> { throwable ->
                                val error = Option.of(throwable)
                                val errorHandler = buildErrorHandler(onDismiss = { finish() })
                                error.getOrNull()?.let { errorHandler(it) } ?: Option.empty()
                            })


    private fun displayRewardDetails(details: RewardDetails) {
        // Called on every display, including refreshes; the tracker itself filters repeats.
        viewItemTracker(details)
        applyShareConfig(toShareConfig {
            // Prefers the url of the first content entry whose contentType equals "RewardImages"
            // ignoring case. For example, entries of type "Logo" and "rewardimages" with url A
            // give A, and no match, or null contents, falls back to rewardImageURL.
            val url = details.rewardContents
                    ?.firstOrNull { it?.contentType?.equals("RewardImages", true) == true }
                    ?.url
                    ?: details.rewardImageURL
            ShareDialog(
                    this@MyRewardsDetailsScreen,
                    url,
                    details.rewardTitle,
                    details.rewardOffer,
                    2,
                    callbackManager,
                    getString(R.string.reward),
                    details.rewardId,
                    null
            ).show()
            // A Firebase "share" event is logged each time the share block runs, with no
            // deduplication.
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("share", Bundle().apply {
                putString("item_id", details.rewardId)
                putString("content_type", rewardKey)
            })
        })

        // Row order is the header, then the distance row, then the web items, then the feedback
        // row. The distance and feedback builders return empty lists when their category is
        // missing, so flatten simply drops those rows.
        val uiItems = listOf(
                listOf(
                        RewardDetailsAdapter(this, details)
                ),
                details.buildDistanceItems(),
                details.clickableWebItem(this),
                details.buildFeedbackItems()
        ).flatten()

        // A new RowAdapter replaces the old one on every display; scroll position survives only
        // through the save and restore in loadRewardDetails.
        recyclerView.adapter = RowAdapter(uiItems)
    }

    @Override
    override fun onResume() {
        super.onResume()
        // The preference listener is registered only while resumed; onPause unregisters it, so the
        // two calls must stay paired.
        registerPreferenceListener()
    }

    @Override
    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Both the Mobile ID and share menus are inflated; returning true makes the menu show.
        inflateMobileIdMenu(menu)
        inflateShareMenu(menu)
        return true
    }

    /**
     * Short-circuits in order: the Mobile ID handler, then share, then the default handling. The
     * first handler to return true consumes the item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        onMobileIdItemSelected(item) || onShareItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // Back goes first to the Mobile ID handler, then pops the fragment back stack. Only when
        // neither consumes it does the default back run.
        if (!handleBackPress(this) && !supportFragmentManager.popBackStackImmediate()) super.onBackPressed()
    }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go both to the Facebook callback manager for share outcomes and to the lifecycle
        // helper for settings results.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        handleSettingsResult(requestCode, resultCode, data)
    }
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded to the lifecycle helper that runs the location request.
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    private fun requestRewardDetails(location: Location): io.reactivex.Single<RewardDetails> {
        // The place coordinates come from the "location" extra when the caller supplied one, else
        // from the device fix. createIntent never sets that extra, so callers using it alone get
        // the device position in both coordinate pairs.
        val placeLocation = intent.parcelableExtra("location") as Location? ?: location
        // Latitude, longitude and accuracy are always those of the device fix, sent as strings;
        // accuracy is multiplied by 3.28 first, so 10.0 becomes "32.8". The reply goes through
        // connectivity retry, then RewardDetailsSingleMapper swaps it for its oniErrorSingle, and
        // whatever that Single emits or signals is what loadRewardDetails receives.
        return retrofit.create(GetRewardDetailsService::class.java)
                .rewardDetailsRequest(
                        RewardDetailsRequestBody(
                                intent.stringExtra("rewardId"),
                                intent.stringExtra("InfoID"),
                                intent.stringExtra("LoyaltyConsumerId"),
                                retailerValue,
                                location.latitude.toString(),
                                location.longitude.toString(),
                                (location.accuracy * 3.28f).toString(),
                                intent.stringExtra("RewardEarnedId").nullIfBlank(),
                                placeLocation.latitude.toString(),
                                placeLocation.longitude.toString(),
                                intent.stringExtra("AppRetailerId"))

                )
                .compose(applyConnectivityRetry())
                .flatMap(RewardDetailsSingleMapper)
    }

    private fun RewardDetails.buildDistanceItems() =
            rewardDetailCategories?.findInformationCategory("GetPlacesByRewardId")?.let {
                listOf(
                        ActionItemAdapter(
                                context = this@MyRewardsDetailsScreen,
                                iconId = R.drawable.ic_room_blue_24dp,
                                titleText = it.name.orEmpty(),
                                subText = formatDistance(this.distance, this@MyRewardsDetailsScreen)) {
                            // placeList is spread into a new ArrayList for the extra, and a null
                            // list stays null; the incoming "location" extra is forwarded
                            // unchanged to the places screen.
                            val params = arrayOf<Pair<String, Any?>>(
                                    "dealId" to this.rewardId,
                                    "headerValue" to this.rewardTitle,
                                    "navigatedFromRewardScreen" to true,
                                    "placeList" to this.placeList?.let { places -> arrayListOf(*places) },
                                    "location" to intent.parcelableExtra<android.os.Parcelable>("location"))
                            val placesIntent = Intent(this@MyRewardsDetailsScreen, PlacesListScreen::class.java)
                            if (params.isNotEmpty()) {
                                putExtras(placesIntent, *params)
                            }
                            startActivity(placesIntent)
                        }
                )
            } ?: emptyList()

    private fun RewardDetails.buildFeedbackItems() =
            rewardDetailCategories?.findInformationCategory("SubmitFeedback")?.let {
                listOf(
                        ActionItemAdapter(
                                context = this@MyRewardsDetailsScreen,
                                iconId = R.drawable.ic_chat_bubble_blue_24dp,
                                titleText = it.name.orEmpty(),
                                subText = "") {
                            // rewardId goes through toIntOrNull, so "123" passes 123 while a
                            // non-numeric or null id passes null. The feedback intent is wrapped
                            // by getRegisterIntent before it is started.
                            startActivity(
                                    getRegisterIntent(
                                            FeedbackType.Reward.createIntent(
                                                    this@MyRewardsDetailsScreen, rewardId?.toIntOrNull(),
                                                    this.rewardOffer
                                            )
                                    )
                            )
                        }
                )
            } ?: emptyList()

    /**
     * A stateless singleton, so one instance serves every request.
     */
    private object RewardDetailsSingleMapper: io.reactivex.functions.Function<RewardDetails, io.reactivex.Single<RewardDetails>> {
        override fun apply(t: RewardDetails): io.reactivex.Single<RewardDetails> = t.oniErrorSingle
    }

    companion object {
        /**
         * Keys must match those read in requestRewardDetails: "rewardId", "InfoID",
         * "LoyaltyConsumerId", "RewardEarnedId" and "AppRetailerId". isClaimable is cast to
         * Serializable? so the Serializable overload of putExtra is chosen, which accepts a null
         * Boolean.
         */
        fun createIntent(
            context: Context,
            rewardId: String,
            infoId: String,
            appRetailerId: String?,
            loyaltyConsumerId: String?,
            isClaimable: Boolean?,
            rewardOffer: String?,
            rewardEarnedId: String?
        ): Intent =
            Intent(context, MyRewardsDetailsScreen::class.java)
                .putExtra("rewardId", rewardId)
                .putExtra("InfoID", infoId)
                .putExtra("AppRetailerId", appRetailerId)
                .putExtra("LoyaltyConsumerId", loyaltyConsumerId)
                .putExtra("isClaimable", isClaimable as Serializable?)
                .putExtra("rewardOffer", rewardOffer)
                .putExtra("RewardEarnedId", rewardEarnedId)
    }
}
