/*
 * Shows a post-transaction screen listing deals at the store nearest to a location, with each deal
 * flagged if the user has favorited it. The caller packs the category, transaction and store
 * coordinates into the intent, and onCreate reads them back. It then resolves a location: the
 * store coordinates when usable, otherwise the device location. From that location it looks up the
 * nearest place and fetches that place's active deals while fetching favorites in parallel, then
 * merges both into a fresh DealsAdapter. The single subscription lives in disposable until
 * onDestroy, and permission and settings results are forwarded so the device-location request can
 * continue.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.askLocationMaybe
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.model.v2Service.getPlaces
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.option.toSome
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService
import com.evrovia.giant.R

import kotlinx.android.synthetic.main.activity_transaction_complete.*

class PumpTransactionCompleteActivity: BaseActivity(), ActivityDisposablesProvider, HasConnectivity {
    // Assigned in onCreate before any location request, since askLocationMaybe and the result
    // handlers depend on it.
    override lateinit var locationMixin: ActivityDisposables

    private lateinit var v2Service: V2Service
    private lateinit var dealFavorites: DealFavoritesService
    // Holds the whole location-to-deals pipeline; it is assigned once in onCreate and disposed in
    // onDestroy.
    lateinit var disposable: Disposable

    // Assigned in onCreate before any request, because connectivityDialogs is composed onto every
    // network call below.
    override lateinit var connectivityMixin: ConnectivityHost

    // Every DealsAdapter gets this callback, so favoriting works the same in the empty list and
    // the loaded one; the deal id is sent as a string.
    private val favoriteToggle: (Int, Boolean) -> Unit = { id, newState ->
        PostFavoriteForOfferIntentService.start(this, id.toString(), newState)
    }
    companion object {
        fun start(
            context: Context,
            category: Int,
            transactionInfo: CancelCardTransaction,
            storeLatitude: Double,
            storeLongitude: Double) = context.startActivity(createIntent(context, category, transactionInfo, storeLatitude, storeLongitude))

        /**
         * These extra keys must match the ones read in onCreate, or the screen falls back to its
         * defaults.
         */
        fun createIntent(
            context: Context,
            category: Int,
            transactionInfo: CancelCardTransaction,
            storeLatitude: Double,
            storeLongitude: Double): Intent =
            Intent(context, PumpTransactionCompleteActivity::class.java)
                .putExtra("transactionInfo", transactionInfo)
                .putExtra("extraDealCategoryId", category)
                .putExtra("extraStoreLatitude", storeLatitude)
                .putExtra("extraStoreLongitude", storeLongitude)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_complete)

        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        v2Service = AllPointRewardsApplication.instance.ziplineNetwork.retrofit.create(V2Service::class.java)

        dealFavorites = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(DealFavoritesService::class.java)

        toolbar.setTitle("")
        setSupportActionBar(toolbar)

        // Missing extras default to category 0 and NaN coordinates; NaN fails the range check in
        // getLocation, so absent coordinates lead to the device location.
        val categoryId = intent.getIntExtra("extraDealCategoryId", 0)
        val storeLatitude = intent.getDoubleExtra("extraStoreLatitude", Double.NaN)
        val storeLongitude = intent.getDoubleExtra("extraStoreLongitude", Double.NaN)
        val transactionInfo = intent.getParcelableExtra<CancelCardTransaction>("transactionInfo")

        // An empty adapter is shown until the deals request completes.
        dealsList.adapter = DealsAdapter(this, transactionInfo, listOf(), favoriteToggle)

        val shortAnimationDuration = resources.getInteger(
            android.R.integer.config_shortAnimTime)

        // If the location resolves to nothing, an empty deals list and an empty favorites response
        // are emitted, so the list stays empty and no error is raised.
        disposable = getLocation(storeLatitude, storeLongitude)
            .flatMap { location ->
            location.getOrNull()?.let {
                // Runs the nearby-deals and favorites requests together and pairs their results; a
                // failure in either fails the whole Single and goes to the error callback.
                Single.zip(
                        nearbyDeals(it, categoryId),
                        favoriteDeals(),
                        BiFunction { deals: List<Deal>, favoriteDeals: FavoriteDealsResponse -> deals to favoriteDeals })
            } ?: Single.just(Pair<List<Deal>, FavoriteDealsResponse>(emptyList(), FavoriteDealsResponse(emptyList(), null,null)))
         }.compose(singleWithCallbacks(
            {
                // The first callback given to singleWithCallbacks makes the loading view visible.
                dealsLoading.visibility = View.VISIBLE
            },
            {
                // The second callback fades the loading view to transparent, and only hides it
                // with GONE once the animation ends.
                dealsLoading.animate()
                    .setDuration(shortAnimationDuration.toLong())
                    .alpha(0f)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            dealsLoading.visibility = View.GONE
                        }
                })
            }
        )).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (deals, favorites) ->
                    deals.map {
                        // Sets the flag in place on each deal: a deal counts as a favorite if any
                        // favorite's dealId parses to its id. For example, dealId "42" matches
                        // deal 42; a null list or a non-numeric id gives false.
                        it.isFavorite = favorites.deals?.any { f ->
                            f?.dealId?.toIntOrNull() == it.id
                        } ?: false
                    }
                    // Replaces the adapter rather than updating it, so the list shows the merged
                    // deals.
                    dealsList.adapter = DealsAdapter(this, transactionInfo, deals, favoriteToggle )
                },
                {
                    // Wraps the error in an Option and passes its value to the error handler built
                    // for this activity; the handler's return value is not used.
                    val error = Option.fromError(it)
                    val errorHandler = buildErrorHandler()
                    error.getOrNull()?.let(errorHandler) ?: Option.none()
                }
            )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.transaction_complete_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // The done action leaves the screen the same way the back button does.
            R.id.done -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded so that a settings prompt raised by askLocationMaybe can finish.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarded so that a location permission prompt raised by askLocationMaybe can finish.
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    // Helper functions

    // Uses the store coordinates when they are valid, otherwise asks for the device location
    private fun getLocation(latitude: Double, longitude: Double): Single<Option<Location>>
            = when {
        // Coordinates count as usable only if they are in range and neither is exactly 0.0. For
        // example, (40.7, -74.0) passes, while (0.0, -74.0) or NaN falls through to the device
        // location.
        latitude in -90.0..90.0 && latitude != 0.0 &&
        longitude in -180.0..180.0 && longitude != 0.0 -> {
            // A Location built this way has accuracy 0, so the search radius in nearbyPlace is
            // just the store radius.
            val location = Location("Zipline")
            location.latitude = latitude
            location.longitude = longitude
            Single.just(location.toSome())
        }
        else -> askLocationMaybe().toSingle()
    }

    // Only the first place returned is used; if there is none, the deals list is empty.
    private fun nearbyDeals(location: Location, categoryId: Int): Single<List<Deal>>
            = nearbyPlace(location)
            .flatMap { places -> places.firstOrNull()?.let { place -> dealsAtPlace(place, categoryId) } ?: Single.just(emptyList<Deal>()) }

    // The radius is the configured store radius in meters plus the location's accuracy; a 1-mile
    // radius with 20 m accuracy gives about 1629 m. The limit of 1 asks for only the nearest
    // match.
    private fun nearbyPlace(location: Location): Single<List<Place>>
            = v2Service.getPlaces(
        retailerId = getString(R.string.app_retailer_value).toInt(),
        latlng = LatLng(
            lat = location.latitude,
            lng = location.longitude
        ),
        radius = UnitConverter.milesToMeters(storeRadius.toDouble()) + location.accuracy.toDouble(),
        limit = 1
    ).compose(connectivityDialogs())

    // The retailer id is parsed from a string resource, so a non-numeric value throws here; only
    // deals with ACTIVE status are requested.
    private fun dealsAtPlace(place: Place, categoryId: Int): Single<List<Deal>>
            = v2Service.getDeals(
        authorization = currentAuthHeader(),
        retailerId = getString(R.string.app_retailer_value).toInt(),
        placeId = place.id.toString(),
        categoryId = categoryId.toString(),
        status = "ACTIVE"
    ).compose(connectivityDialogs())

    // Requests the favorites with a default body; the user is not given as a parameter here.
    private fun favoriteDeals(): Single<FavoriteDealsResponse>
            = dealFavorites.getFavoriteDeals(
        GetFavoriteDealsBody()
    ).compose(connectivityDialogs())

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any pending requests, so their callbacks do not touch views after the
        // activity is destroyed.
        disposable.dispose()
    }
}
