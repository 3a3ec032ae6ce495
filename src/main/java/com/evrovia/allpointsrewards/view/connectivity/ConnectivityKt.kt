/*
 * Gates Rx network Singles behind a connectivity check that, when offline, shows a non-cancelable
 * retry dialog and waits for its answer. connectivityCheck opens the dialog through
 * showNoConnectivityDialog and then waits on the host's subject, which the dialog buttons feed
 * with ConnectedState or DismissedState. applyConnectivityRetry builds on this check to delay the
 * wrapped request or fail it. The dialog stored in ConnectivityHost stops overlapping checks from
 * opening a second dialog, so one button press answers every check waiting on the same subject.
 * fetchProfile and consumerGuid follow this path to load the consumer profile and cache its guid.
 */
package com.evrovia.allpointsrewards.view.connectivity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.setDialogWindowStyle
import com.evrovia.giant.R

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

val HasConnectivity.activity: AppCompatActivity get() {
    return this.connectivityHost.activity
}

private fun subjectOf(host: HasConnectivity): PublishSubject<ConnectivityState> {
    return host.connectivityHost.connectivitySubject
}

private fun dialogOf(host: HasConnectivity): AlertDialog? {
    return host.connectivityHost.dialog
}

private fun storeDialog(host: HasConnectivity, dialog: AlertDialog?) {
    host.connectivityHost.dialog = dialog
}

private fun HasConnectivity.showNoConnectivityDialog(retry: Int?) {
    val host: HasConnectivity = this
    val existingDialog = dialogOf(host)
    // A new dialog is built only when none is stored or the stored one is no longer showing, so a
    // second offline check made while the dialog is up reuses that dialog.
    if (existingDialog == null || !existingDialog.isShowing) {
        AlertDialog.Builder(host.activity)
            .setTitle(host.activity.getString(R.string.no_internet_connectivity))
            .setMessage(host.activity.getString(R.string.no_internet_connectivity_message))
            .setPositiveButton(host.activity.getString(R.string.try_again)) { dialog, _ ->
                storeDialog(host, null)
                // The stored dialog is cleared first so a new one may open; if the network is
                // still down, the dialog reopens with the same retry value and nothing is emitted.
                if (isNetworkAvailable(host.activity)) {
                    subjectOf(host).onNext(ConnectivityState.ConnectedState)
                } else {
                    host.showNoConnectivityDialog(retry)
                }
            }
            .setNegativeButton(host.activity.getString(R.string.cancel)) { dialog, _ ->
                storeDialog(host, null)
                // Cancel is the only source of DismissedState; because the dialog is not
                // cancelable, back presses and outside taps do not close it.
                subjectOf(host).onNext(ConnectivityState.DismissedState)
            }
            .setCancelable(false)
            .show()
            .also { dialog ->
                retry?.let(dialog::setDialogWindowStyle)
                // Stored so that later calls see a showing dialog and do not open another.
                storeDialog(host, dialog)
            }
    }
}

/**
 * The upstream Single is subscribed only after connectivityCheck emits a state other than
 * DismissedState, which fails the Single instead. It runs on io, and results
 * arrive on the main thread.
 */
fun <T> HasConnectivity.applyConnectivityRetry(retry: Int? = null): SingleTransformer<T, T> {
    val host: HasConnectivity = this
    return SingleTransformer { connectToNetwork ->
        host.connectivityCheck(retry)
            .flatMap { state ->
                if (state == ConnectivityState.DismissedState) {
                    Single.error<T>(DismissException())
                } else {
                    connectToNetwork.subscribeOn(Schedulers.io())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * Works like the HasConnectivity version but takes the host from the fragment's activity, which
 * must implement HasConnectivity, or the cast fails when the transformer is applied.
 */
fun <T> Fragment.applyConnectivityRetry(retry: Int? = null): SingleTransformer<T, T> {
    return SingleTransformer { connectToNetwork ->
        (activity as HasConnectivity).connectivityCheck(retry)
            .flatMap { state ->
                if (state == ConnectivityState.DismissedState) {
                    Single.error<T>(DismissException())
                } else {
                    connectToNetwork.subscribeOn(Schedulers.io())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * The connectivity dialogs for a request: the no-connectivity dialog of applyConnectivityRetry.
 */
@JvmName("applyConnectivityRetryOfHost")
fun <T> applyConnectivityRetry(host: HasConnectivity, retry: Int? = null): SingleTransformer<T, T> =
    host.applyConnectivityRetry(retry)

/**
 * Both top-level overloads need JvmName because each would compile to the same static signature as
 * the matching extension function.
 */
@JvmName("applyConnectivityRetryOfFragment")
fun <T> applyConnectivityRetry(fragment: Fragment, retry: Int? = null): SingleTransformer<T, T> =
    fragment.applyConnectivityRetry(retry)

/**
 * Shortcuts that pass no retry value.
 */
fun <T> HasConnectivity.connectivityDialogs(): SingleTransformer<T, T> = applyConnectivityRetry()

fun <T> Fragment.connectivityDialogs(): SingleTransformer<T, T> = applyConnectivityRetry()

fun HasConnectivity.connectivityCheck(retry: Int? = null): Single<ConnectivityState> {
    val host: HasConnectivity = this
    // Starting from Single.just(Unit) defers the network test to subscription time, and
    // subscribing on the main thread keeps the dialog work on the UI thread.
    return Single.just(Unit)
        .flatMap {
            if (isNetworkAvailable(activity)) {
                Single.just(ConnectivityState.ConnectedState as ConnectivityState)
            } else {
                showNoConnectivityDialog(retry)
                // Waits for the next button outcome; a PublishSubject delivers only later
                // emissions, and this subscription is made on the main thread before any button
                // press can be handled there.
                subjectOf(host)
                    .take(1)
                    .singleOrError()
            }
        }
        .subscribeOn(AndroidSchedulers.mainThread())
}

fun HasConnectivity.fetchProfile(): Single<ConsumerResponse> {
    val host: HasConnectivity = this
    return AllPointRewardsApplication
        .instance
        .oniNetwork
        .retrofit
        .create(ConsumerService::class.java)
        .getConsumer(currentAuthHeader())
        .compose(host.applyConnectivityRetry())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

fun HasConnectivity.consumerGuid(): Maybe<String> {
    // A stored guid is returned without a network call.
    return SessionPreferences.getUserGuid()?.let { Maybe.just(it) }
        ?: fetchProfile()
            .toMaybe()
            .flatMap { profile ->
                val guid = profile.guid
                // A null or blank guid, such as "  ", is neither stored nor emitted, so the Maybe
                // completes empty; request errors, including DismissException, arrive as errors.
                if (guid != null && !guid.isBlank()) {
                    SessionPreferences.setUserGuid(guid)
                    Maybe.just(guid)
                } else {
                    Maybe.empty<String>()
                }
            }
}
