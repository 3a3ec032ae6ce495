/*
 * Shows a pull-to-refresh list of rewards for one place, fetched from RewardsService with the
 * place id from the launching intent and an optional location. onCreate builds the toolbar,
 * mixins, service and list, wires the refresh gesture and logs an analytics event. onStart
 * subscribes to the load, onStop disposes it, and a refresh swipe disposes and resubscribes. The
 * location comes from the "location" extra when present, otherwise from requestLocationOption,
 * whose settings and permission results are forwarded from onActivityResult and
 * onRequestPermissionsResult.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.GetRewardListByPlaceIdBody
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class MyRewardsScreen : AppCompatActivity(), ActivityDisposablesProvider, HasConnectivity, NavigationHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    /**
     * The current load subscription; it is first assigned in onStart, so the refresh listener and
     * onStop depend on onStart having run.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var rewardsService: RewardsService
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Read from the intent on every access; null when the launcher passed no location, which makes
     * subscribeRewards ask for one.
     */
    private val locationExtra: Location?
        get() = intent.getParcelableExtra<Location>("location")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myrewards_rewardslist_screen)

        toolbarMixin = ToolbarMixin(this)
        setupToolbar {
            setTitle(getString(R.string.rewards))
        }
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        // The service is created from the application's shared Retrofit instance on each onCreate.
        rewardsService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(RewardsService::class.java)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            addItemDecoration(DividerItemDecoration(this@MyRewardsScreen, DividerItemDecoration.VERTICAL))
        }

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setOnRefreshListener {
                // Disposing before resubscribing keeps a single request in flight, so an older
                // response cannot overwrite the list or stop the spinner early.
                onStartDisposable.dispose()
                onStartDisposable = subscribeRewards()
            }
            setColorSchemeColors(ContextCompat.getColor(this@MyRewardsScreen, R.color.toolbar))
        }

        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics

        //firebase trigger
        var bundle = Bundle()
        // If "headerValue" is missing, Kotlin string concatenation yields "null Place's Rewards".
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, intent.getStringExtra("headerValue") + " Place's Rewards")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)

    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = subscribeRewards()
    }

    override fun onStop() {
        super.onStop()
        // Stops any pending request so the adapter is not touched after stop; the next onStart
        // starts a fresh load.
        onStartDisposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so a location-settings prompt started by requestLocationOption can complete.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so a location permission request started by requestLocationOption can
        // complete.
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    private fun subscribeRewards(): Disposable {
        // A passed location becomes a one-item Maybe; otherwise the Maybe from
        // requestLocationOption is used, and if that completes empty no request is made.
        val locationOptions = locationExtra?.let { Maybe.just(Option.of(it)) } ?: requestLocationOption()
        // Latitude and longitude are sent as strings, or null when the option is empty. The call
        // is retried on connectivity loss, its body is turned into success or error by
        // oniErrorSingle, and the spinner shows from subscription until the chain finishes.
        return locationOptions
            .flatMap { optionLocation ->
                rewardsService.getRewardListByPlaceId(GetRewardListByPlaceIdBody(intent.stringExtra("placeId"), optionLocation.getOrNull()?.latitude?.toString(), optionLocation.getOrNull()?.longitude?.toString())).compose(applyConnectivityRetry(this))
                .flatMap { it.oniErrorSingle }.toMaybe()
            }
            .compose(maybeWithCallbacks(
                onSubscribed = { swipeRefreshLayout.isRefreshing = true },
                onFinish = { swipeRefreshLayout.isRefreshing = false }))
            .subscribe(
                { rewardTypesResponse ->
                    run {
                        // Each successful load replaces the whole adapter, built from the response
                        // and the "AppRetailerId" extra.
                        recyclerView.adapter = buildRewardItems(this, rewardTypesResponse, intent.stringExtra("AppRetailerId"))
                    }
                },
                { error ->
                    // the error handler closes the screen once the error has been shown
                    val errorOption = Option.of(error)
                    // buildErrorHandler receives finish() as the action to run after the error is
                    // shown.
                    val errorHandler = buildErrorHandler {
                        finish()
                    }
                    // Option.none() is only the fallback when getOrNull yields null for the
                    // wrapped error.
                    errorOption.getOrNull()?.let(errorHandler) ?: Option.none()
                }
            )
    }
}
