/*
 * Shows a pull-to-refresh list of deals near the device's location. Views and the deals service
 * are set up once the view exists. On each onStart and each swipe-to-refresh, a chain requests a
 * location, fetches deals for it and drives the refresh spinner, then either binds the rows or
 * shows the error. The live subscription is kept in onStartDisposable, which a refresh disposes
 * before replacing and onStop disposes, so no load keeps delivering after the fragment stops.
 */
package com.evrovia.allpointsrewards.view.deals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealListAdapter

import com.evrovia.giant.R

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class DealsFragment() : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    private lateinit var dealsService: DealsService

    /**
     * Holds the subscription of the load now running. As a lateinit it must be assigned in onStart
     * before a refresh or onStop reads it.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.list_fragment,
            container,
            false
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)

        // Builds the service from the app-wide Retrofit instance each time the view is created.
        dealsService =
            AllPointRewardsApplication.instance.oniNetwork.retrofit.create(DealsService::class.java)

        // Cancels the running load before starting a new one, so two loads cannot both bind the
        // list or toggle the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            onStartDisposable.dispose()
            onStartDisposable = loadDeals()
        }

        context?.let {
            swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(
                    it,
                    R.color.toolbar
                )
            )
        }

        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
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

    private fun loadDeals(): Disposable {
        // The host activity must implement HasLocationMixin, or the cast throws; requireActivity
        // also throws if the fragment is not attached.
        return with(requireActivity()) {
            (this as HasLocationMixin).requestLocation()
                .flatMap {
                    // The category id is fixed at "4" and the location from the previous step
                    // supplies the coordinates. The Single is turned into a Maybe so it fits the
                    // chain.
                    this@DealsFragment.fetchDealsByCategory(dealsService, it, "4").toMaybe()
                }
                .flatMap { dealsByCategory ->
                    dealsByCategory.deals?.let {
                        deals ->
                        Maybe.just(deals)
                    } ?: Maybe.error<List<DealDetailsResponse>>(Exception(""))
                }
                .compose<List<DealDetailsResponse>>(
                    maybeWithCallbacks(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }
                    )
                )
                .subscribe(
                    { bindDeals(this, it) },
                    { showError(this, it) }
                )
        }
    }

    private fun bindDeals(activity: FragmentActivity, list: List<DealDetailsResponse>) {
        // Saves the scroll position before swapping in a new adapter and restores it afterwards,
        // so a refresh keeps the user's place. The layout manager must be a LinearLayoutManager
        // for this cast.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val state = layoutManager.onSaveInstanceState()
        // Null entries are dropped before each deal is wrapped as a row; three deals with one null
        // yield two rows.
        val list = list.filterNotNull().map { DealListAdapter(activity, it) }
        recyclerView.adapter = RowAdapter(rows = list)
        layoutManager.onRestoreInstanceState(state)

        errorTextView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun showError(activity: FragmentActivity, e: Throwable) {
        // Dialog exceptions are shown in the list's place; anything else goes to the error handler
        val uiException = Option.of(e).getOrNull()?.let {
            when (it) {
                is DialogException -> {
                    errorTextView.text = it.message
                    errorTextView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    Option.none
                }
                else -> Option.of(it)
            }
        } ?: Option.none

        val errorHandler = buildErrorHandler(activity)
        // Only errors that are not DialogException are non-null here, and they go to the handler
        // built for this activity.
        uiException.getOrNull()?.let { errorHandler(it) } ?: Option.none
    }
}
