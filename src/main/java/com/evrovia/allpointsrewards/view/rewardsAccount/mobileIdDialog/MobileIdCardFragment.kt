/*
 * Shows one mobile ID card: its picture, description, generated barcode and human-readable barcode
 * number. A card passed in through the factory's arguments is rendered at once. Otherwise
 * onViewCreated subscribes to loadCardData, which emits the stored card first and then, when
 * allowed, a card fetched from the server and saved back to storage. Each emission is rendered
 * through renderCard on the main thread. A load failure with no stored card goes to the activity's
 * error handler, and dismissing that handler leaves the screen through the host activity.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LauncherHost
import com.evrovia.allpointsrewards.view.launcher.showMobileIdDialog
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivityMixin
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.isNetworkAvailable
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_mobile_id_card_screen.*

class MobileIdCardFragment : Fragment() {
    // The subscription handle lives in the companion, so every instance of this fragment shares
    // it, and a newer load replaces the reference to an older one.
    companion object Factory {
        private var loadDisposable : Disposable? = null
        /**
         * With null data no arguments are set, which makes onViewCreated load the card itself
         * instead of rendering it directly.
         */
        fun newInstance(data: CardData?): MobileIdCardFragment {
            return MobileIdCardFragment().also { fragment ->
                if(data != null) {
                    fragment.arguments = Bundle().apply {
                        // This key must match the one read in onViewCreated.
                        putParcelable("cardData", data)
                    }
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobile_id_card_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passed-in data takes priority; with it, nothing is loaded from storage or the network.
        var cardData = arguments?.getParcelable<CardData>("cardData")
        if( cardData != null) {
            renderCard(cardData)
        } else {
            loadDisposable = loadCardData()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress bar is shown when the subscription starts, before the stored
                    // card is read.
                    progressBar?.visibility = View.VISIBLE
                }
                .doOnEach {
                    // The progress bar is hidden on every signal, so it disappears after the first
                    // card, including a stored one, even while the remote fetch is still running.
                    progressBar?.visibility = View.GONE
                }
                .subscribe({
                    renderCard(it)
                }, { error ->
                    val option = Option.of(error)
                    // On dismissal, the launcher's mobile ID dialog is tried first, then the
                    // back-press handling, and the activity is finished only if neither reports
                    // that it handled the dismissal.
                    val errorHandler = requireActivity().buildErrorHandler(
                        onDismiss = {
                            val activity = requireActivity() as AppCompatActivity
                            if((activity as? LauncherHost)?.showMobileIdDialog() != true) {
                                if((activity as? CardDataProvider)?.handleBackPress(activity) != true) {
                                    activity.finish()
                                }
                            }
                        }
                    )
                    option.getOrNull()?.let { return@let errorHandler(it) } ?: Option.empty()
                })
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops late emissions from touching views that no longer exist.
        loadDisposable?.dispose()
    }

    private fun renderCard(card: CardData) {
        // A card can arrive after the fragment is being removed or detached, and the view lookups
        // below would fail then, so rendering is skipped.
        if(isRemoving || context == null) return

        // The image is loaded only for a non-blank URL; an empty URL leaves the media view as it
        // was.
        if(!card.mediaUrl.isNullOrBlank()){
            Picasso.get()
                .load(card.mediaUrl.ensureHttps().nullIfBlank())
                .into(media)
        }

        title.text = card.description

        // A barcode is drawn only when both a recognised type and a value exist; otherwise the
        // barcode view is left untouched.
        val type = BarcodeType.fromLabel(card.barcode?.type)
        val barcodeValue = card.barcode?.value

        if (type != null && barcodeValue != null) {
            val barcodeView = barcode

            // The bitmap is built by the task, and if that fails the barcode view is hidden rather
            // than left blank.
            BarcodeBitmapTask(barcodeView, Color.BLACK, type, barcodeValue, onFailure = {
                barcode.visibility = View.GONE
            }).execute()
        }
        humanReadableBarcode.text = card.barcode?.humanReadableValue

        // This event is sent on every render, so a stored card followed by a fresh one sends it
        // twice.
        MixpanelEvent.MobileIdViewed.send(
            mapOf(EventProperties.barcodeNumber to card.barcode?.humanReadableValue)
        )
        // The analytics event is logged only when a human-readable number exists.
        card.barcode?.humanReadableValue?.let {
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.mobileIdKey)
            })
        }
    }

    // Emits the stored card first (if any), then the card fetched from the server.
    private fun loadCardData(): Observable<CardData> {
        // The read runs on the IO scheduler. A failed or empty read becomes an empty Option, so a
        // storage problem is handled like having no stored card.
        return AllPointRewardsApplication.instance.volatileDatabase.mobileIdDao().observeCards()
            .subscribeOn(Schedulers.io())
            .map { Option.of(it) }
            .onErrorReturnItem(Option.empty())
            .defaultIfEmpty(Option.empty())
            .flatMapObservable { optionCardData ->
                val cachedCard = optionCardData.getOrNull()?.let { Observable.just(it) } ?: Observable.empty()
                // The server is asked when there is no stored card, or when the network is up.
                // With a stored card and no network, only the stored card is emitted.
                val remoteCard = if(optionCardData.getOrNull() == null || isNetworkAvailable(requireActivity())) {
                    (requireActivity() as HasConnectivityMixin).consumerGuid().toObservable()
                        .firstOrError()
                        .flatMap { guid ->
                            AllPointRewardsApplication.instance.oniNetwork.retrofit.create(CardsService::class.java)
                                .getCards(
                                    apiKey = currentAuthHeader(),
                                    loginId = LoggedInUserKey.load()?.userKey.orEmpty(),
                                    guid = guid,
                                    applicationID = requireContext().retailerValue!!,
                                    cardType = "MOBILE_ID"
                                )
                                .compose(
                                    (requireActivity() as HasConnectivityMixin).applyConnectivityRetry()
                                )
                        }
                        .flatMap { cardsData ->
                            val mobileIdCard = cardsData.find { card -> card?.cardType?.equals("MOBILE_ID", true) ?: false }
                            // The first card whose type equals MOBILE_ID, ignoring case, is used,
                            // and null entries are skipped. If none matches, the error takes the
                            // same path as a failed request.
                            mobileIdCard?.let { Single.just(it) } ?: Single.error(Exception("Mobile ID Not Found"))
                        }
                        .flatMap { card ->
                            AllPointRewardsApplication.instance.volatileDatabase.mobileIdDao().saveMobileIdCard(card)
                                .map { card }
                        }
                        .toObservable()
                        .onErrorResumeNext { throwable: Throwable ->
                            if(optionCardData.getOrNull() == null) {
                                // With no stored card the failure reaches the subscriber's error
                                // handler. With a stored card the failure is dropped, so the
                                // screen keeps showing the stored card.
                                Observable.error<CardData>(throwable)
                            }else  {
                                Observable.empty<CardData>()
                            }
                        }
                } else {
                    Observable.empty<CardData>()
                }

                // Concat subscribes to the remote source only after the cached one completes. For
                // example, a stored card plus a successful fetch renders twice: first the stored
                // card, then the fresh, saved one.
                Observable.concat(
                    cachedCard,
                    remoteCard
                )
            }
    }
}
