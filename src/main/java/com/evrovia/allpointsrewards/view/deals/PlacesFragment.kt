/*
 * Shows a pull-to-refresh list of featured places near the device and swaps in an error message
 * when loading fails. On each resume or swipe, loadPlaces cancels any earlier request, asks the
 * hosting activity for an optional location, posts it as JSON to the featured-places endpoint and
 * hands the parsed response to PlacesLoadSuccess or the failure to PlacesLoadError. Both callbacks
 * work on the fragment's views and its map menu holder. The single disposable field holds the live
 * request, so onPause and a new load can cancel it.
 */
package com.evrovia.allpointsrewards.view.deals

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import okhttp3.MediaType
import okhttp3.RequestBody
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.flatMap
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.places.PlaceAdapter
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.launcher.AdapterHost
import com.evrovia.allpointsrewards.view.launcher.MapMenuHolder
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.launcher.handleMapMenuItem
import com.evrovia.allpointsrewards.view.launcher.inflateMapMenu
import com.evrovia.allpointsrewards.view.launcher.setMapMenuVisible
import com.evrovia.giant.R

class PlacesFragment : Fragment(), AdapterHost {

    /**
     * The lambda given here opens the places screen with null for the places argument; after a
     * successful load, PlacesLoadSuccess assigns onMapMenuClick a lambda that passes the loaded
     * places instead.
     */
    override val adapter: MapMenuHolder = MapMenuHolder {
        activity?.let {
            it.startActivity(PlacesScreen.intentBuilder.createIntent(it, null, null, null, true, true))
        }
    }

    private lateinit var listView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var errorTextView: TextView
    /**
     * Holds the in-flight load; it is replaced on each loadPlaces and disposed in onPause, so its
     * callbacks stop reaching these views once the fragment is paused.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.places_screen_withoutmap, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.list_view)
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        context?.let { context ->
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
        }
        // A pull-down reload goes through the same path as onResume, which disposes any running
        // request first.
        swipeRefreshLayout.setOnRefreshListener { loadPlaces() }
        errorTextView = view.findViewById(R.id.error_text_view)
        // Without this the fragment never gets onCreateOptionsMenu, so the map menu would not be
        // inflated.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume also refreshes the list when the user returns from a detail or
        // map screen.
        loadPlaces()
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        activity?.let {
            inflateMapMenu(it, menu)
        }
    }

    /**
     * Returns true for every item, including ones that neither handleMapMenuItem nor the
     * superclass handles, so each selection is reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!handleMapMenuItem(item)) {
            super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun loadPlaces() {
        val activity = requireActivity()
        // Disposing before reassigning keeps one request at a time; a swipe during a load cancels
        // it and starts over.
        disposable?.dispose()
        // The cast requires the hosting activity to implement HasLocationMixin, or it throws
        // ClassCastException.
        disposable = (requireActivity() as HasLocationMixin).requestLocationOption()
                .flatMap {
                    // getOrNull turns an empty location Option into null, so the request is still
                    // sent, just without coordinates.
                    it.getOrNull().requestFeaturedPlaces().toMaybe()
                }
                .compose(maybeWithCallbacks(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }
                ))
                .subscribe(PlacesLoadSuccess(activity, this), PlacesLoadError(activity, this))
    }

    /**
     * Runs on a nullable receiver: a null Location sends null latitude and longitude, while 51.5
     * is sent as the string "51.5". The reply text is parsed with Gson and then passed through
     * oniErrorSingle.
     */
    private fun Location?.requestFeaturedPlaces(): Single<PlacesResponse> {
        val request = PlacesRequest(
                latitude = this?.latitude?.toString(),
                longitude = this?.longitude?.toString()
        )
        return postTextSingle(Uri.parse("${AppConfig.baseUrl}PlacesService.svc/GetFeaturedPlaces"),
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toJson())
        ).map { gsonInstance.fromJson(it, PlacesResponse::class.java) }.flatMap { it.oniErrorSingle }
    }

    /**
     * Success callback for loading places. Displays UI to the user in order to show the loaded
     * places.
     *
     * @property activity used to create the list adapter and to start the place screens
     * @property fragment needed to show featured places
     */
    private class PlacesLoadSuccess(
            private val activity: FragmentActivity,
            private val fragment: PlacesFragment
    ) : Consumer<PlacesResponse> {
        override fun accept(it: PlacesResponse) {
            // A null places list becomes empty, so the list is shown with no rows rather than the
            // error view.
            val places = it.places.orEmpty()
            fragment.setMapMenuVisible(true)
            fragment.listView.visibility = View.VISIBLE
            fragment.errorTextView.visibility = View.GONE
            // Drops nulls and entries with isOtherVendor true; null or false flags stay. From
            // [A(false), null, B(true), C(null)], shownPlaces is [A, C].
            val shownPlaces = places
                    .filterNotNull()
                    .filterNot { it.isOtherVendor == true }
            val placeAdapter = PlaceAdapter(activity, R.layout.placedetail_list_item, shownPlaces)
            placeAdapter.setOnItemClickListener { _, position ->
                if (shownPlaces.getOrNull(position)?.isOtherVendor == false) {
                    activity.startActivity(
                            Intent(activity, PlacesDetailScreen::class.java)
                                    .putExtra("placeId", shownPlaces[position].placeId)
                                    .putExtra("googlePlaceId", shownPlaces[position].googlePlaceId)
                                    .putExtra("GooglePlaceReferenceId", shownPlaces[position].googlePlaceReferenceId)
                                    .putExtra("screenMode", 0)

                    )
                }
            }
            fragment.listView.adapter = placeAdapter
            // Unlike the list, other-vendor entries are not removed here; filterIsInstance drops
            // nulls and any entry that is not a PlaceDetailsResponse.
            fragment.adapter.onMapMenuClick = {
                activity.startActivity(PlacesScreen.intentBuilder.createIntent(activity, null,
                        places.filterIsInstance<PlaceDetailsResponse>(), null, true, true))
            }
        }
    }

    /**
     * Error callback for loading places. Displays UI to the user in order to display specific error
     * messages that occur while loading places.
     *
     * @property activity passed to `buildErrorHandler`
     * @property fragment needed in order to show the error text view in case of a [DialogException]
     */
    private class PlacesLoadError(
            private val activity: FragmentActivity,
            private val fragment: PlacesFragment
    ) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // A DialogException is handled here by showing its message, hiding the list and the
            // map menu, and yielding an empty Option, so the handler from buildErrorHandler is
            // never reached. Any other throwable is passed on to that handler.
            Option.of(it)
                    .flatMap {
                        when (it) {
                            is DialogException -> fragment.errorTextView.run {
                                visibility = View.VISIBLE
                                fragment.listView.visibility = View.GONE
                                fragment.setMapMenuVisible(false)
                                text = it.message
                                // Ends the chain, so the following flatMap does nothing for this
                                // error.
                                Option.empty()
                            }
                            else -> Option.of(it)
                        }
                    }
                    .flatMap(activity.buildErrorHandler())
        }
    }
}
