/*
 * Shows the signed-in user's favorite deals in a swipe-to-refresh list, loading them again each
 * time the fragment starts. Every load first asks the host activity for an optional location, then
 * requests the favorites with that location, and the result replaces the list's adapter. The
 * subscription is created in onStart, replaced on each pull-to-refresh and disposed in onStop. The
 * refresh spinner stays on while a load runs. Dialog-type failures replace the list with a
 * message, and other failures go to the activity's error handler.
 */
package com.evrovia.allpointsrewards.view.deals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealListAdapter
import com.evrovia.giant.R
import io.reactivex.disposables.Disposable

class FavoriteDealsFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    private lateinit var dealsService: DealFavoritesService
    /**
     * The load currently running. It is reassigned on every start and refresh, so only the newest
     * load can update the views.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)

        // A new service is created from the application's shared Retrofit instance each time the
        // view is built.
        dealsService =
            AllPointRewardsApplication.instance.oniNetwork.retrofit.create(
                DealFavoritesService::class.java
            )

        swipeRefreshLayout.setOnRefreshListener {
            // The old load is disposed before the new one starts, so two responses cannot race to
            // replace the adapter or toggle the spinner.
            onStartDisposable.dispose()
            onStartDisposable = createFavoritesSubscription()
        }
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar))
        }
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = createFavoritesSubscription()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    private fun createFavoritesSubscription(): Disposable {
        val activity = requireActivity()
        // The login id must be in the arguments under "LOGIN_ID", as
        // FavoriteDealsRequests.newInstance puts it there; without it this line throws.
        val loginId = this.arguments?.getString("LOGIN_ID")!!

        // The host activity must implement HasLocationMixin, or this cast throws. A missing
        // location is passed on as null rather than stopping the request.
        return (requireActivity() as HasLocationMixin).requestLocationOption()
            .flatMap { location ->
                requestFavoriteDeals(
                    this,
                    dealsService,
                    loginId,
                    location.getOrNull()
                )
                    .toMaybe()
            }
            .compose(maybeWithCallbacks(
                { swipeRefreshLayout.isRefreshing = true }
            ) {
                // The first callback turns the spinner on and this second one turns it off.
                swipeRefreshLayout.isRefreshing = false
            })
            .subscribe(
                { response ->
                    // Preserve list scrolling on update
                    val layoutManager = recyclerView.layoutManager
                    val state = layoutManager?.onSaveInstanceState()

                    // A null deal array becomes an empty list, so the list is cleared instead of
                    // failing. Each deal becomes one row built for the current activity.
                    recyclerView.adapter = RowAdapter((response.deals?.toList() ?: listOf()).map { deal ->
                        DealListAdapter(activity, deal)
                    })

                    // Restore updated list's scroll position
                    layoutManager?.onRestoreInstanceState(state)

                    // A success after an earlier dialog error hides the message and shows the list
                    // again.
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                },
                { throwable ->
                    // Dialog errors are shown in place of the list, any other error goes to the activity's handler
                    val unhandled: Option<Throwable> = Option.of(throwable).getOrNull()?.let {
                        if (it is DialogException) {
                            errorTextView.text = it.message
                            errorTextView.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                            Option.none()
                        } else {
                            Option.of(it)
                        }
                    } ?: Option.none()
                    val handleError = activity.buildErrorHandler()
                    // Only errors that are not DialogException reach the activity's handler, so
                    // dialog errors are not reported twice.
                    unhandled.getOrNull()?.let { handleError(it) } ?: Option.none()
                }
            )

    }
}
