/*
 * Shows the payment screen for one mobile pay transaction, choosing the pager cards by the
 * transaction's concrete type and, for pump payments, adding nearby deal cards once they load.
 * onCreate reads the transaction and key from the arguments and clears the toolbar back icon.
 * onViewCreated builds the pager, and barcode flows raise screen brightness to full. onDestroy
 * restores the brightness and the back icon and disposes the deal subscription. Deal loading
 * resolves a location, finds one nearby place and fetches its active deals alongside the user's
 * favorites, then marks favorites and hands the cards to the pager adapter on the main thread.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.font.FontStyler
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocationOption
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.model.v2Service.getPlaces
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as toNullable
import com.evrovia.allpointsrewards.rx.option.toSome as unitOption
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.toolbar
import com.evrovia.allpointsrewards.view.loadTintedDrawable
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.setScreenBrightness
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.BarcodeCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CancelCardItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CardPagerAdapter
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.DealCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.PayItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.PayMessage
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.setupCardPager
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.fragment_transaction_mobile_pay.*

class MobilePayTransactionFragment : Fragment() {

    // Created lazily on first use from the application's zipline Retrofit client, and used for
    // both the place lookup and the deal lookup.
    private val v2Service: V2Service by lazy { AllPointRewardsApplication.instance.ziplineNetwork.retrofit.create(V2Service::class.java) }

    // Comes from a separate Retrofit client and is used only to fetch the user's favorite deals.
    private val dealFavorites: DealFavoritesService by lazy { AllPointRewardsApplication.instance.oniNetwork.retrofit.create(DealFavoritesService::class.java) }
    // Stays null when there are no arguments or no "transaction" entry, and then onViewCreated
    // builds no pager at all.
    private var transaction: MobilePayData? = null
    lateinit var ziplineKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transaction = arguments?.getParcelable("transaction")
        (activity as? MobilePayActivity)?.toolbar?.navigationIcon = null
        // Falls back to an empty string when the key is missing. The value is passed unchanged to
        // every setupCardPager call.
        ziplineKey = arguments?.getString("ziplineKey") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is never called and the Done button never appears.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_transaction_mobile_pay, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.mobile_pay_transaction_menu, menu)
        // If the item has no action view, or the view is not a Button, the item stays as it was
        // inflated.
        menu.findItem(R.id.action_done).actionView?.let { actionView ->
            if (actionView is Button) {
                actionView.apply {
                    text = context.getString(R.string.done)
                    isAllCaps = true
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    setTextColor(ContextCompat.getColor(context, R.color.white))
                    setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

                    // Replaces the transparent colour set just above with the theme's selectable
                    // background so the button shows touch feedback. A missing attribute resolves
                    // to 0, and the typed array must be recycled after reading.
                    context.obtainStyledAttributes(IntArray(1) { androidx.appcompat.R.attr.selectableItemBackground }).let { typedArray ->
                        setBackgroundResource(typedArray.getResourceId(0, 0))
                        typedArray.recycle()
                    }

                    ViewCompat.setElevation(this, 0f)
                    typeface = FontStyler.resolveTypeface(context, context.getString(R.string.font_name_source_montserrat), context.resources.getInteger(R.integer.font_style_bold))
                    // Done behaves the same as the system back action, which leads to onDestroy
                    // restoring the brightness and toolbar.
                    setOnClickListener { activity?.onBackPressed() }
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Holds whatever setScreenBrightness(255) returned, so onDestroy can pass it back. It stays
    // null for pump flows and for early returns, and then the brightness is left alone.
    private var savedBrightness: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The three barcode flows show two cards, loyalty then payment. The two pump flows show
        // one card and then load deals.
        transaction?.let { transaction ->
            when (transaction) {
                is MobilePayRequest -> {
                    val barcode = transaction.card().barcode
                    // An unknown or missing barcode type label leaves the whole let block, so no
                    // pager is built and the brightness is not changed.
                    val barcodeType = BarcodeType.fromLabel(barcode?.type) ?: return@let
                    savedBrightness = setScreenBrightness(255)
                    // The loyalty barcode value falls back to an empty string when it is null. The
                    // payment card always uses a QR code.
                    setupPager(listOfNotNull(
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.one_scan_for_loyalty), transaction.card().barcode?.value
                                    ?: "", transaction.card().barcode?.humanReadableValue, barcodeType),
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.two_scan_for_payment), transaction.payment().number
                                    ?: "", null, BarcodeType.QR)))
                }
                is PseudoCardMobilePayRequest -> {
                    val barcode = transaction.card().barcode
                    val barcodeType = BarcodeType.fromLabel(barcode?.type) ?: return@let
                    savedBrightness = setScreenBrightness(255)
                    setupPager(listOfNotNull(
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.one_scan_for_loyalty), transaction.card().barcode?.value
                                    ?: "", transaction.card().barcode?.humanReadableValue, barcodeType),
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.two_scan_for_payment), transaction.pseudoCardNumber.CardNumber, null, BarcodeType.QR)))
                }
                is AuthorizedMobilePayRequest -> {
                    // The code from authorization.second is shown as text. The returned adapter is
                    // kept so that deal cards can be added after the network calls finish.
                    setupPager(listOf(PayMessage(getString(R.string.pay_at_the_pump), getString(R.string.enter_code_at_the_pump), transaction.authorization.second))).also {
                        loadDealsNearby(it, transaction.store().latitude, transaction.store().longitude)
                    }
                }
                is MobilePayParams -> {
                    val barcode = transaction.card().barcode
                    val barcodeType = BarcodeType.fromLabel(barcode?.type) ?: return@let
                    savedBrightness = setScreenBrightness(255)
                    // Unlike the other barcode flows, authorization.second serves as both the QR
                    // value and its human-readable text.
                    setupPager(listOfNotNull(
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.one_scan_for_loyalty), transaction.card().barcode?.value
                                    ?: "", transaction.card().barcode?.humanReadableValue, barcodeType),
                            BarcodeCard(getString(R.string.pay_in_the_store), getString(R.string.two_scan_for_payment), transaction.authorization.second, transaction.authorization.second, BarcodeType.QR)))
                }
                is PinMobilePayParams -> {
                    // The pin code is shown on the card and also reused as the pump id inside the
                    // CancelCardTransaction, together with the store's id, code and merchant id.
                    setupPager(listOf(CancelCardItem(getString(R.string.pay_at_the_pump), getString(R.string.pump_is_end_line_authorized), transaction.pinCode, CancelCardTransaction(
                            transaction.authorization.first, transaction.authorization.second, StorePump(transaction.pinCode, transaction.store().storeID, transaction.store().storeCode), transaction.store().merchantID)))).also {
                        loadDealsNearby(it, transaction.store().latitude, transaction.store().longitude)
                    }
                }
            }
        }
    }

    // Binds the synthetic pager view with the child fragment manager. It must run after the view
    // exists, which is why it is called from onViewCreated.
    private fun setupPager(pages: List<PayItem>): CardPagerAdapter {
        return setupCardPager(pager, childFragmentManager, pages, ziplineKey)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs only if a barcode flow saved a value. The back icon cleared in onCreate is put back
        // on the next line.
        savedBrightness?.let { setScreenBrightness(it) }
        (activity as? MobilePayActivity)?.toolbar?.navigationIcon = R.drawable.ic_arrow_back.loadTintedDrawable(R.color.white)
        // Stops any pending deal request, so its result never reaches the adapter.
        disposable?.dispose()
    }

    // Holds only the latest deal subscription. Each call to loadDealsNearby overwrites it.
    private var disposable: Disposable? = null

    private fun loadDealsNearby(adapter: CardPagerAdapter, latitude: Double, longitude: Double) {
        // If no location is available, an empty deal list and empty favorites are emitted, so
        // updateCards receives an empty list. Otherwise the deals and favorites requests run
        // together. An error from either request only gets logged, and no cards are added.
        disposable = resolveLocation(latitude, longitude)
                .flatMap { it.toNullable()?.let { location ->
                    Single.zip(nearbyDeals(location, 590), requestFavoriteDeals(), BiFunction { deals: List<Deal>, favoriteDeals: FavoriteDealsResponse ->
                        Pair(deals, favoriteDeals)
                    })
                } ?: Single.just(Pair(emptyList<Deal>(), FavoriteDealsResponse(emptyList<DealDetailsResponse>(), null, null)))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val (deals, favorites) = it
                    adapter.updateCards(deals.map {
                        DealCard(getString(R.string.pump_deals), it.apply {
                            // Mutates the Deal in place. A deal counts as a favorite when some
                            // favorite's dealId parses to an Int equal to its id: "42" matches id
                            // 42, while a non-numeric or null dealId never matches.
                            isFavorite = favorites.deals?.any { it?.dealId?.toIntOrNull() == this.id } == true
                        })
                    })
                }, { error -> logThrowable(error) })
    }

    // Uses the given coordinates when they are valid, otherwise asks the activity for the device location
    private fun Fragment.resolveLocation(latitude: Double, longitude: Double): Single<Option<Location>> {
        // Coordinates outside the valid ranges, or exactly 0.0 on either axis, count as missing.
        // For example, (40.7, -74.0) is used as given, but (0.0, 12.5) falls back to the device
        // location, and requireActivity must then implement HasLocationMixin or the cast throws.
        return if (latitude in -90.0..90.0 && latitude != 0.0 && longitude in -180.0..180.0 && longitude != 0.0) {
            Single.just(Location("Zipline").apply {
                this.latitude = latitude
                this.longitude = longitude
            }.unitOption())
        } else {
            (requireActivity() as HasLocationMixin).requestLocationOption().toSingle()
        }
    }

    // Only the first place is used. With no place found, the result is an empty list and no deal
    // request is sent.
    private fun nearbyDeals(location: Location, categoryId: Int): Single<List<Deal>> {
        return nearbyPlace(location)
                .flatMap { places -> places.firstOrNull()?.let { dealsForPlace(it, categoryId) } ?: Single.just(emptyList<Deal>()) }
    }

    private fun nearbyPlace(location: Location): Single<List<Place>> {
        // The retailer string must parse as an Int or toInt throws. The search radius is the
        // configured store radius in meters plus the fix's accuracy, so a fix with 15 m accuracy
        // widens the search by 15 m.
        return v2Service.getPlaces(getString(R.string.app_retailer_value).toInt(), LatLng(location.latitude, location.longitude),
                UnitConverter.milesToMeters(storeRadius.toDouble()) + location.accuracy.toDouble(), limit = 1).compose(connectivityDialogs())
    }

    private fun dealsForPlace(place: Place, categoryId: Int): Single<List<Deal>> {
        // Place and category ids are sent as strings, and only deals with status ACTIVE are
        // requested.
        return v2Service.getDeals(currentAuthHeader(), getString(R.string.app_retailer_value).toInt(), place.id.toString(), categoryId.toString(), status = "ACTIVE")
                .compose(connectivityDialogs())
    }

    private fun requestFavoriteDeals(): Single<FavoriteDealsResponse> {
        // Sends a default-constructed body. Connectivity dialogs wrap this request like the
        // others.
        return dealFavorites.getFavoriteDeals(GetFavoriteDealsBody())
                .compose(connectivityDialogs())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The bundle becomes the arguments as is. onCreate reads a parcelable "transaction" and a
         * string "ziplineKey" from it, and a null bundle leaves the screen without a pager.
         */
        fun newInstance(bundle: Bundle?): MobilePayTransactionFragment {
            return MobilePayTransactionFragment().apply {
                arguments = bundle
            }
        }
    }
}
