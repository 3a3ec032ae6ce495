/*
 * Shows a swipe-to-refresh list of rewards fetched for the device's current location. Each fetch
 * runs as one Rx chain: the host activity supplies a location, a JSON request is posted, and the
 * reply is parsed and checked. The result then goes to one of two nested consumers, which either
 * fill the RecyclerView or show an error. The subscription is held in onStartDisposable: it is
 * created in onStart, replaced on pull-to-refresh and disposed in onStop, so at most one fetch is
 * live while the fragment is started. The retailer id read from the arguments feeds both the
 * request and the adapter.
 */
package com.evrovia.allpointsrewards.view.deals

import android.app.Activity
import android.location.Location
import android.net.Uri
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
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.buildRewardItems
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.MediaType
import okhttp3.RequestBody

class RewardListFragment : Fragment() {

  private lateinit var swipeRefreshLayout: SwipeRefreshLayout
  private lateinit var recyclerView: RecyclerView
  private lateinit var errorTextView: TextView
  private lateinit var onStartDisposable: Disposable

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.allreward_fragment, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
    recyclerView = view.findViewById(R.id.recycler_view)
    errorTextView = view.findViewById(R.id.error_text_view)

    // Disposing first cancels any fetch still in flight, so two responses cannot race to update
    // the list.
    swipeRefreshLayout.setOnRefreshListener {
      onStartDisposable.dispose()
      onStartDisposable = createRewardSubscription()
    }

    context?.let { context ->
      swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.toolbar))
    }
    recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
  }

  override fun onStart() {
    super.onStart()
    onStartDisposable = createRewardSubscription()
  }

  override fun onStop() {
    super.onStop()
    onStartDisposable.dispose()
  }

  private fun createRewardSubscription(): Disposable {
    // requireActivity throws if the fragment is detached; the same activity is handed to both
    // consumers, for building the adapter and the error handler.
    val activity = requireActivity()
    // The spinner turns on at subscription and off when the Maybe finishes, whatever the outcome.
    return getLocatedRewardList(activity)
      .compose(maybeWithCallbacks(onSubscribed = { swipeRefreshLayout.setRefreshing(true) }, onFinish = { swipeRefreshLayout.setRefreshing(false) }))
      .subscribe(RewardListSuccessConsumer(activity, this), RewardListErrorConsumer(activity, this))
  }

  /**
   * The host activity must implement HasLocationMixin or the cast throws; when requestLocation
   * completes without a location, flatMap never runs and no request is posted.
   */
  private fun getLocatedRewardList(activity: Activity?): Maybe<RewardListResponse> =
    (activity as HasLocationMixin).requestLocation()
      .flatMap { postRewardListRequest(it).toMaybe() }

  private fun postRewardListRequest(location: Location): Single<RewardListResponse> {
    // baseUrl is joined with no separator, so it must end with a slash.
    val url = Uri.parse("${AppConfig.baseUrl}RewardsService.svc/GetTypeWiseRewardList")
    val mediaType = MediaType.parse("application/json; charset=utf-8")

    // Coordinates go out as Double.toString text, e.g. 43.65 becomes "43.65".
    val latitude: String = location.latitude.toString()
    val longitude: String = location.longitude.toString()
    val mAppId = AllPointRewardsApplication.instance.retailerValue
    // The same argument key is read again by the success consumer when it builds the adapter.
    val mAppRetailerId = arguments?.getString("AppRetailerId")?.nullIfBlank()
    val body = RequestBody.create(mediaType, RewardRequest(rewardType = "4", appId = mAppId, retailerValue = mAppRetailerId, latitude = latitude, longitude = longitude).toJson())
    return postTextSingle(url, body)
      .map(RewardListParser)
      .flatMap(OniErrorMapper)
  }

  private object RewardListParser : Function<String, RewardListResponse> {
    /**
     * A malformed body makes Gson throw, and map turns that into an error for
     * RewardListErrorConsumer.
     */
    override fun apply(it: String): RewardListResponse = gsonInstance.fromJson(it, RewardListResponse::class.java)
  }

  private object OniErrorMapper : Function<RewardListResponse, Single<RewardListResponse>> {
    /**
     * The parsed response decides, through oniErrorSingle, whether the chain emits it or fails.
     */
    override fun apply(it: RewardListResponse): Single<RewardListResponse> = it.oniErrorSingle
  }

  private class RewardListSuccessConsumer(
    private val activity: FragmentActivity,
    private val fragment: RewardListFragment
  ) : Consumer<RewardListResponse> {
    override fun accept(t: RewardListResponse) = showRewards(t)

    private fun showRewards(response: RewardListResponse) {
      // Hides any earlier error view before swapping in a fresh adapter.
      fragment.errorTextView.setVisibility(View.GONE)
      fragment.recyclerView.setVisibility(View.VISIBLE)
      fragment.recyclerView.setAdapter(buildRewardItems(activity, response, fragment.arguments?.getString("AppRetailerId")))
    }
  }

  private class RewardListErrorConsumer(
    private val activity: FragmentActivity,
    private val fragment: RewardListFragment
  ) : Consumer<Throwable> {
    override fun accept(t: Throwable) = showError(t)

    private fun showError(exception: Throwable) {
      // Dialog errors are shown in the fragment itself and are not passed on to the error handler
      val maybeError = Option(exception).getOrNull()
        ?.let {
          // A DialogException replaces the list with its message and maps to none; anything else
          // stays wrapped.
          when (it) {
            is DialogException -> {
              fragment.errorTextView.setVisibility(View.VISIBLE)
              fragment.recyclerView.setVisibility(View.GONE)
              fragment.errorTextView.setText(it.message)
              Option.none
            }
            else -> Option(it)
          }
        } ?: Option.none
      // The handler is built for each error and is only called when an Option with a value
      // remains.
      val errorHandler = buildErrorHandler(activity)
      maybeError.getOrNull()?.let(errorHandler)
    }
  }
}
