/*
 * Shows the places for one deal or reward as a list with a map preview above it. onCreate builds
 * the helper objects and finds the views. Each onStart runs one Rx chain: it gets a location from
 * the intent or by asking for one, fetches places from one of two endpoints chosen by an intent
 * flag, and passes the response through an error mapper. It then fills the list and waits for the
 * map before drawing the first place. onStop disposes that chain, so each return to the screen
 * loads again. Tapping a row opens a detail screen, and tapping the map opens a full deals map.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Maybe
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.GetPlacesByDealIdBody
import com.evrovia.allpointsrewards.model.GetPlacesByRewardIdBody
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.completableWithCallbacks
import com.evrovia.allpointsrewards.view.places.PlaceAdapter
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateMobileIdOptionsMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onMobileIdOptionsItemSelected
import com.evrovia.giant.R
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * The four override properties below are lateinit and are assigned only in onCreate, so reading
 * any of them before onCreate throws UninitializedPropertyAccessException.
 */
class PlacesListScreen : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity, MenuHost, CardDataProvider {

    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    override lateinit var toolbarMixin: ToolbarHolder

    private lateinit var linearLayout: LinearLayout
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var placesService: PlacesService
    /**
     * Assigned in every onStart and disposed in the matching onStop, so each start/stop pair owns
     * exactly one subscription.
     */
    private lateinit var onStartDisposable: Disposable
    /**
     * Holds the position of the row most recently tapped in the list.
     */
    private var selectedPosition: Int = 0

    /**
     * A missing extra becomes an empty string rather than null; in reward mode this same value is
     * sent as the RewardId.
     */
    private fun getDealId(): String = intent.stringExtra("dealId").orEmpty()
    private fun getRetailer(): String = intent.stringExtra("PartnerRetailerName").orEmpty()
    /**
     * getLocation and getLocationPoints read the same "location" extra, and both return null when
     * it is absent.
     */
    private fun getLocation(): Location? = intent.getParcelableExtra("location")
    private fun getHeaderValue(): String = intent.stringExtra("headerValue").orEmpty()
    /**
     * When true, onStart queries places by reward id; otherwise it queries by deal id plus
     * retailer name.
     */
    private fun getScreenMode(): Boolean = intent.getBooleanExtra("navigatedFromRewardScreen", false)
    private fun getLocationPoints(): Location? = intent.getParcelableExtra("location")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.places_screen)
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        toolbarMixin = ToolbarHolder(this)

        setupToolbar {
            setTitle(getString(R.string.places))
        }
        // The navigation icon goes through onBackPressed, so the mobile-id dialog and the fragment
        // back stack get the back action before the activity closes.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        placesService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(PlacesService::class.java)
        // The cast throws if the layout has no fragment with this id or holds another fragment
        // type.
        mapFragment = supportFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment
        recyclerView = findViewById(R.id.recycler_view)
        linearLayout = findViewById(R.id.linear_layout)
        progressBar = findViewById(R.id.progress_bar)

        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        this,
                        LinearLayoutManager.VERTICAL
                )
        )
    }

    override fun onStart() {
        super.onStart()
        // An intent location is wrapped as Maybe<Option<Location>> so it has the same type as
        // requestLocationOption(). If that Maybe completes empty, no request is made, the chain
        // completes and the list gets no adapter.
        onStartDisposable =
                (getLocation()?.let { Maybe.just(Option.of(it)) } ?: requestLocationOption())
                        .flatMap(Function<Option<Location>, Maybe<PlacesResponse>> { optionLocation ->
                            val location = optionLocation.getOrNull()
                            // Both branches add connectivity retry and convert the Single to a
                            // Maybe, so the rest of the chain handles either endpoint the same
                            // way.
                            val placesResponseSingle = if (getScreenMode()) placesService.getPlacesByRewardId(GetPlacesByRewardIdBody(
                                    RewardId = getDealId(),
                                    Latitude = location?.latitude?.toString(),
                                    Longitude = location?.longitude?.toString()
                                ))
                                .compose(applyConnectivityRetry())
                                .toMaybe()
                            else placesService.getPlacesByDealId(
                                    GetPlacesByDealIdBody(
                                            DealId = getDealId(),
                                            PartnerRetailerName = getRetailer(),
                                            Latitude = location?.latitude?.toString(),
                                            Longitude = location?.longitude?.toString()
                                    )
                            )
                                    .compose(applyConnectivityRetry())
                                    .toMaybe()
                            placesResponseSingle
                        })
                        .flatMap(PlacesResponseErrorMapper)
                        .flatMapCompletable(Function<PlacesResponse, Completable> { response ->
                            showPlaces(response.places?.toList() ?: emptyList())
                        })
                        .compose(completableWithCallbacks(
                                onSubscribed = {
                                    linearLayout.visibility = View.GONE
                                    progressBar.visibility = View.VISIBLE
                                },
                                onFinish = {
                                    linearLayout.visibility = View.VISIBLE
                                    progressBar.visibility = View.GONE
                                }
                        ))
                        .subscribe(Action { },
                                Consumer<Throwable> { throwable ->
                                    val errorMaybe = Option.of(throwable)
                                    // Any failure, including a failed request or an error from the
                                    // mapper, goes to this handler, and dismissing it finishes the
                                    // activity. The throwable is non-null, so getOrNull always
                                    // yields it, the handler is always called, and the
                                    // expression's result is discarded.
                                    val errorHandler = buildErrorHandler(
                                            onDismiss = { finish() }
                                    )
                                    (errorMaybe.getOrNull()?.let { error -> errorHandler(error) }
                                            ?: Option.empty())
                                }
                        )
    }

    /**
     * Disposing cancels a pending request or a pending map wait; the next onStart starts a fresh
     * load.
     */
    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Adds the mobile-id items; returning true keeps the menu visible.
        onCreateMobileIdOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The activity's default handling runs first, and the mobile-id handler is consulted only
        // if that returns false.
        return super.onOptionsItemSelected(item) || onMobileIdOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back is handled in order: the mobile-id helper first, then the fragment back stack, and
        // only if both decline does the activity close.
        if (!handleBackPress(this) && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result to the location helper imported alongside requestLocationOption, so a
        // location request started in onStart can receive the outcome.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the permission outcome to the same location helper for the same reason.
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Stateless, so a single object instance serves every subscription.
     */
    private object PlacesResponseErrorMapper : Function<PlacesResponse, Maybe<PlacesResponse>> {
        override fun apply(placesResponse: PlacesResponse): Maybe<PlacesResponse> =
                placesResponse.oniErrorSingle.toMaybe()
    }

    /**
     * Sets the adapter right away, when called from the chain, but the returned Completable
     * changes the map only once it is subscribed and the map is ready.
     */
    private fun showPlaces(places: List<PlaceDetailsResponse>): Completable {
        recyclerView.adapter = PlaceAdapter(
                context = this,
                layoutId = R.layout.placedetail_list_item,
                placeDetails = places
        ).apply {
            // The click position indexes the same places list that backs the adapter.
            setOnItemClickListener { _, position ->
                selectedPosition = position
                val intent = Intent(this@PlacesListScreen, PlacesDetailScreen::class.java)
                intent.putExtra("placeId", places[position].placeId)
                intent.putExtra("googlePlaceId", places[position].googlePlaceId)
                intent.putExtra("GooglePlaceReferenceId", places[position].googlePlaceReferenceId)
                intent.putExtra("screenMode", 0)
                intent.putExtra("location",  getLocationPoints())
                startActivity(intent)
            }
        }

        // getMapAsync delivers the map through a callback, and MapReadyForwarder turns that
        // callback into the Single's success value.
        return Single.create(SingleOnSubscribe<GoogleMap> { singleEmitter ->
            mapFragment.getMapAsync(MapReadyForwarder(singleEmitter))
        }).flatMapCompletable(Function<GoogleMap, Completable> { placesMap ->
            Completable.create(CompletableOnSubscribe { emitter ->
                placesMap.let {
                    // Clearing removes the marker from an earlier start, because the map fragment
                    // outlives each onStart chain.
                    it.clear()
                    it.uiSettings.isMapToolbarEnabled = false
                    it.uiSettings.isZoomControlsEnabled = false
                    it.setOnMapClickListener(GoogleMap.OnMapClickListener {
                        val intent = Intent(this@PlacesListScreen, DealsMapScreen::class.java)
                        // The whole list is copied into an ArrayList because
                        // putParcelableArrayListExtra needs that type.
                        intent.putParcelableArrayListExtra("dealArrayList", ArrayList(places))
                        intent.putExtra("headerValue", getHeaderValue())
                        intent.putExtra("location", getLocationPoints())
                        startActivity(intent)
                    })

                    // Only the first place moves the camera. An unparsable coordinate falls back
                    // to 0.0 on its own, so latitude "x" with longitude "2.5" gives LatLng(0.0,
                    // 2.5). An empty list leaves the camera alone and adds no marker.
                    var lat = 0.0
                    var lng = 0.0
                    val marker = places.firstOrNull()
                    if (marker != null) {
                        val latitude = marker.latitude?.toDoubleOrNull()
                        lat = latitude ?: lat
                        val longitude = marker.longitude?.toDoubleOrNull()
                        lng = longitude ?: lng
                        val latLon = LatLng(lat, lng)
                        // Zoom 18 frames the first place at street level.
                        it.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(latLon).zoom(18f).build()))
                        it.addMarker(com.google.android.gms.maps.model.MarkerOptions()
                                .position(latLon))
                    }
                }
                // All the map setup runs synchronously, so the Completable completes right after
                // it.
                emitter.onComplete()
            })
        })
    }

    /**
     * Emits the map once; any later call would be ignored by the already-completed emitter.
     */
    private class MapReadyForwarder(private val singleEmitter: SingleEmitter<GoogleMap>) : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            singleEmitter.onSuccess(googleMap)
        }
    }
}
