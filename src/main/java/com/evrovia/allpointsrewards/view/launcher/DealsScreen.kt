/*
 * Shows a list of deals for the user's current location. Each time the activity starts, and on
 * each pull-to-refresh, it asks for a location, fetches the deals for it and puts them into the
 * recycler view, while the swipe refresh indicator spins. Only one load subscription is held at a
 * time: a new load disposes the previous one, and onStop disposes it too. The options menu and
 * back press go to the Mobile ID helpers first, and activity and permission results are forwarded
 * to the location helpers.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.evrovia.allpointsrewards.core.feedback.FeedbackPrompt
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.CardDataProvider
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.MobileIdMenuController
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.handleBackPress
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onCreateOptionsMenu as onCreateMobileIdOptionsMenu
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.onOptionsItemSelected as onMobileIdOptionsItemSelected
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.deals_screen_activity.*
import retrofit2.Retrofit

class DealsScreen : AppCompatActivity(),
    ToolbarMenuProvider,
    CardDataProvider,
    ActivityDisposablesProvider,
    HasConnectivity {

    /**
     * These override the interface properties and are lateinit, so reading any of them before
     * onCreate assigns it throws UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var mobileIdToolbarMixin: MobileIdMenuController
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    private lateinit var retrofit: Retrofit
    private lateinit var dealsService: DealsService
    /**
     * The current load chain, or null after onStop, so a stopped activity holds no running
     * request.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.deals_screen_activity)

        toolbarMixin = ToolbarHolder(this)
        setupToolbar {
            title = this@DealsScreen.getString(com.evrovia.giant.R.string.deals)
        }
        mobileIdToolbarMixin = MobileIdMenuController(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)

        // The Retrofit instance comes from the application object, and the service is created once
        // per activity instance.
        retrofit = AllPointRewardsApplication.instance.oniNetwork.retrofit
        dealsService = retrofit.create(DealsService::class.java)

        // Pull-to-refresh restarts the whole chain, including the location request, not just the
        // network fetch.
        swipe_refresh_layout.setOnRefreshListener { loadDeals() }
        swipe_refresh_layout.setColorSchemeColors(ContextCompat.getColor(this, R.color.toolbar))
        recycler_view.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        // Loading here instead of in onCreate means the deals reload whenever the activity comes
        // back to the foreground, since onStop drops the subscription.
        loadDeals()
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener()
        FeedbackPrompt.showPromptIfNeeded(this)
    }

    override fun onPause() {
        super.onPause()
        unregisterPreferenceListener()
    }

    override fun onStop() {
        // Disposing first stops a late result from changing views after the activity has stopped.
        // Setting the field to null marks that no load is running.
        disposable?.dispose()
        disposable = null
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        onCreateMobileIdOptionsMenu(menu)
        // Returning true lets the menu be shown.
        return true
    }

    /**
     * The Mobile ID handler gets the first chance, and super sees the item only when that handler
     * returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        onMobileIdOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // The Mobile ID dialog and the fragment back stack get the back press first.
        if (!handleBackPress(this) && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded without filtering.
        handleSettingsResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * The previous chain is disposed first, so overlapping refreshes can't both write to the list.
     * requestLocation yields a Maybe: if it completes without a location, nothing is fetched and
     * neither subscribe callback runs. A response whose deals list is null becomes an error with
     * an empty message, so it goes to the error callback instead of showing an empty list.
     */
    private fun loadDeals() {
        disposable?.dispose()
        disposable = requestLocation()
            .flatMapSingleElement { location ->
                fetchDealsByCategory(this@DealsScreen, dealsService, location)
            }
            .flatMapSingleElement { dealsByCategory ->
                dealsByCategory.deals?.let { Single.just(it) }
                    ?: Single.error<List<DealDetailsResponse>>(Exception(""))
            }
            .compose(
                maybeWithCallbacks(
                    { swipe_refresh_layout.isRefreshing = true },
                    { swipe_refresh_layout.isRefreshing = false }
                )
            )
            .subscribe (
                //Invoked when the upstream succeeds.
                { dealDetailsResponseList ->
                    //Saving recycler view state.
                    val layoutManager = recycler_view.layoutManager as LinearLayoutManager
                    // The scroll position is saved before the adapter is replaced and restored
                    // afterwards, so a refresh keeps the user's place instead of jumping to the
                    // top.
                    val recyclerViewState = layoutManager.onSaveInstanceState()

                    // Each refresh builds a new RowAdapter, with one DealListAdapter row per deal,
                    // instead of updating the old adapter.
                    recycler_view.adapter = RowAdapter(
                        dealDetailsResponseList.toList().map { m -> DealListAdapter(this@DealsScreen, m) }
                    )

                    //Restoring recycler view state.
                    layoutManager.onRestoreInstanceState(recyclerViewState)
                },
                //Invoked when the upstream errors.
                {
                    // The error is passed to a handler built for this activity; the value of the
                    // last expression is not used.
                    val error = Option.just(it)
                    val errorHandler = buildErrorHandler(this)
                    error.getOrNull()?.let(errorHandler) ?: Option.empty()
                }
            )
    }
}
