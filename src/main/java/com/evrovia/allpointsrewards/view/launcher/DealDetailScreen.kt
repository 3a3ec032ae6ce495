/*
 * Shows one deal's details as rows in a swipe-to-refresh list. It first gets a location from
 * askLocationRequiredMaybe, then requestDealDetails sends that location with the intent's "dealId"
 * to one of two Retrofit services. showDeal either sends parent deals to launchParentDeal or
 * builds the share and favorite toolbar configs and the list rows. Regular deals load on every
 * onStart and are disposed in onStop, while deals for which isChildGameDeal() is true load once in
 * onCreate and are disposed in onDestroy. Menu, back, activity-result and permission callbacks are
 * passed on to mixin extension functions in a fixed order.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.CallbackManager
import com.evrovia.allpointsrewards.constants.ClaimKeys
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.share.ShareDialog
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.askLocationRequiredMaybe
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsDetailsRequestBody
import com.evrovia.allpointsrewards.model.DealsRequest
import com.evrovia.allpointsrewards.model.FavoriteResponse
import com.evrovia.allpointsrewards.model.GetChildDealDetailsService
import com.evrovia.allpointsrewards.model.GetDealsDetailsService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.feedback.FeedbackType
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.parentDeal.launchParentDeal
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterSkipIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Retrofit

class DealDetailScreen : BaseActivity(), ActivityDisposablesProvider, HasConnectivity,
        ScreenProvider, LoginIdHost, ResourceHost, MenuHost, CardDataProvider {

    /**
     * The mixin fields are lateinit and are only assigned in onCreate, so reading one before then
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var shareToolbarMixin: ShareHolder
    override lateinit var loginIdMixin: LoginState
    override lateinit var favoriteToolbarMixin: LauncherFavoritePresenter
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    lateinit var retrofit: Retrofit
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Only one of these two is ever assigned: onStartDisposable for regular deals and
     * onCreateDisposable for child game deals. Every lifecycle method and the refresh listener
     * check isChildGameDeal() the same way before touching them, so an unassigned one is never
     * read.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var onCreateDisposable: Disposable

    /**
     * Receives the activity results that handleActivityResult does not consume, and is passed to
     * ShareDialog.
     */
    private val callbackManager = CallbackManager.Factory.create()

    // Reports each loaded deal to the analytics only once.
    private val onDealLoaded: (DealDetailsResponse) -> Unit = LinkedHashMap<DealDetailsResponse, Unit>().let { viewedItems ->
        { b: DealDetailsResponse ->
            viewedItems.getOrPut(b) {
                // getOrPut runs this block only when no equal response is already a key in
                // viewedItems. If a refresh returns a response equal to an earlier one, nothing is
                // sent again.
                MixpanelEvent.OfferViewed.send(mutableMapOf<String, Any?>(
                        EventProperties.offerId to b.dealId,
                        EventProperties.offerTitle to b.featureBox,
                        EventProperties.offerText to b.dealName
                ).apply {
                    // Child game deals record the intent's "gameType" extra in place of the
                    // favorite flag.
                    if (isChildGameDeal()) {
                        put(EventProperties.gameType, intent.stringExtra("gameType"))
                    } else {
                        put(EventProperties.isAFavorite, b.isFavorite)
                    }
                })
                // The same view is also logged to Firebase Analytics as a "view_item" event.
                AllPointRewardsApplication.instance
                        .firebaseAnalytics
                        .logEvent("view_item", Bundle().apply {
                            putString("item_id", b.dealId)
                            putString("item_name", b.featureBox)
                            putString(ClaimKeys.itemDescriptionKey, b.dealName)
                            putString("content_type", NavigationKeys.offerKey)
                            putString("item_category", getDealTitle(b))
                        })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deal_detail_activity)

        // toolbarMixin has to exist before setupToolbar runs and before the child-deal branch
        // below replaces its navigation icon.
        toolbarMixin = ToolbarHolder(this)
        setupToolbar()

        mobileIdToolbarMixin = MobileIdMenuController(this)
        shareToolbarMixin = ShareHolder(this)
        loginIdMixin = LoginState(this)
        favoriteToolbarMixin = LauncherFavoritePresenter(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        if (isChildGameDeal()) {
            toolbarMixin.toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp)
        }

        retrofit = AllPointRewardsApplication.instance
                .oniNetwork
                .retrofit

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // For child game deals, pull-to-refresh is turned off. The listener still checks this and
        // clears the spinner in case a refresh fires anyway.
        swipeRefreshLayout.isEnabled = isChildGameDeal().not()
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))
        swipeRefreshLayout.setOnRefreshListener {
            if (isChildGameDeal().not()) {
                // The previous subscription is disposed first, so only one load runs at a time and
                // the field always holds the live one that onStop will dispose.
                onStartDisposable.dispose()
                onStartDisposable = loadDealDetails()
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
        }

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        if (isChildGameDeal()) {
            // Child game deals load only once per activity instance, not on every start.
            onCreateDisposable = loadDealDetails()
        }
    }

    override fun onStart() {
        super.onStart()
        if (isChildGameDeal().not()) {
            // The feedback counter goes up by 1 on each start of a regular deal, so coming back to
            // the screen counts again.
            FeedbackPrompt.incrementCounter(1)
            onStartDisposable = loadDealDetails()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isChildGameDeal().not()) {
            onStartDisposable.dispose()
        }
    }

    /**
     * If askLocationRequiredMaybe completes without a location, no request is made and neither
     * subscribe lambda runs.
     */
    private fun loadDealDetails(): Disposable {
        return askLocationRequiredMaybe()
                .flatMap { requestDealDetails(it).toMaybe() }
                .compose(maybeWithCallbacks(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }
                )).subscribe(
                        {
                            // Replacing the adapter would reset the list. Saving the layout
                            // manager state and restoring it after showDeal keeps the scroll
                            // position across a refresh.
                            val layoutManager = recyclerView.layoutManager
                            val scrollPosition = layoutManager?.onSaveInstanceState()

                            showDeal(it)

                            layoutManager?.onRestoreInstanceState(scrollPosition)
                        },
                        {
                            // The error handler is built with finish() as its callback.
                            val error = Option.of(it)
                            val handler = buildErrorHandler {
                                finish()
                            }
                            error.getOrNull()?.let(handler) ?: Option.empty()
                        }
                )
    }

    private fun showDeal(b: DealDetailsResponse) {
        // A parent deal with a userAction is handed to launchParentDeal and this screen closes.
        // onDealLoaded is skipped, so no view event is logged for it.
        if (b.userAction != null && b.isParent == true && isChildGameDeal().not()) {
            launchParentDeal(b)
            finish()
            return
        } else {
            onDealLoaded(b)
        }

        // Sharing is enabled only when canShare is exactly true, and null counts as false. A tap
        // shows the share dialog and logs a Firebase "share" event, using the deal title as
        // content_type.
        applyShareConfig(if (b.canShare == true) {
            toShareConfig {
                ShareDialog(
                        this,
                        b.imageUrl,
                        b.dealName,
                        b.featureBox,
                        0,
                        callbackManager,
                        getString(R.string.deal),
                        b.dealId,
                        null
                ).show()
                val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
                analytics.logEvent("share", Bundle().apply {
                    putString("item_id", b.dealId)
                    putString("content_type", getDealTitle(b))
                })
            }
        } else {
            defaultConfig
        })

        // Favoriting works the same way with canFavorite. A null isFavorite starts as not
        // favorite, a null dealId is sent as "", and the two request builders add and remove the
        // favorite.
        setFavoriteConfig(when {
            b.canFavorite == true -> createFavoriteConfig(
                    b.isFavorite ?: false,
                    favoriteRequest(b.dealId ?: "", true),
                    favoriteRequest(b.dealId ?: "", false)
            )
            else -> defaultFavoriteConfig
        })

        // Rows in order: the detail header, an optional places row, the inline web items and an
        // optional feedback row. Empty lists add nothing when flattened.
        val items = listOf(
                listOf(DealDetailsAdapter(this@DealDetailScreen, toolbarMixin, b)),
                buildPlacesItems(b),
                b.inlineWebItem(this),
                buildFeedbackItems(b)
        ).flatten()

        recyclerView.adapter = RowAdapter(items)
    }

    /**
     * The intent's "location" extra, if present, replaces only the last two coordinates. The
     * device location always supplies the accuracy and the first pair. Accuracy is in metres and
     * is multiplied by 3.28, so 10 m is sent as "32.8".
     */
    private fun requestDealDetails(location: Location): Single<DealDetailsResponse> {
        val requestLocation = intent.parcelableExtra<Location>("location") ?: location
        return intent.stringExtra("dealId")?.let {
            DealsDetailsRequestBody(
                    it,
                    (location.accuracy * 3.28f).toString(),
                    location.latitude.toString(),
                    location.longitude.toString(),
                    requestLocation.latitude.toString(),
                    requestLocation.longitude.toString()
            ).run {
                (if (isChildGameDeal()) {
                    // Child game deals use the child service and all others use the regular one.
                    // Both retry on connectivity failure and pass each response through
                    // oniErrorSingle before it reaches showDeal. A missing "dealId" extra fails
                    // with IllegalArgumentException instead.
                    retrofit.create(GetChildDealDetailsService::class.java).childDealDetailsRequest(this)
                } else {
                    retrofit.create(GetDealsDetailsService::class.java).dealsDetailsRequest(this)
                })
                        .compose(applyConnectivityRetry())
                        .flatMap { response -> response.oniErrorSingle }
            }
        } ?: Single.error(IllegalArgumentException("dealId is null"))
    }

    /**
     * Returns a builder that the favorite toolbar calls later; it ignores the LoggedInUserKey
     * argument. It posts a JSON DealsRequest carrying the dealId and the flag as "true" or
     * "false". The result completes empty on success, and on failure it emits one message: the
     * server's errorMessage, or the generic string if that is null.
     */
    private fun favoriteRequest(dealId: String, favorite: Boolean): (LoggedInUserKey) -> Observable<String> {
        return { _ ->
            postTextSingle(
                    Uri.parse("${AppConfig.baseUrl}DealsService.svc/SetDealFavorite"),
                    RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            toJson(DealsRequest(null, null, null, dealId, favorite.toString(),
                                    null, null, null, null, null))
                    )
            ).toObservable()
                    .map { gsonInstance.fromJson(it, FavoriteResponse::class.java) }
                    .flatMap {
                        if (it.success == true) {
                            Observable.empty<String>()
                        } else {
                            Observable.just(it.errorMessage ?: getString(R.string.something_went_wrong_message))
                        }
                    }
        }
    }

    private fun buildPlacesItems(b: DealDetailsResponse): List<ActionItemAdapter> {
        // A places row appears only when the deal's categories include "GetPlacesByDealId". A tap
        // opens PlacesListScreen with the deal id, retailer name, featureBox and the forwarded
        // "location" extra.
        val category = b.dealDetailCategories
                ?.findInformationCategory("GetPlacesByDealId")

        return if (category != null) {
            listOf(ActionItemAdapter(
                    this,
                    R.drawable.ic_room_blue_24dp,
                    category.name ?: "",
                    formatDistance(b.distance, this)
            ) {
                startActivity(Intent(this, PlacesListScreen::class.java)
                        .putExtra("dealId", b.dealId)
                        .putExtra("PartnerRetailerName", b.partnerRetailerName)
                        .putExtra("headerValue", b.featureBox)
                        .putExtra("location", intent.parcelableExtra<Parcelable>("location")
                ))
            })
        } else {
            emptyList()
        }
    }

    private fun buildFeedbackItems(b: DealDetailsResponse): List<ActionItemAdapter> {
        // A feedback row appears only for a "SubmitFeedback" category. A dealId that is not a
        // number is passed as null, and the feedback intent is wrapped by getRegisterSkipIntent.
        val category = b.dealDetailCategories
                ?.findInformationCategory("SubmitFeedback")

        return if (category != null) {
            listOf(ActionItemAdapter(
                    this,
                    R.drawable.ic_chat_bubble_blue_24dp,
                    category.name ?: "",
                    ""
            ) {
                startActivity(getRegisterSkipIntent(
                        FeedbackType.Deal.createIntent(this, b.dealId?.toIntOrNull(), b.featureBox)
                ))
            })
        } else {
            emptyList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The one-time child-deal load lives until the activity is destroyed. Favorite requests
        // are disposed here for every deal.
        if (isChildGameDeal()) {
            onCreateDisposable.dispose()
        }
        disposeFavorites()
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only while the screen is resumed and is removed in
        // onPause.
        registerPreferenceListener()
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        onCreateMobileIdMenu(menu)
        inflateShareMenu(menu)
        inflateFavoriteMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handlers are tried in order and stop at the first that returns true: mobile id, share,
        // favorite, then the default.
        return onMobileIdItemSelected(item)
                || onShareItemSelected(item)
                || onFavoriteItemSelected(item)
                || super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first goes to the mobile id handler, then pops a fragment if one is on the back
        // stack, and only then uses the default behaviour.
        if (handleBackPress(this).not() && supportFragmentManager.popBackStackImmediate().not()) {
            super.onBackPressed()
            unitIf(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handleActivityResult gets the first chance at each result. Only results it does not
        // handle reach the Facebook CallbackManager, and every result is also passed to
        // handleSettingsResult.
        if (handleActivityResult(requestCode, resultCode, data).not()) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded to handlePermissionResult after the default
        // handling.
        handlePermissionResult(requestCode, permissions, grantResults)
    }
}
