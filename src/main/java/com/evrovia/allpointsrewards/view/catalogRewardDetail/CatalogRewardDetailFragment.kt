/*
 * Shows one catalog reward, driven by results that a CatalogRewardRetainedFragment publishes; that
 * fragment must already be registered under its canonical class name. Each load gets a location,
 * either from the intent or from a fresh request, and asks the retained fragment to fetch the
 * intent's "rewardId". Every successful result repopulates the views, and any failure goes to an
 * error handler that finishes the activity when dismissed. Loads start on onStart, on
 * pull-to-refresh and on requestLocation. Three disposable scopes follow the lifecycle:
 * onCreate/onDestroy for sharing, onViewCreated/onDestroyView for view subscriptions and
 * refreshes, and onStart/onStop for the start load.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.transition.Visibility
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys.catalogRewardKey as FIREBASE_CONTENT_TYPE_VAL
import com.evrovia.allpointsrewards.constants.NavigationKeys.offerKey as FIREBASE_OFFER_VIEWED
import com.evrovia.allpointsrewards.constants.ClaimKeys.itemDescriptionKey as FIREBASE_PARAM_ITEM_DESCRIPTION
import com.evrovia.allpointsrewards.constants.ClaimKeys.statusKey as FIREBASE_PARAM_STATUS
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.LocationUnavailableException
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.share.ShareDialog
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults.rightUnit
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter.CatalogAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardImagePagerAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardViewPager
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.formatDate
import com.evrovia.allpointsrewards.view.formatLocalizedDate
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.isLollipopOrLater
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.parseUtcDate
import com.evrovia.giant.R
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class CatalogRewardDetailFragment
    : Fragment() {

    // Facebook callback manager handed to every ShareDialog this fragment opens.
    private val callbackManager = CallbackManager.Factory.create()

    // Emits once per tap on the share menu item; the pipeline built in onCreate turns each
    // emission into a share dialog.
    private lateinit var shareButtonPublishSubject: PublishSubject<Unit>
    private lateinit var catalogRewardRetainedFragment: CatalogRewardRetainedFragment

    private lateinit var onCreateDisposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shareButtonPublishSubject = PublishSubject.create<Unit>()

        // This hard cast throws if no fragment tagged with CatalogRewardRetainedFragment's
        // canonical name exists when onCreate runs. addFragment in this package tags fragments
        // with that same name.
        catalogRewardRetainedFragment =
                (requireActivity() as AppCompatActivity).supportFragmentManager
                        .findFragmentByTag(CatalogRewardRetainedFragment::class.java.canonicalName) as CatalogRewardRetainedFragment

        // take(1) on the behavior subject reads the cached latest result, so sharing never
        // refetches. A tap made before any result arrives waits for the first one. flatMap keeps
        // every pending tap, so two early taps open two dialogs when the result lands.
        onCreateDisposable = shareButtonPublishSubject
                .flatMap { catalogRewardRetainedFragment.catalogRewardResults.take(1) }
                .subscribe { either ->
                    when (either) {
                        is Either.Left -> Unit
                        is Either.Right -> {
                            val response = either.value.second

                            // The analytics share event is logged only when the intent carries
                            // "rewardId", but the dialog is shown either way.
                            requireActivity().intent?.stringExtra("rewardId")?.also { rewardId ->
                                AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(
                                        FirebaseAnalytics.Event.SHARE,
                                        Bundle().also {
                                            it.putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                                            it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FIREBASE_CONTENT_TYPE_VAL)
                                        }
                                )
                            }

                            // Takes the first media entry whose type is "image". If there is none,
                            // null goes to ensureHttps.
                            val imageUrl = response.media?.firstOrNull { it?.type == "image" }?.url

                            ShareDialog(
                                    requireActivity(), imageUrl.ensureHttps(),
                                    response.description, response.title,
                                    2, callbackManager
                            ).show()

                            rightUnit()
                        }
                    }
                }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Ends the share pipeline; the subject itself is never completed.
        onCreateDisposable.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reward_detail, container, false)
    }

    // Recreated in every onViewCreated and disposed in onDestroyView, so result subscriptions and
    // refresh loads never touch views from a destroyed hierarchy.
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var mainContent: ScrollView

    private lateinit var rewardViewPager: RewardViewPager

    private lateinit var circlePageIndicator: CirclePageIndicator

    private lateinit var rewardsTitle: TextView

    private lateinit var description: TextView

    private lateinit var viewRewardButton: Button

    private lateinit var pointsAccruedMessage: TextView

    private lateinit var expiration: TextView

    private lateinit var divider: View

    private lateinit var scan: TextView

    private lateinit var barcodeLayout: LinearLayout

    private lateinit var barcode: ImageView

    private lateinit var barcodeNumber: TextView

    private lateinit var fakeBarcodeLayout: RelativeLayout

    private lateinit var fakeBarcodeImage: ImageView

    private lateinit var noBarcodeMessage: TextView

    private lateinit var recyclerView: RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needed so onCreateOptionsMenu runs and the share item appears.
        setHasOptionsMenu(true)

        onViewCreatedCompositeDisposable = CompositeDisposable()

        // Every lookup below uses !!, so a layout missing any of these ids fails at once with a
        // NullPointerException.
        swipeRefreshLayout =
                view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
                        .apply {
                            setColorSchemeResources(R.color.toolbar)
                            setOnRefreshListener {

                                // A pull starts a full load, location included, tracked in the
                                // view scope so destroying the view cancels it.
                                onViewCreatedCompositeDisposable.add(onStartDisposableProvider())
                            }
                            // The spinner shows from view creation until the first result, success
                            // or failure, reaches the subscription below.
                            isRefreshing = true
                        }

        mainContent =
                view.findViewById<ScrollView>(R.id.main_content)!!

        rewardViewPager =
                view.findViewById<RewardViewPager>(R.id.reward_view_pager)!!

        circlePageIndicator =
                view.findViewById<CirclePageIndicator>(R.id.circle_page_indicator)!!

        rewardsTitle =
                view.findViewById<TextView>(R.id.rewards_title)!!

        description =
                view.findViewById<TextView>(R.id.description)!!

        viewRewardButton =
                view.findViewById<Button>(R.id.view_reward_button)!!

        pointsAccruedMessage =
                view.findViewById<TextView>(R.id.points_accrued_message)!!

        expiration =
                view.findViewById<TextView>(R.id.expiration)!!

        divider =
                view.findViewById<View>(R.id.divider)!!

        scan =
                view.findViewById<TextView>(R.id.scan)!!

        barcodeLayout =
                view.findViewById<LinearLayout>(R.id.barcode_layout)!!

        barcode =
                view.findViewById<ImageView>(R.id.barcode)!!

        barcodeNumber =
                view.findViewById<TextView>(R.id.barcode_number)!!

        fakeBarcodeLayout =
                view.findViewById<RelativeLayout>(R.id.fake_barcode_layout)!!

        fakeBarcodeImage =
                view.findViewById<ImageView>(R.id.fake_barcode_image)!!

        noBarcodeMessage =
                view.findViewById<TextView>(R.id.no_barcode_message)!!

        recyclerView =
                view.findViewById<RecyclerView>(R.id.recycler_view)!!

        // Added once per view creation; each view has a new RecyclerView, so decorations do not
        // pile up.
        recyclerView.addItemDecoration(
                DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)
        )

        // Because the source is a behavior subject, a recreated view gets the latest cached result
        // at once, for example after rotation. Every later result, including refreshes,
        // repopulates the same views.
        val catalogRewardDisposable =
                catalogRewardRetainedFragment
                        .catalogRewardResults
                        .subscribe { either ->
                            swipeRefreshLayout.isRefreshing = false

                            // Success fills the views and becomes Right, while a Left passes
                            // through unchanged to the error branch below.
                            val result = when (either) {
                                is Either.Left -> either
                                is Either.Right -> {

                                    val response = either.value.second

                                    populateReward(response)

                                    rightUnit()
                                }
                            }

                            when (result) {
                                is Either.Left -> {

                                    val error = Option.some(result.value as Throwable)

                                    // Any failed fetch ends the screen once the user dismisses the
                                    // error.
                                    val errorHandler = requireActivity().buildErrorHandler(
                                            onDismiss = { requireActivity().finish() }
                                    )

                                    error.getOrNull()?.let { errorHandler(it) } ?: Option.none()

                                    rightUnit()
                                }
                                is Either.Right -> Unit
                            }
                        }

        onViewCreatedCompositeDisposable.add(catalogRewardDisposable)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cancels the result subscription and any refresh or requestLocation load still waiting
        // for a location. A network request already handed to the retained fragment keeps running.
        onViewCreatedCompositeDisposable.dispose()
    }

    // Holds the load started in onStart; it is replaced on each start and disposed on each stop.
    private lateinit var onStartDisposable: Disposable

    override fun onStart() {
        super.onStart()

        // Every start refetches, so coming back to the screen reloads the reward. onStart always
        // runs before onStop, so the lateinit is set by the time onStop reads it.
        onStartDisposable = onStartDisposableProvider()

    }

    override fun onStop() {
        super.onStop()

        onStartDisposable.dispose()
    }

    // Reloads as a pull-to-refresh does, tied to the view; RewardDetailDismissAction calls it after a claim.
    fun requestLocation() {
        // This load lives in the view scope, so onStop does not cancel it; only onDestroyView
        // does.
        onViewCreatedCompositeDisposable.add(onStartDisposableProvider())
    }

    // Runs one load in three steps: it pops the "carousel" back stack inclusive, which closes any
    // CatalogFragment the view-reward button opened, then gets a location, then asks the retained
    // fragment to fetch. The returned disposable covers only the location step. The activity must
    // implement HasLocationMixin when the intent has no location, or the cast throws.
    fun onStartDisposableProvider(): Disposable {
        try {
            // popBackStack throws IllegalStateException once the activity's state is saved. The
            // exception is caught and logged so the load still goes ahead.
            requireActivity().supportFragmentManager
                    .popBackStack("carousel", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            e.logThrowable()
        }

        // A location passed with the intent wins over a fresh location request
        val intentLocation = requireActivity().intent.parcelableExtra("location") as Location?

        return (intentLocation?.let { Maybe.just(it) }
                ?: (requireActivity() as HasLocationMixin).requestLocation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {

                            // The !! throws if the intent lacks "rewardId", while the share
                            // pipeline simply skips its analytics in that case.
                            val catalogId = requireActivity().intent.stringExtra("rewardId")!!

                            // The outcome does not come back through this subscription; it arrives
                            // on catalogRewardResults.
                            catalogRewardRetainedFragment
                                    .requestCatalogReward(catalogId, it)

                        },
                        { error ->
                            val exception = Option.some(error).getOrNull()
                                    ?.let { throwable ->
                                        if (throwable is LocationUnavailableException) {
                                            // A missing location gets its own dialog that finishes
                                            // the activity on dismiss. It yields none, so the
                                            // generic handler below is skipped. If the fragment is
                                            // detached, no dialog is shown.
                                            context?.let {
                                                AlertDialog.Builder(it)
                                                        .setMessage(R.string.unable_to_get_your_location)
                                                        ?.setPositiveButton(R.string.ok, null)
                                                        ?.setOnDismissListener {
                                                            requireActivity().finish()
                                                        }
                                                        ?.show()
                                            }

                                            Option.none<Throwable>()
                                        } else {
                                            // Any other failure is passed on to the same finishing
                                            // error handler used for failed fetches.
                                            Option.some(throwable)
                                        }
                                    }
                                    ?: Option.none<Throwable>()

                            val errorHandler = requireActivity().buildErrorHandler(
                                    onDismiss = { requireActivity().finish() }
                            )

                            exception.getOrNull()?.let { errorHandler(it) } ?: Option.none()
                        }
                )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.new_reward_detail_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                // Returning true marks the item as handled.
                shareButtonPublishSubject.onNext(Unit)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Renders one response and logs view analytics. It runs on every successful result, so each
    // branch sets visibility on both of its paths and the list adapter is replaced each time. When
    // media is null, the pager keeps its previous adapter.
    private fun populateReward(response: CatalogRewardsResponse) {

        // The expiry is parsed as UTC and re-formatted as yyyy-MM-dd. It is null when the response
        // has no expiration.
        MixpanelEvent.OfferViewed.send(mapOf(
                EventProperties.offerType to EventValues.catalogReward,
                EventProperties.offerId to response.id,
                EventProperties.offerTitle to response.title,
                EventProperties.offerText to response.description,
                EventProperties.pointsAccrued to response.pointsAccrued?.toInt(),
                EventProperties.status to response.status,
                EventProperties.expires to response.expiration
                        ?.let { parseUtcDate(it) }
                        ?.let { formatDate("yyyy-MM-dd", it) }
        ))

        AllPointRewardsApplication.instance.firebaseAnalytics
                .logEvent(
                        FirebaseAnalytics.Event.VIEW_ITEM,
                        Bundle().also {

                            // A missing id is logged as the text "null", and a missing
                            // pointsAccrued is logged as "0".
                            it.putString(FirebaseAnalytics.Param.ITEM_ID, response.id.toString())
                            it.putString(FirebaseAnalytics.Param.ITEM_NAME, response.title)
                            it.putString(FIREBASE_PARAM_ITEM_DESCRIPTION, response.description)
                            it.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, FIREBASE_CONTENT_TYPE_VAL)
                            it.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FIREBASE_OFFER_VIEWED)
                            it.putString(FirebaseAnalytics.Param.SCORE, response.pointsAccrued?.toString()
                                    ?: "0")
                            it.putString(FIREBASE_PARAM_STATUS, response.status)
                            it.putString(
                                    FirebaseAnalytics.Param.END_DATE,
                                    response.expiration?.let { parseUtcDate(it) }
                                            ?.let { formatDate("yyyy-MM-dd", it) }
                            )
                        }
                )

        // Null media entries are dropped. The page indicator is attached only when there are two
        // or more images; with zero or one image it gets null and shows no dots.
        response.media
                ?.filterNotNull()
                ?.toTypedArray()
                ?.also { images ->
                    rewardViewPager.adapter = RewardImagePagerAdapter(requireActivity(), images)
                    circlePageIndicator.setViewPager(
                            if (images.size > 1) rewardViewPager else null
                    )
                }

        rewardsTitle.text = response.title

        description.text = response.description

        pointsAccruedMessage.text = response.pointsAccruedMessage

        // For example, an expiration that parses to a date shows as "Ends " plus the localized
        // "MMMM d, yyyy" form. A missing expiration clears the text.
        expiration.text = response.expiration
                ?.let { parseUtcDate(it) }
                ?.let { requireContext().formatLocalizedDate("MMMM d, yyyy", it) }
                ?.let { "Ends $it" }

        // With a barcode item there are three outcomes: a real barcode, an error placeholder when
        // the type or value is unusable, or a placeholder with availabilityMessage when display is
        // not true. Without a barcode item, the whole barcode area is hidden.
        response.barcodeItem?.also { barcodeItem ->

            divider.visibility = View.VISIBLE

            // A blank or missing description hides the scan label instead of showing empty text.
            if (barcodeItem.description?.isNotBlank() == true) {
                scan.text = barcodeItem.description
                scan.visibility = View.VISIBLE
            } else {
                scan.visibility = View.GONE
            }

            // display must be exactly true; both null and false lead to the placeholder.
            if (barcodeItem.display == true) {
                // A usable barcode needs a type label that BarcodeType recognizes and a non-null
                // value.
                val type = BarcodeType.fromLabel(barcodeItem.type)
                val value = barcodeItem.value

                if (type != null && value != null) {

                    // The bitmap is drawn into the barcode view in black. If the task reports
                    // failure, onFailure swaps in the error message and the placeholder.
                    BarcodeBitmapTask(barcode,
                            Color.BLACK,
                            type,
                            value,
                            onFailure = {
                                noBarcodeMessage.text = getString(R.string.error_displaying_barcode)
                                showFakeBarcode()
                            }
                    ).execute()

                    barcodeNumber.text = value

                    barcodeLayout.visibility = View.VISIBLE
                    fakeBarcodeLayout.visibility = View.GONE
                } else {
                    noBarcodeMessage.text = getString(R.string.error_displaying_barcode)
                    showFakeBarcode()
                }

            } else {
                noBarcodeMessage.text = barcodeItem.availabilityMessage ?: ""
                showFakeBarcode()
            }

        } ?: run {

            divider.visibility = View.GONE
            scan.visibility = View.GONE
            barcodeLayout.visibility = View.GONE
            fakeBarcodeLayout.visibility = View.GONE
        }

        // Row order is fixed: places, details, one row per non-null link in response order, then
        // feedback. Two links therefore give five rows.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = CatalogAdapter(
                requireActivity(),
                ArrayList(mutableListOf(
                        mutableListOf(createPlacesAction(requireActivity(), response)),
                        mutableListOf(createDetailsAction(requireActivity(), response)),
                        (response.links?.toList()?.filterNotNull() ?: emptyList())
                                .map { createLinkAction(requireActivity(), it) },
                        mutableListOf(createFeedbackAction(requireActivity(), response))
                ).flatten())
        )

        viewRewardButton.setOnClickListener {
            // A null or empty rewardItems list shows the "no rewards available" dialog instead of
            // opening the catalog.
            if ((response.rewardItems?.size ?: 0) > 0) {

                // The catalog is added over drawer_layout under the back-stack name "carousel",
                // the same name onStartDisposableProvider pops. The next start or refresh
                // therefore closes it.
                val fragment = CatalogFragment()
                // If the fragment is detached, fragmentManager is null and the tap does nothing.
                fragmentManager?.beginTransaction()
                        ?.also { transaction ->

                            when (isLollipopOrLater()) {
                                // Enter fades the toolbar and background while the catalog pager
                                // slides in from the end, both over the platform's short animation
                                // time. If building either transition throws, the standard
                                // fragment-open transition is used instead.
                                true -> {
                                    try {
                                        fragment.enterTransition =
                                                kotlin.run {
                                                    TransitionSet()
                                                            .setDuration(
                                                                    resources.getInteger(android.R.integer.config_shortAnimTime)
                                                                            .toLong()
                                                            )
                                                            .addTransition(
                                                                    Fade()
                                                                            .addTarget(R.id.toolbar)
                                                                            .addTarget(R.id.background)
                                                            )
                                                            .addTransition(
                                                                    Slide(Gravity.END)
                                                                            .addTarget(R.id.catalog_pager)
                                                            )
                                                }

                                        fragment.exitTransition =
                                                kotlin.run {
                                                    val slide = Slide(Gravity.END)
                                                    slide.addTarget(R.id.catalog_pager)
                                                    // With MODE_OUT, the slide only animates the pager
                                                    // as it disappears.
                                                    slide.mode = Visibility.MODE_OUT

                                                    TransitionSet()
                                                            .setDuration(
                                                                    resources.getInteger(android.R.integer.config_shortAnimTime)
                                                                            .toLong()
                                                            )
                                                            .addTransition(slide)
                                                            .addTransition(
                                                                    Fade()
                                                                            .excludeTarget(R.id.catalog_pager, true)
                                                            )
                                                }
                                    } catch (e: Throwable) {
                                        e.logThrowable()
                                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    }
                                }
                                false -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            }

                            // The catalog is added rather than replacing this fragment, so the
                            // detail views stay underneath it.
                            transaction.add(R.id.drawer_layout, fragment)
                                    ?.addToBackStack("carousel")
                                    ?.commit()

                        }

            } else {

                AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.no_rewards_available))
                        .setMessage(getString(R.string.please_check_again_later))
                        .setPositiveButton(getString(R.string.ok), null)
                        .show()

            }
        }

        // The main content becomes visible only at the end of populateReward, after the first
        // successful result is rendered.
        mainContent.visibility = View.VISIBLE
    }

    // Shows a placeholder barcode: fixed all-zero EAN13 digits drawn in a low-alpha black, with
    // onFailure null so a failure to draw is silent. The real barcode layout is hidden.
    private fun showFakeBarcode() {
        BarcodeBitmapTask(fakeBarcodeImage,
                Color.parseColor("#0D000000"),
                BarcodeType.EAN13,
                "0000000000000",
                onFailure = null
        )
                .execute()

        barcodeLayout.visibility = View.GONE
        fakeBarcodeLayout.visibility = View.VISIBLE
    }
}
