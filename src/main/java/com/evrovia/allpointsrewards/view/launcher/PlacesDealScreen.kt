/*
 * Shows the deals for one place. When the screen starts, a chain picks a location, posts the place
 * id and coordinates to the deals service, and fills the recycler view with one row per deal. When
 * the screen stops, that chain is disposed, so a request in flight is dropped and a fresh one runs
 * on the next start. The toolbar, location and connectivity helper objects are created in onCreate
 * and exposed through the interface properties. Permission and settings results are passed on to
 * the location helpers, a progress bar replaces the list while loading, and errors go to a handler
 * built to finish the screen.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByPlaceIdBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class PlacesDealScreen : AppCompatActivity(), ToolbarHost, ActivityDisposablesProvider,
    HasConnectivity {


    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost
    /**
     * Assigned in onStart and disposed in onStop, which relies on the lifecycle calling onStart
     * first.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    /**
     * Created in onCreate from the app-wide Retrofit instance, so it exists before onStart calls
     * loadDeals.
     */
    private lateinit var dealsService: DealsService

    /**
     * A missing extra becomes an empty string, and that empty string is sent as the place id.
     */
    private fun readPlaceId(): String = intent.stringExtra("placeId").orEmpty()
    private fun readLocationExtra(): Location? = intent.getParcelableExtra("location")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deals_screen)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar {
            title = getString(R.string.deals)
        }
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        dealsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(DealsService::class.java)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            addItemDecoration(DividerItemDecoration(this@PlacesDealScreen, DividerItemDecoration.VERTICAL))
        }

        progressBar = findViewById(R.id.progress_bar)

        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.VIEW_ITEM_LIST,
            Bundle().apply {
                // If headerValue is absent, string concatenation yields "null Place's Deals".
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, intent.getStringExtra("headerValue") + " Place's Deals")
            }
        )
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = loadDeals()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleSettingsResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    private fun loadDeals(): Disposable {
        // Prefer the location passed in the intent, otherwise request the current one
        val locationMaybe =
            readLocationExtra()?.let { Maybe.just(Option.of(it)) } ?: requestLocationOption()

        return locationMaybe
            .flatMap { optionLocation ->
                val location = optionLocation.getOrNull()

                dealsService.getDealsByPlaceId(
                    GetDealsByPlaceIdBody(
                        PlaceId = readPlaceId(),
                        Latitude = location?.latitude.toString(),
                        Longitude = location?.longitude.toString()
                    )
                )
                    .compose(applyConnectivityRetry())
                    .flatMap { it.oniErrorSingle }
                    .toMaybe()
            }
            .compose(maybeWithCallbacks({
                recyclerView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }, {
                recyclerView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }))
            .subscribe({
                recyclerView.adapter = RowAdapter(
                    rows = (it.deals?.toList() ?: listOf()).map {
                        DealListAdapter(this@PlacesDealScreen, it)
                    }
                )
            }, { error ->
                val errorOption = Option.of(error)
                // The lambda given to buildErrorHandler calls finish(), so this screen closes
                // whenever the handler invokes it.
                val handleError = buildErrorHandler {
                    finish()
                }
                errorOption.getOrNull()?.let(handleError) ?: Option.none()
            })
    }
}
