/*
 * Shows featured deals in a pull-to-refresh list, loading them each time the fragment starts and
 * each time the user swipes down. loadDeals asks the host activity for a location, fetches deals
 * for it through FeaturedDealsFetcher, and turns the refresh spinner on and off around the
 * request. The current request is kept in onStartDisposable. onStop disposes it, and a refresh
 * replaces it. A successful result rebuilds the list adapter. A failure either shows an inline
 * message or goes to the activity's error handler.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FeaturedDealsResponse
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.flatMap
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealListAdapter
import com.evrovia.giant.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class DealListFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    private lateinit var dealFavoritesService: DealFavoritesService
    /**
     * Holds the request started by the last onStart or refresh. The refresh listener and onStop
     * both read it, so they rely on onStart having assigned it first.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)

        dealFavoritesService = AllPointRewardsApplication.instance.oniNetwork.retrofit.create(DealFavoritesService::class.java)

        swipeRefreshLayout.setOnRefreshListener {
            // The running request is disposed before a new one starts, so an older load cannot
            // later overwrite the list or the spinner state.
            onStartDisposable.dispose()
            onStartDisposable = loadDeals()
        }
        context?.let { swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar)) }

        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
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
        val activity = requireActivity()
        // The host activity must implement HasLocationMixin. Any other activity makes this cast
        // throw ClassCastException.
        val hasLocationMixin = activity as HasLocationMixin

        // If the location request completes without a value, no fetch runs and neither consumer is
        // called. The start and stop callbacks are attached through maybeWithCallbacks.
        return hasLocationMixin.requestLocation()
            .flatMap { FeaturedDealsFetcher.fetchFeaturedDeals(this, dealFavoritesService, LoggedInUserKey.load(), it).toMaybe() }
            .compose(maybeWithCallbacks(RefreshStartAction(), RefreshStopAction()))
            .subscribe(DealsLoadedConsumer(activity), ErrorConsumer(activity))
    }

    private inner class RefreshStartAction : Function0<Unit> {

        override fun invoke() {
            swipeRefreshLayout.isRefreshing = true
        }
    }

    private inner class RefreshStopAction : Function0<Unit> {

        override fun invoke() {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private inner class DealsLoadedConsumer(private val activity: FragmentActivity) : Consumer<FeaturedDealsResponse> {

        override fun accept(featuredDealsResponse: FeaturedDealsResponse) {
            val layoutManager = recyclerView.layoutManager
            // The scroll state is saved before the adapter is replaced and restored right after,
            // so a refresh keeps the user's place instead of jumping back to the top.
            val restoredLayytoutManagerOption = layoutManager?.onSaveInstanceState()
            // Null entries are dropped and a null deal list becomes empty. For example, deals [a,
            // null, b] give two rows, and a null list shows no rows.
            recyclerView.adapter = RowAdapter((featuredDealsResponse.deals?.filterNotNull() ?: emptyList()).map { DealListAdapter(activity, it) })
            layoutManager?.onRestoreInstanceState(restoredLayytoutManagerOption)
            // Hides any message left by an earlier ErrorConsumer call.
            errorTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

    }

    private inner class ErrorConsumer(private val activity: FragmentActivity) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            // A DialogException's message is shown in place of the list, and the chain ends with
            // none. Any other throwable is passed on to the activity's error handler.
            Option.of(throwable).flatMap delta@ {
                if (it is DialogException) {
                    errorTextView.text = it.message
                    errorTextView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    return@delta Option.none()
                }

                return@delta Option.of(it)
            }.flatMap(activity.buildErrorHandler())
        }
    }
}
