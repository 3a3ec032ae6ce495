/*
 * Shows the user's favorite places as a list, fetched from the places search endpoint each time
 * the fragment resumes or the user pulls to refresh. `loadPlaces` disposes any earlier request and
 * subscribes to `buildPlacesRequest`, which posts a JSON body, parses the reply with Gson and
 * turns an error carried in the response into a failing Single. While the request runs, the swipe
 * spinner is shown. On success the places are filtered into a `PlaceAdapter`, and the map menu
 * action is swapped for one that carries the loaded list. The `subscription` field is the only
 * state shared between these callbacks, and it is disposed on pause.
 */
package com.evrovia.allpointsrewards.view.deals

import android.content.Intent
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.launcher.AdapterHost
import com.evrovia.allpointsrewards.view.launcher.MapMenuHolder
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.launcher.handleMapMenuItem
import com.evrovia.allpointsrewards.view.launcher.inflateMapMenu
import com.evrovia.allpointsrewards.view.places.PlaceAdapter
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Acts as an `AdapterHost` so the launcher's map menu helpers can reach the `MapMenuHolder` below.
 */
class FavoritePlacesFragment : Fragment(), AdapterHost {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var errorTextView: TextView
    /**
     * Holds the request currently in flight; at most one is kept, because each new load disposes
     * the previous one first.
     */
    private var subscription: Disposable? = null
    /**
     * This is the default map action used before any load succeeds; it opens the places screen
     * without a place list. A successful load replaces it.
     */
    override val adapter: MapMenuHolder = MapMenuHolder{
        val placesIntent = PlacesScreen.intentBuilder.createIntent(
            requireActivity(),
            searchKeyWord = "MyFavoritePlaces",
            show_gps_location = true,
            show_map = true
        )
        startActivity(placesIntent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `attachToRoot` is false because the fragment manager adds the returned view to the
        // container itself.
        val layout = inflater.inflate(R.layout.places_screen_withoutmap, container, false) as ViewGroup
        listView = layout.findViewById(R.id.list_view)
        listView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.toolbar))
        swipeRefreshLayout.setOnRefreshListener {
            loadPlaces()
        }

        errorTextView = layout.findViewById(R.id.error_text_view)
        // This is needed so that `onCreateOptionsMenu` is called and the map menu is added.
        setHasOptionsMenu(true)
        return layout
    }

    override fun onResume() {
        super.onResume()
        // Because `onCreateView` runs before `onResume`, the lateinit views are set by the time
        // `loadPlaces` touches them.
        loadPlaces()
    }

    override fun onPause() {
        super.onPause()
        // Disposing stops an unfinished request from delivering results to the views after the
        // fragment is paused.
        if (subscription != null) {
            subscription!!.dispose()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflateMapMenu(requireActivity(), menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is reported as consumed in every case, whether or not either handler acted on
        // it.
        if (!handleMapMenuItem(item)) {
            super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun loadPlaces() {
        // Disposing here prevents a refresh started during a load from leaving two requests that
        // both write to the list.
        if (subscription != null) {
            subscription!!.dispose()
        }

        subscription = buildPlacesRequest()
                .compose(
                        singleWithCallbacks(
                                onSubscribed = { swipeRefreshLayout.isRefreshing = true },
                                onFinish = { swipeRefreshLayout.isRefreshing = false }
                        )
                )
                .subscribe(
                    { response ->
                        val places = response.places
                        errorTextView.visibility = View.GONE
                        listView.visibility = View.VISIBLE
                        // A null `places` gives an empty list. `filterNotNull` drops null entries,
                        // and the filter keeps only places whose `isOtherVendor` is exactly false.
                        // For example, [A(false), null, B(true), C(null)] becomes [A].
                        val favoritePlaces = places?.filterNotNull()
                            ?.filter { it?.isOtherVendor == false } ?: emptyList()
                        val placeAdapter = PlaceAdapter(requireActivity(), R.layout.placedetail_list_item, favoritePlaces)
                        placeAdapter.setOnItemClickListener { _, position ->
                            // Positions refer to the filtered list shown by the adapter
                            val selectedPlace = favoritePlaces.getOrNull(position)
                            if (selectedPlace != null && selectedPlace.isOtherVendor == false) {
                                // This opens the detail screen with the three place identifiers
                                // and `screenMode` set to 0.
                                requireActivity().startActivity(
                                    Intent(requireActivity(), PlacesDetailScreen::class.java).putExtra(
                                        "placeId",
                                        selectedPlace.placeId
                                    ).putExtra(
                                        "googlePlaceId",
                                        selectedPlace.googlePlaceId
                                    ).putExtra(
                                        "GooglePlaceReferenceId",
                                        selectedPlace.googlePlaceReferenceId
                                    ).putExtra("screenMode", 0)
                                )
                            }
                        }
                        listView.adapter = placeAdapter
                        // This replaces the default map action. It passes the full response list,
                        // including other-vendor entries, narrowed by `filterIsInstance` to
                        // `PlaceDetailsResponse` items, which also drops nulls.
                        adapter.onMapMenuClick = {
                            val placesIntent = PlacesScreen.intentBuilder.createIntent(
                                requireActivity(),
                                placeDetailsList = places?.filterIsInstance<PlaceDetailsResponse>(),
                                searchKeyWord = "MyFavoritePlaces",
                                show_gps_location = true,
                                show_map = true
                            )
                            requireActivity().startActivity(placesIntent)
                        }

                    },
                    { throwable ->
                        // A DialogException is shown in place of the list; anything else goes to the generic handler
                        val remainingError = Option.of(throwable).getOrNull()?.let { error ->
                            if (error is DialogException) {
                                // The message is shown in place of the list, and returning an
                                // empty Option marks the error as already handled.
                                errorTextView.visibility = View.VISIBLE
                                listView.visibility = View.GONE
                                errorTextView.text = error.message
                                Option.empty<Throwable>()
                            } else {
                                Option.of(error)
                            }
                        } ?: Option.empty<Throwable>()
                        // The activity's handler is built on each failure and receives only errors
                        // that are not a `DialogException`. The value the expression produces is
                        // discarded.
                        val errorHandler = requireActivity().buildErrorHandler()
                        remainingError.getOrNull()?.let(errorHandler) ?: Option.empty<Throwable>()
                    }
                )
    }

    /**
     * Builds a single that returns the favorite places.
     */
     private fun buildPlacesRequest(): Single<PlacesResponse> =
        postTextSingle(
            Uri.parse(AppConfig.PlacesEndpoints.searchPlacesUrl),
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                PlacesRequest(
                    isMyFavPlaces = "MyFavoritePlaces"
                ).toJson()
            )
        )
            /** Map text into PlacesResponse */
            .map(ResponseParser::parseResponse)

            /** Map OniErrorInterface into single if any */
            .flatMap(ErrorSingleMapper::toErrorSingle)

    /**
     * Parse JSON to Domain Objects
     */
    private object ResponseParser {

        // Malformed JSON makes Gson throw inside `map`, so the Single fails and the subscriber's
        // error callback receives the exception.
        fun parseResponse(text: String): PlacesResponse =
            gsonInstance.fromJson(text, PlacesResponse::class.java)
    }

    /**
     * Map OniErrorInterface into single if any
     */
    private object ErrorSingleMapper {

        /**
         * `flatMap` substitutes the Single returned by `oniErrorSingle`, so its outcome becomes
         * the outcome of the whole request.
         */
        fun toErrorSingle(t: PlacesResponse): Single<PlacesResponse> =
            t.oniErrorSingle
    }
}
