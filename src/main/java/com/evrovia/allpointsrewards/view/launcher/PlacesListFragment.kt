/*
 * Shows nearby places in a pull-to-refresh list. It reuses results cached as extras on the host
 * activity's intent, or else asks for a location and runs a new search. onStart either draws the
 * cached places or starts loadPlaces, and keeps the subscription in onStartDisposable. onStop and
 * each pull-to-refresh dispose that subscription, and the refresh then replaces it. A successful
 * search is written back to the intent so the next onStart skips the network. Search errors go to
 * PlacesErrorHandler.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.putExtras
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.places.PlaceAdapter
import com.evrovia.giant.R

class PlacesListFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var errorTextView: TextView

    /**
     * Assigned first in onStart, so the refresh listener and onStop rely on onStart having run
     * before they read it.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.places_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }
        // Disposing the previous load before starting another means only one search at a time
        // updates the spinner and the list.
        swipeRefreshLayout.setOnRefreshListener {
            onStartDisposable.dispose()
            onStartDisposable = loadPlaces(requireActivity())
        }
        listView = view.findViewById(R.id.list_view)
        listView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        errorTextView = view.findViewById(R.id.error_text_view)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()

        val activity = requireActivity()
        val intent = activity.intent
        // Reuse places kept in the activity's intent; otherwise search again
        onStartDisposable = intent?.getParcelableArrayListExtra<PlaceDetailsResponse>("placeDetailsList")?.let {
            showPlaces(requireActivity(), it, intent.getParcelableExtra<Location>("location"))
            // The cached branch still needs a Disposable for onStartDisposable, and subscribing to
            // an empty Maybe yields one with nothing to cancel.
            Maybe.empty<Unit>().subscribe()
        } ?: loadPlaces(requireActivity())
    }

    override fun onStop() {
        super.onStop()
        // Stops an in-flight search so its callbacks cannot touch the views after the fragment
        // stops.
        onStartDisposable.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.map_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity as? AppCompatActivity
        return if (activity != null) {
            if (item.itemId == R.id.action_map) {
                // Relaunches the activity with its own intent, changed in place, so the cached
                // placeDetailsList and location extras travel along with show_map set to true.
                activity.startActivity(activity.intent.putExtra("show_map", true))
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        } else {
            false
        }
    }

    private fun loadPlaces(activity: Activity): Disposable {
        // The cast requires the host activity to implement HasLocationMixin, or it throws
        // ClassCastException. The two lambdas switch the refresh spinner on and off around the
        // search.
        return PlacesSearch.askLocationThenSearch(activity as HasLocationMixin)
                .compose(maybeWithCallbacks(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }
                ))
                .subscribe(
                        Consumer<Pair<PlacesResponse, DialogException?>> { (response, dialogException) ->
                            if (dialogException != null) {
                                // A non-null DialogException carries a message for the user, which
                                // replaces the list.
                                errorTextView.visibility = View.VISIBLE
                                listView.visibility = View.GONE
                                errorTextView.text = dialogException.message
                            } else {
                                // Null places are treated as an empty list, so an empty result
                                // still clears the error view and shows an empty list.
                                val places = response.places ?: listOf()
                                val cityCenter = response.cityCenter
                                // Without a city center the location is null, and the detail
                                // screen and the intent cache both receive null.
                                val location = if (cityCenter != null) {
                                    Location("Places Search").apply {
                                        latitude = cityCenter.latitude
                                        longitude = cityCenter.longitude
                                    }
                                } else {
                                    null
                                }
                                showPlaces(activity, places.filterIsInstance<PlaceDetailsResponse>().toCollection(ArrayList()), location)
                                // Caching on the activity intent lets a later onStart, for example
                                // after returning from the detail screen, redraw the list without
                                // searching again.
                                activity.intent.putParcelableArrayListExtra("placeDetailsList", places.toCollection(ArrayList()))
                                activity.intent.putExtra("location", location)
                            }
                        },
                        PlacesErrorHandler(activity)
                )
    }

    private fun showPlaces(activity: Activity, places: ArrayList<PlaceDetailsResponse>, location: Location?) {
        errorTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE

        // Logs a view_item_list event every time the list is shown, including when it is drawn
        // from the cache.
        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()

        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,  "Places Category/Search List")
        firebaseAnalytics.logEvent("view_item_list", bundle)

        // Only entries whose isOtherVendor equals false are shown, so a null flag is excluded too.
        // For [A(false), B(true), C(null)] the adapter holds only A.
        val placeAdapter = PlaceAdapter(activity, R.layout.placedetail_list_item, places.asSequence().filter { it.isOtherVendor == false }.toCollection(ArrayList()))
        placeAdapter.setOnItemClickListener { _, position ->
            val placeDetailsResponse = places.filter { it.isOtherVendor == false }.getOrNull(position)
            if (placeDetailsResponse != null && placeDetailsResponse.isOtherVendor == false) {
                val extras = arrayOf<Pair<String, Any?>>()
                val intent = Intent(activity, PlacesDetailScreen::class.java)
                if (extras.isNotEmpty()) {
                    putExtras(intent, *extras)
                }
                // Opens the detail screen with the place's three ids, screenMode 0 and the search
                // location, which may be null.
                startActivity(intent
                        .putExtra("placeId", placeDetailsResponse.placeId)
                        .putExtra("googlePlaceId", placeDetailsResponse.googlePlaceId)
                        .putExtra("GooglePlaceReferenceId", placeDetailsResponse.googlePlaceReferenceId)
                        .putExtra("screenMode", 0)
                        .putExtra("location", location)
                )
            }
        }
        listView.adapter = placeAdapter
    }

    /**
     * Used as the RxJava error callback. accept casts its value to Throwable, so it must only be
     * given throwables.
     */
    class PlacesErrorHandler<T>(private val activity: Activity) : Consumer<T> {
        override fun accept(t: T) {
            showError(t as Throwable)
        }

        fun showError(e: Throwable) {
            val error = Option.some(e)
            // The throwable is handed to the error handler built from the activity, which decides
            // how the error is shown.
            val errorHandler = activity.buildErrorHandler()
            val throwable = error.getOrNull()
            if (throwable == null || errorHandler(throwable) == null) {
                Option.none<Any>()
            }
        }
    }
}
