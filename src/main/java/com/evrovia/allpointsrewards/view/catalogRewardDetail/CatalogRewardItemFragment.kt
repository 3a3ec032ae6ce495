/*
 * Shows one catalog reward's image, texts, points progress and availability, and runs a claim flow
 * chosen by the item's fulfillment type when the enabled claim button is pressed. Values come from
 * the bundle built by newInstance and are read in onCreate, and views are filled in onViewCreated.
 * Each click builds an Rx chain of confirmation dialogs and network calls, and its Disposable goes
 * into onViewCreatedCompositeDisposable, which onDestroyView clears along with any pending image
 * load. A successful claim opens ClaimActivity, reloads the reward list or is handed to
 * ClaimResultConsumer, and errors go to the host activity's error handler.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.ClaimKeys
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.core.mixpanel.EventValues.catalogReward
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivityMixin
import com.evrovia.allpointsrewards.view.connectivity.fetchProfile
import com.evrovia.allpointsrewards.view.connectivity.confirmDialog
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit

class CatalogRewardItemFragment : Fragment() {

    internal lateinit var rewardId: String
    /**
     * Copied from the item's id in onCreate and sent with every claim and analytics event.
     */
    internal lateinit var catalogId: String
    private lateinit var media: AspectRatioImageView
    internal lateinit var catalogRewardItem: CatalogRewardItem
    /**
     * Decides in subscribeClaim between the in-store claim dialog and the notice that the user
     * must be at the store.
     */
    private var withinClaimRadius:Boolean = false
    /**
     * Its latitude, longitude and accuracy are sent as strings with every claim.
     */
    internal lateinit var location: Location

    companion object {
        /**
         * Stores all four values under string keys that onCreate reads back with !!, so the
         * fragment must be built through this method; an instance without these arguments throws
         * in onCreate.
         */
        fun newInstance(catalogRewardItem: CatalogRewardItem, rewardId: String, location: Location, withinClaimRadius:Boolean)=
                CatalogRewardItemFragment().apply {
                    arguments=Bundle().apply {
                        putParcelable("LOCATION", location)
                        putString("REWARD_ID", rewardId)
                        putParcelable("CATALOG_REWARD_ITEM", catalogRewardItem)
                        putBoolean("WITHIN_CLAIM_RADIUS", withinClaimRadius)
                    }
                }
    }

    /**
     * Created at the end of onViewCreated and cleared, not disposed, in onDestroyView, so a
     * recreated view starts with a usable container; leaving the view cancels every dialog and
     * request a click started.
     */
    internal lateinit var onViewCreatedCompositeDisposable: CompositeDisposable
    /**
     * Looked up again on every access instead of being cached in the fragment.
     */
    private val retrofit: Retrofit
        get() = AllPointRewardsApplication.instance.oniNetwork.retrofit
    /**
     * Each access calls Retrofit.create, which builds a new service proxy; the same holds for
     * claimsService.
     */
    private val addressService: AddressService
        get() = retrofit.create(AddressService::class.java)
    private val claimsService: ClaimsService
        get() = retrofit.create(ClaimsService::class.java)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every argument is required, and a missing one throws here through !!.
        location = arguments!!.getParcelable<Location>("LOCATION")!!
        rewardId = arguments!!.getString("REWARD_ID")!!
        catalogRewardItem = arguments!!.getParcelable<CatalogRewardItem>("CATALOG_REWARD_ITEM")!!
        withinClaimRadius = arguments!!.getBoolean("WITHIN_CLAIM_RADIUS")
        // The reward item must carry an id, because it becomes the catalog id for claims.
        catalogId = catalogRewardItem.id!!

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_reward_item, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        media = view.findViewById<AspectRatioImageView>(R.id.media)!!
        // Uses the first media entry of type "image"; its URL is forced to https, and a blank
        // result becomes null before Picasso loads it into media.
        catalogRewardItem.media?.firstOrNull { it?.type == "image" }?.url?.let {
            it.ensureHttps()?.let { secureImage ->
                val url = secureImage.nullIfBlank()
                Picasso.get().load(url).into(media)
            }
        }

        // The tag line is hidden when the availability message is null or empty, and shown
        // otherwise.
        view.findViewById<TextView>(R.id.tagger)!!.run {
            with(catalogRewardItem.availabilityMessage) {
                text = this
                visibility = if (isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        view.findViewById<TextView>(R.id.rewardsTitle)!!.text = catalogRewardItem.title

        view.findViewById<TextView>(R.id.description)!!.text = catalogRewardItem.description

        view.findViewById<TextView>(R.id.pointsRequiredMessage)!!.text = catalogRewardItem.pointsRequiredMessage
        val pointsNeeded = catalogRewardItem.pointsNeeded
        val pointsRequired = catalogRewardItem.pointsRequired
        // Progress is the share of required points already earned: 250.0 still needed of 1000
        // required gives (1 - 0.25) * 100 = 75; if either value is null the bar keeps its default.
        if (pointsNeeded != null && pointsRequired!=null) {
            view.findViewById<ProgressBar>(R.id.progressBar)!!.progress =
                    ((1 - pointsNeeded / pointsRequired) * 100).toInt()
        }

        view.findViewById<TextView>(R.id.pointsNeededMessage)!!.text = catalogRewardItem.pointsNeededMessage

        view.findViewById<Button>(R.id.claimButton)!!.run {
            // Only an exact 0.0 of points still needed enables claiming, and a null value leaves
            // the button disabled.
            isEnabled = (catalogRewardItem.pointsNeeded == 0.0)
            setOnClickListener {
                // The fulfillment type picks the claim flow, and each resulting Disposable joins
                // the view's container so it ends with the view.
                when (catalogRewardItem.fulfillmentConfigType) {
                    "LoyaltyReward" -> {
                        onViewCreatedCompositeDisposable.add(subscribeLoyaltyReward())
                    }
                    "InStoreBarcode" -> {
                        onViewCreatedCompositeDisposable.add(subscribeClaim())
                    }
                    "ExtFulfillment" -> {
                        onViewCreatedCompositeDisposable.add(subscribeExtFulfillment())
                    }
                    else -> {
                        // For any other type, R.string.please_update_message is shown; OK opens
                        // R.string.market_url with ACTION_VIEW, and if no app can handle it a
                        // toast appears instead of a crash.
                        AlertDialog.Builder(requireActivity())
                                .setMessage(getString(R.string.please_update_message))
                                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.market_url)))
                                        startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(requireContext(), getString(R.string.cannot_open_play_store),
                                                Toast.LENGTH_LONG).show()
                                    }
                                }.setNegativeButton(getString(R.string.cancel),null)
                                .show()
                    }
                }
            }
        }

        val unavailableMessageView = view
                .findViewById<TextView>(R.id.unavailableMessage)!!
        unavailableMessageView.run {
            // Shown unless isAvailable is exactly true, so a null flag counts as unavailable.
            visibility = if (catalogRewardItem.isAvailable == true) View.GONE else View.VISIBLE
            text = catalogRewardItem.unavailableMessage
        }

        // Assigned last, yet the click listener above reads it only when a click happens, after
        // onViewCreated has returned.
        onViewCreatedCompositeDisposable = CompositeDisposable()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a pending image load from writing into the view being torn down.
        Picasso.get().cancelRequest(media)
        onViewCreatedCompositeDisposable.clear()
    }

    /**
     * Chains location, profile, an optional address lookup, two confirmation dialogs and the claim
     * post; with Maybe.flatMap each step runs only if the one before emitted, so an empty step
     * ends the flow without posting a claim.
     */
    private fun extFulfillmentFlow(): Maybe<ClaimData> {
        return (requireActivity() as HasLocationMixin).requestLocationOption()
                .flatMap {
                    (requireActivity() as HasConnectivityMixin).fetchProfile()
                            .toMaybe()
                }
                .flatMap { profile ->
                    val postalCode = profile.postalCode
                    (if (postalCode.isNullOrBlank()) Single.just(Option.none<AddressData>())
                    else requestAddress(postalCode)
                            .map(AddressDataToResultMapper)
                            .onErrorReturn(AddressErrorFallback))
                            .flatMap(ProfileAddressPairMapper(profile))
                            .toMaybe()
                }
                .flatMap { (profile, address) -> buildProfileConfirmationDialog(profile, address.getOrNull()) }
                .flatMap { buildThirdPartyDialog() }
                .flatMap { postClaim() }
    }

    private fun requestAddress(postalCode: String): Single<AddressData> {
        // Sends the postal code with the key from R.string.gcp_api_key, runs the request on the io
        // scheduler and delivers its result on the main thread.
        return addressService.getAddress(address = postalCode, key = getString(R.string.gcp_api_key))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) ?: Single.error(Exception("Postal Code Service is null"))
    }

    /**
     * Claim time and required points are cut to Int for the format arguments, so 15.9 minutes
     * reads as 15.
     */
    private fun buildClaimDialog(activity: FragmentActivity) =
            activity.confirmDialog(
                    title = activity.getString(R.string.claim_this_reward),
                    message = activity.getString(R.string.claim_this_reward_in_store_message,
                            catalogRewardItem.claimTimeMinutes?.toInt(),
                            catalogRewardItem.title,
                            catalogRewardItem.pointsRequired?.toInt()
                            ),
                    positive = activity.getString(R.string.claim_now),
                    negative = activity.getString(R.string.cancel))

    /**
     * Has only a positive button, since this dialog just tells the user why the claim cannot
     * start.
     */
    private fun buildStoreDialog(activity: FragmentActivity) =
            activity.confirmDialog(
                    title = activity.getString(R.string.you_must_be_at_the_store),
                    message = activity.getString(R.string.you_must_be_at_the_store_message),
                    positive = activity.getString(R.string.ok))

    /**
     * Unlike buildClaimDialog, the required points are passed to the format string without
     * conversion to Int.
     */
    private fun buildThirdPartyDialog() =
            requireActivity().confirmDialog(
                    title = getString(R.string.claim_this_reward),
                    message = getString(R.string.claim_this_reward_3rd_party_message,
                            catalogRewardItem.title,
                            catalogRewardItem.pointsRequired),
                    positive = getString(R.string.claim_now),
                    negative = getString(R.string.cancel))

    private fun buildProfileConfirmationDialog(profile: ConsumerResponse?, addressData: AddressData?): Maybe<Unit> {
        // Called like a function with a component type, it picks that component from the first
        // lookup result.
        val addressComponent = AddressComponentFinder(addressData)
        // The address argument holds three lines: the first address line or a placeholder; then,
        // only when the lookup status is "OK", "locality, region " in front of the postal code or
        // its placeholder; then the country or its placeholder. A missing component leaves an
        // empty name but keeps the comma and spaces.
        return requireActivity().confirmDialog(
                title = getString(R.string.confirm_your_profile),
                message = String.format(
                        getString(R.string.confirm_your_profile_message),
                        "${profile?.firstName} ${profile?.lastName}",
                        profile?.email,
                        "${profile?.addressLine1.let {
                            if (it.isNullOrBlank()) getString(R.string.address_not_provided)
                            else it
                        }}\n${if(addressData?.status=="OK")"${addressComponent("locality")?.long_name?:""}, ${addressComponent("administrative_area_level_1")?.short_name?:""} " else ""}${profile?.postalCode.let {
                            if (it.isNullOrBlank()) getString(R.string.postal_code_not_provided)
                            else it
                        }}\n${profile?.country.let {
                            if (it.isNullOrBlank()) getString(R.string.country_not_provided)
                            else it
                        }}",
                        profile?.cellNumber.let {
                            // A null or blank cell number shows R.string.not_provided instead.
                            if (it.isNullOrBlank()) getString(R.string.not_provided)
                            else it
                        }),
                positive = getString(R.string.continue_text),
                negative = getString(R.string.cancel))
    }

    private fun postClaim(): Maybe<ClaimData> {
        // Sends the reward and catalog ids with the location fields as strings and exposes the
        // claim as a Maybe.
        return PostCatalogRewardClaim(
                claimsService = claimsService,
                rewardId = rewardId,
                catalogId = catalogId,
                latitude = location.latitude.toString(),
                longitude = location.longitude.toString(),
                accuracy = location.accuracy.toString()).toMaybe()

    }

    private fun subscribeClaim(): Disposable {
        // Inside the claim radius a confirmed claim opens ClaimActivity, and outside it only the
        // store notice appears.
        return if (withinClaimRadius) {
            val activity = requireActivity()
            buildClaimDialog(activity)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // ClaimActivity receives the ids, the location fields as strings and the
                        // catalogReward offer type.
                        val intent = Intent(requireContext(), ClaimActivity::class.java)
                                .putExtra("rewardId", rewardId)
                                .putExtra("catalogId", catalogId)
                                .putExtra("latitude", location.latitude.toString())
                                .putExtra("longitude", location.longitude.toString())
                                .putExtra("accuracy", location.accuracy.toString())
                                .putExtra("offerType", catalogReward)
                        requireActivity().startActivity(intent)
                    }, {
                        // A non-null throwable is passed to the activity's error handler.
                        val error = Option.of(it)
                        val errorHandler = requireActivity().buildErrorHandler()
                        error.getOrNull()?.let(errorHandler) ?: Option.none()
                    })
        } else {
            val activity = requireActivity()
            // Both the notice's result and any error are ignored.
            buildStoreDialog(activity)
                    .subscribe(UnitNoOpConsumer, ErrorNoOpConsumer)
        }
    }

    private fun subscribeExtFulfillment(): Disposable {
        // The overlay and progress bar belong to the host activity's layout, and !! requires that
        // layout to contain both.
        val overlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!
        val progressBar = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        // The external fulfillment flow is wrapped with show and hide overlay actions, and a claim
        // result goes to ClaimResultConsumer on the main thread.
        return extFulfillmentFlow()
                .compose(maybeWithCallbacks(
                        ShowCatalogOverlayAction(overlay, progressBar),
                        HideCatalogOverlayAction(overlay, progressBar)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ClaimResultConsumer(this), {
                    val error = Option.of(it)
                    val errorHandler = requireActivity().buildErrorHandler()
                    error.getOrNull()?.let(errorHandler) ?: Option.none()
                })
    }

    /**
     * Asks the user to confirm, posts the claim and wraps the request with the claim overlay
     * actions; nothing is posted unless the dialog emits.
     */
    private fun subscribeLoyaltyReward(): Disposable {
        val overlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!
        val progressBar = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        return requireActivity()
                .confirmDialog(
                        getString(R.string.select_this_reward),
                        getString(R.string.select_this_reward_message, catalogRewardItem.title,catalogRewardItem.pointsRequiredMessage),
                        getString(R.string.select_positive),
                        getString(R.string.cancel))
                .flatMap { postClaim() }
                .compose(maybeWithCallbacks(
                        ShowClaimOverlayAction(overlay, progressBar),
                        HideClaimOverlayAction(overlay, progressBar)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Logs a VIEW_ITEM event whose claim type is the loyalty reward key, using the
                    // reward and item fields this fragment already holds.
                    val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, catalogRewardItem.title)
                    bundle.putString(ClaimKeys.itemDescriptionKey, catalogRewardItem.description)
                    bundle.putString(ClaimKeys.claimTypeKey, NavigationKeys.loyaltyRewardKey)
                    bundle.putString(ClaimKeys.catalogIdKey, catalogId)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, NavigationKeys.catalogRewardKey)
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.claimKey)
                    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    // Closes the current activity and opens the reward list for the same retailer
                    // through the RetailerId extra.
                    requireActivity().run {
                        finish()
                        startActivity(Intent(this, RewardListActivity::class.java)
                                .putExtra("RetailerId", this.retailerValue))
                    }
                }, {
                    val error = Option.of(it)
                    val errorHandler = requireActivity().buildErrorHandler()
                    error.getOrNull()?.let(errorHandler) ?: Option.none()
                })
    }

}
