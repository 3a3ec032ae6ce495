/*
 * Shows one place's details, identified by the placeId, googlePlaceId and GooglePlaceReferenceId
 * intent extras. Details are fetched in onStart, cancelled in onStop and refetched on
 * swipe-to-refresh; each result re-renders the list rows, the share and favorite toolbar configs
 * and the check-in button. The mixin properties are created in onCreate and back the host
 * interfaces, through which menu, back-press, activity-result and permission callbacks reach
 * extension helpers.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.CallbackManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.config.isCheckInEnabled
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.share.ShareDialog
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.nullable.trueOrNull
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.GetPlaceDetailsBody
import com.evrovia.allpointsrewards.model.PlaceDetailCategories
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateMobileIdMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R
import io.reactivex.disposables.Disposable
import retrofit2.Retrofit

class PlacesDetailScreen : BaseActivity(), ActivityDisposablesProvider, HasConnectivity, ScreenProvider, ResourceHost, MenuHost, LoginIdHost, CardDataProvider {

    /**
     * Assigned in onCreate; a host helper touching these before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var shareToolbarMixin: ShareHolder
    override lateinit var loginIdMixin: LoginState
    override lateinit var favoriteToolbarMixin: LauncherFavoritePresenter
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    lateinit var retrofit: Retrofit
    /**
     * The dedupe set lives and dies with this instance, so reopening or recreating the screen
     * tracks the place again.
     */
    private val placeViewTracker = PlaceViewTracker()  // note: created per Activity (not shared)
    private lateinit var facebookCallbackManager: CallbackManager

    /**
     * Holds the current detail load; assigned in onStart, which runs before the user can pull to
     * refresh and dispose it.
     */
    private lateinit var onStartDisposable: Disposable

    internal lateinit var checkInService: CheckInService
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Internal so CheckInClickListener can disable it after a successful check-in.
     */
    internal lateinit var btnCheckin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.place_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        mobileIdToolbarMixin = MobileIdMenuController(this)
        shareToolbarMixin = ShareHolder(this)
        loginIdMixin = LoginState(this)
        favoriteToolbarMixin = LauncherFavoritePresenter(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        // Must exist before any share dialog is shown, since onActivityResult hands results to it
        // first.
        facebookCallbackManager = CallbackManager.Factory.create()
        setupToolbar()

        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit
        checkInService = retrofit.create(CheckInService::class.java)

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))
        // Disposing first cancels any load still in flight, so an older response cannot render
        // over the newer one.
        swipeRefreshLayout.setOnRefreshListener {
            onStartDisposable.dispose()
            onStartDisposable = subscribeToPlaceDetails()
        }

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        btnCheckin = findViewById(R.id.btnCheckin)
    }

    override fun onStart() {
        super.onStart()
        // Loading on every start refreshes the data after returning from screens this one starts.
        onStartDisposable = subscribeToPlaceDetails()
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending request so no result is rendered on a stopped activity.
        onStartDisposable.dispose()
    }

    private fun subscribeToPlaceDetails(): Disposable = requestPlaceDetails()
            .compose(singleWithCallbacks({ swipeRefreshLayout.isRefreshing = true }, { swipeRefreshLayout.isRefreshing = false }))
            .subscribe(
                    { placeDetails ->
                        // Keep the scroll position across re-rendering
                        recyclerView.layoutManager.let { layoutManager ->
                            val state = layoutManager?.onSaveInstanceState()
                            // Rendering sets a new adapter, which would otherwise reset scrolling;
                            // with no layout manager the state is null and nothing is restored.
                            renderPlaceDetails(placeDetails)
                            layoutManager?.onRestoreInstanceState(state)
                        }
                    },
                    { e ->
                        val option = Option.of(e)
                        // On a failed load, dismissing the error dialog closes the screen, since
                        // there is nothing to show.
                        val handler = buildErrorHandler(onDismiss = { finish() })
                        option.orNull()?.let(handler) ?: Option.none()
                    }
            )

    private fun renderPlaceDetails(placeDetails: PlaceDetailsResponse) {

        placeViewTracker(placeDetails)

        // The subtitle joins non-blank city and state: "Austin" and "TX" give "Austin, TX", while
        // a null state leaves just "Austin".
        applyShareConfig(toShareConfig {
            ShareDialog(this, placeDetails.imageName, listOf(placeDetails.city, placeDetails.state).filter { it.isNullOrBlank().not() }.joinToString(", "), placeDetails.placeName,
                    3, facebookCallbackManager, getString(R.string.place), placeDetails.placeId, null).show()
        })

        // Inside with, this is the Boolean favorite flag (null treated as false), not the
        // activity, so createFavoriteConfig receives the current state plus ready-made set and
        // unset requests; missing ids are sent as empty strings.
        with(placeDetails.isFavorite ?: false) {
            setFavoriteConfig(createFavoriteConfig(this,
                    requestPlaceAttributes((placeDetails.placeId ?: ""), (placeDetails.googlePlaceId ?: ""), (placeDetails.googlePlaceReferenceId ?: ""), true),
                    requestPlaceAttributes((placeDetails.placeId ?: ""), (placeDetails.googlePlaceId ?: ""), (placeDetails.googlePlaceReferenceId ?: ""), false)
            ))
        }

        // Row order is fixed: details header, then zero or one map row, one directions row, then
        // the category rows.
        recyclerView.adapter = RowAdapter(listOf(
                listOf(PlaceDetailsAdapter(this, placeDetails)),
                buildMapActions(placeDetails),
                buildDirectionsActions(placeDetails),
                buildCategoryActions(placeDetails)
        ).flatten())

        // Check-in is shown only when the feature and the place allow it and the place has coordinates
        val (visibility, click) = (if (isCheckInEnabled.trueOrNull() != null && placeDetails.checkinEnabled?.trueOrNull() != null) {
            placeDetails.latitude?.toDoubleOrNull()?.let { latitude ->
                placeDetails.longitude?.toDoubleOrNull()?.let { longitude -> LatLng(latitude, longitude) }
            }
        } else null)?.let { latLng ->
            View.VISIBLE to CheckInClickListener(
                    latLng,
                    this,
                    placeDetails)
        } ?: View.GONE to null
        // Set on every render; null clears a listener left from an earlier render when the button
        // is hidden.
        btnCheckin.setOnClickListener(click)
        btnCheckin.visibility = visibility
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the preference listener is only registered while the screen is
        // resumed.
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

    /**
     * Short-circuits: the first helper returning true consumes the item and later ones are not
     * asked.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
            onMobileIdItemSelected(item) || onShareItemSelected(item) || onFavoriteItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // The mobile id helper gets the first chance, then the fragment back stack; only if
        // neither handles it does the activity go back.
        if (!handleBackPress(this) && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook's manager gets the result first; the other handler sees it only if it is not
        // consumed, while the settings handler always does.
        if (facebookCallbackManager.onActivityResult(requestCode, resultCode, data).not()) {
            handleActivityResult(requestCode, resultCode, data)
        }
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Extra keys are read as written, including the capitalised GooglePlaceReferenceId, so callers
     * must match them exactly. The connectivity retry wraps the raw call before OniErrorMapper
     * runs on each response.
     */
    private fun requestPlaceDetails() =
            retrofit.create(PlacesService::class.java).getPlaceDetails(GetPlaceDetailsBody(
                    PlaceId = intent.stringExtra("placeId"),
                    GooglePlaceId = intent.stringExtra("googlePlaceId"),
                    GooglePlaceReferenceId = intent.stringExtra("GooglePlaceReferenceId")))
                    .compose(applyConnectivityRetry())
                    .flatMap(OniErrorMapper)

    /**
     * Only builds the callable; nothing is posted until it is invoked with a login id.
     */
    private fun requestPlaceAttributes(placeId: String, googlePlaceId: String, googlePlaceReferenceId: String, isFavorite: Boolean) =
            PlaceAttributesRequest(placeId, googlePlaceId, googlePlaceReferenceId, isFavorite)

    /**
     * Coordinates are concatenated as their raw strings, so latitude "40.1" and longitude "-75.2"
     * give destination=40.1,-75.2.
     */
    private fun buildDirectionsActions(placeDetails: PlaceDetailsResponse) = listOf(
            ActionItemAdapter(this, R.drawable.ic_directions_blue_24dp, getString(R.string.directions), "", action = {
                val directionsUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + placeDetails.latitude + "," + placeDetails.longitude)
                startActivity(Intent(Intent.ACTION_VIEW, directionsUri))
            }))

    /**
     * Returns one map row only when both coordinates parse as numbers, otherwise an empty list so
     * no row is added.
     */
    private fun buildMapActions(placeDetails: PlaceDetailsResponse): List<PlacesMapItem> {
        val latitude = placeDetails.latitude?.toDoubleOrNull()
        val longitude = placeDetails.longitude?.toDoubleOrNull()

        return if (latitude != null && longitude != null) {
            val latLng = LatLng(latitude, longitude)
            // Tapping the map opens the deals map with this place as a one-item list; screenMode
            // passes through from this screen's intent, defaulting to -1.
            listOf(PlacesMapItem(
                    activity = this,
                    latLng = latLng,
                    zoom = 15f,
                    markerOptions = listOf(MarkerOptions().position(latLng)),
                    onClick = {
                        startActivity(Intent(this, DealsMapScreen::class.java)
                                .putExtra("ActivityName", DealsMapScreen::class.java)
                                .putExtra("headerValue", placeDetails.placeName)
                                .putExtra("placeId", placeDetails.placeId)
                                .putParcelableArrayListExtra("dealArrayList", arrayListOf(placeDetails))
                                .putExtra("detailMode", 1)
                                .putExtra("screenMode", intent.getIntExtra("screenMode", -1)))
                    }))
        } else {
            listOf()
        }
    }

    /**
     * Categories become rows by group id: 99999904 rows do nothing when tapped, 99999900 and
     * 99999901 rows go through CategoryClickAction, and 99999902 rows open the information web
     * view. Rows follow this group order, and a category in no listed group gets no row.
     */
    private fun buildCategoryActions(response: PlaceDetailsResponse) = (response.placeDetailCategories?.toList() ?: listOf()).let {
        listOf(
                CategoryGroupFilter(it, listOf("99999904")).map {
                    ActionItemAdapter(this, iconFor(it), it.name.orEmpty(), "", action = NoOpAction)
                },
                CategoryGroupFilter(it, listOf("99999900", "99999901")).map {
                    ActionItemAdapter(this, iconFor(it), it.name.orEmpty(), "", action = CategoryClickAction(it, this, response))
                },
                CategoryGroupFilter(it, listOf("99999902")).map {
                    ActionItemAdapter(this, iconFor(it), it.name.orEmpty(), "", action = CategoryInformationAction(it, this))
                }
        ).flatten()
    }

    /**
     * Looks up a drawable named icn_detail_ plus the lower-cased category name, so "Deals" gives
     * icn_detail_deals. getIdentifier returns 0 when no such drawable exists, as for "Gift Cards",
     * and that or a null name falls back to the promo page icon.
     */
    @DrawableRes
    private fun iconFor(categories: PlaceDetailCategories) = categories.name?.toLowerCase().let { name ->
        if (name == null) R.drawable.icn_detail_promopage else resources.getIdentifier("icn_detail_${name}", "drawable", packageName).let {
            if (it == 0) R.drawable.icn_detail_promopage else it
        }
    }
}
