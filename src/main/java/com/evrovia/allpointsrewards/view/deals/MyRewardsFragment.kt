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
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.rx.bindFirstTwo
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import io.reactivex.disposables.Disposable

/**
 * A simple fragment containing list of Reward items.
 */
class MyRewardsFragment : Fragment(){


    /**
     * The layout, recycler and error views are bound in onViewCreated, so they must not be read
     * before the view exists.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView

    private lateinit var rewardsService: RewardsService
    /**
     * This is assigned in onStart before any refresh can fire, and disposed in onStop and before
     * each refresh.
     */
    private lateinit var onStartDisposable: Disposable
    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     * @return The view for the fragment's UI.
     */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.myreward_fragment, container, false)

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     *
     * @param view The View returned by onCreateView.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)

        // A new service proxy is made from the app-wide Retrofit each time the view is created.
        rewardsService = AllPointRewardsApplication.instance
                .oniNetwork
                .retrofit
                .create(RewardsService::class.java)

        swipeRefreshLayout.setOnRefreshListener {
            // Cancel the in-flight load first, so two responses never race to replace the adapter.
            onStartDisposable.dispose()
            onStartDisposable = subscribeToRewards()
        }

        // Context is null once detached; the default spinner colour is kept then.
        context?.let { swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.toolbar)) }

        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    /**
     * Called when the Fragment is visible to the user.
     *
     */
    override fun onStart() {
        super.onStart()


        // Each start begins blank, with no error and an empty list, until the request answers.
        errorTextView.visibility = View.GONE
        recyclerView.adapter = RowAdapter(emptyList())
        onStartDisposable = subscribeToRewards()
    }

    /**
     * Called when the Fragment is no longer started.
     */
    override fun onStop() {
        super.onStop()

        // Disposing here stops callbacks from touching views after the fragment has stopped.
        onStartDisposable.dispose()
    }



    /**
     * Called when the view previously created by onCreateView has been detached from the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()


    }

    private fun subscribeToRewards(): Disposable {
        // This throws if the fragment is detached. The host activity must implement
        // HasLocationMixin, or the cast below fails.
        val context = requireActivity()

        // These keys must match the ones written in MyRewardsFactory.createFragment; a missing
        // value throws here.
        val loginId = arguments?.getString("LOGIN_ID")!!
        val programRetailerId = arguments?.getString("PROGRAM_RETAILER_ID")!!

        return (context as HasLocationMixin)
                .requestLocationOption()
                .flatMap { location ->
                    MyRewardsFactory.rewardsRequest(
                            this,
                            rewardsService,
                            loginId,
                            location.getOrNull(),
                            programRetailerId
                    ).toMaybe()
                }
                .compose(
                        maybeWithCallbacks(
                                { swipeRefreshLayout.isRefreshing = true },
                                { swipeRefreshLayout.isRefreshing = false }
                        )
                )
                .subscribe(
                        { response ->
                            val rewards = response.rewardItems?.toList().orEmpty()
                            // Replacing the adapter would reset scrolling, so the layout manager's
                            // state is saved now and restored after the swap.
                            val savedState = recyclerView.layoutManager?.onSaveInstanceState()

                            recyclerView.adapter = RowAdapter(
                                    rewards.map(::RewardItemAdapter.bindFirstTwo(context, programRetailerId))
                            )

                            recyclerView.layoutManager?.onRestoreInstanceState(savedState)
                            errorTextView.visibility = View.GONE
                        },
                        { error ->
                            val restException = Option.of(error).getOrNull()

                            // Dialog errors are shown inline; anything else goes to the error handler
                            val pendingError: Option<Throwable> = restException?.let {
                                // The list is cleared so stale rows never sit beside the message.
                                if (it is DialogException) {
                                    errorTextView.text = it.message
                                    errorTextView.visibility = View.VISIBLE
                                    recyclerView.adapter = RowAdapter(emptyList())
                                    Option.empty()
                                } else {
                                    Option.of(it)
                                }
                            } ?: Option.empty()

                            val otherRestException = pendingError.getOrNull()

                            // When the user cancels the handler's dialog, its message is shown
                            // inline, the same way as a DialogException.
                            val errorHandler = context.buildErrorHandler(dialog = { message, _ ->
                                errorTextView.text = message
                                errorTextView.visibility = View.VISIBLE
                                recyclerView.adapter = RowAdapter(emptyList())
                            })

                            otherRestException
                                    ?.let(errorHandler)
                                    ?: Option.empty()
                        }
                )
    }
}
