/*
 * Dialog helpers for RxJava chains and one-at-a-time alerts. The transformers move emissions to
 * the main thread and tie either a progress dialog or caller callbacks to subscription and
 * termination. showDialog and showMessageDialog share currentDialog and pendingCallbacks with the
 * two dismiss listeners, so only one alert is up at a time and every onDismiss queued meanwhile
 * runs when that alert closes or fails to show. confirmDialog stands apart from that slot and
 * wraps its own dialog in a Maybe.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import io.reactivex.SingleTransformer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe
import io.reactivex.MaybeTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import com.evrovia.giant.R
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.setDialogWindowStyle

/**
 * Alert shown by showDialog or showMessageDialog, or null when the slot is free; only the dismiss
 * listeners and the BadTokenException paths set it back to null.
 */
var currentDialog: AlertDialog? = null
/**
 * mutableSetOf gives a LinkedHashSet, so callbacks run in the order they were added, and adding
 * the same lambda instance twice queues it once.
 */
val pendingCallbacks: MutableSet<() -> Unit> = mutableSetOf()

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when no network is active, which makes the result false.
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo?.isConnected ?: false
}

@JvmName("isNetworkAvailableOf")
fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

/**
 * onFinish runs after success, error or disposal, and observeOn delivers the result on the main
 * thread.
 */
fun <T> singleWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = SingleTransformer<T, T> { single ->
    single
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> { onSubscribed() })
        .doFinally(Action { onFinish() })
}

fun completableWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = CompletableTransformer { obs ->
    obs.observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> { onSubscribed() })
        .doFinally(Action { onFinish() })
}

/**
 * One ProgressDialog is built each time the transformer is applied. It is shown on subscribe and
 * dismissed in doFinally unless the activity is finishing. It is not cancellable, so the user
 * cannot close it while the source runs.
 */
fun <T> Activity.singleWithProgress(
    message: String,
    fontNameRes: Int? = null
) = SingleTransformer<T, T> { single ->
    val dialog = ProgressDialog(this)
    dialog.setMessage(message)
    dialog.setCancelable(false)
    single
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> {
            dialog.show()
            fontNameRes?.let { dialog.setDialogWindowStyle(fontNameRes) }
        })
        .doFinally(Action {
            if (!isFinishing) dialog.dismiss()
        })
}

/**
 * Maybe form of singleWithProgress; here doFinally also fires when the Maybe completes empty.
 */
fun <T> Activity.maybeWithProgress(
    message: String,
    fontNameRes: Int? = null
) = MaybeTransformer<T, T> { obs ->
    val dialog = ProgressDialog(this)
    dialog.setMessage(message)
    dialog.setCancelable(false)
    obs
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> {
            dialog.show()
            fontNameRes?.let { dialog.setDialogWindowStyle(fontNameRes) }
        })
        .doFinally(Action {
            if (!isFinishing) dialog.dismiss()
        })
}

fun <T> maybeWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = MaybeTransformer<T, T> { single ->
    single
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> { onSubscribed() })
        .doFinally(Action { onFinish() })
}

/**
 * Example: a first call shows dialog A and queues cb1; a second call while A is up only queues
 * cb2, and its builder is never shown; dismissing A runs cb1 and then cb2.
 */
fun showDialog(dialog: AlertDialog.Builder, onDismiss: () -> Unit, fontNameRes: Int? = null) {
    // Queued even when no new dialog is shown: while another dialog is up, onDismiss just waits
    // behind it.
    pendingCallbacks.add(onDismiss)
    if (currentDialog == null) {
        // If the window token is gone, the queued callbacks, this one too, run at once and the
        // slot is freed.
        try {
            // This replaces any dismiss listener the caller set on the builder.
            currentDialog = dialog.setOnDismissListener(ClearCallbacksOnDismiss).show()
            fontNameRes?.let {
                currentDialog?.setDialogWindowStyle(it)
            }
        } catch (e: WindowManager.BadTokenException) {
            // Cancel
            val callbacks = pendingCallbacks.toList()
            // The queue was copied just above, before this clear, so a callback that calls
            // showDialog again finds an empty queue and a free slot.
            pendingCallbacks.clear()
            currentDialog = null
            callbacks.forEach { it() }
        }
    }
}

/**
 * Uses the same queueing as showDialog and the same slot, so while any alert is up this message is
 * dropped and only its callback waits.
 */
fun Activity.showMessageDialog(
    message: String,
    onDismiss: () -> Unit,
    fontNameRes: Int? = null
) {
    pendingCallbacks.add(onDismiss)
    if (currentDialog == null) {
        try {
            currentDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .setOnDismissListener(ClearCallbacksOnDismissAlt)
                .show()
            fontNameRes?.let {
                currentDialog?.setDialogWindowStyle(it)
            }
        } catch (e: WindowManager.BadTokenException) {
            // Cancel
            val callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
            currentDialog = null
            callbacks.forEach { it() }
        }
    }
}

/**
 * Java-callable form that takes the activity explicitly.
 */
@JvmName("showMessageDialogOf")
fun showMessageDialog(activity: Activity, message: String, onDismiss: () -> Unit, fontNameRes: Int? = null) =
    activity.showMessageDialog(message, onDismiss, fontNameRes)

/**
 * Each subscription shows a new dialog. The positive button emits success; the negative button or
 * back closes it and completes empty. subscribeOn makes the dialog get created on the main thread.
 */
fun Context.confirmDialog(
    title: String,
    message: String,
    positive: String,
    negative: String? = null
): Maybe<Unit> = Maybe.create(MaybeOnSubscribe<Unit> { maybeEmitter ->
    val builder = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positive, EmitOnClick(maybeEmitter))
        .setOnDismissListener(EmitOnDismiss(maybeEmitter))
    negative?.let {
        // A null listener still closes the dialog, which completes the Maybe through
        // EmitOnDismiss.
        builder.setNegativeButton(it, null)
    }
    val dialog = builder.show()
    // Disposing first marks the emitter disposed and then dismisses the dialog, so the resulting
    // EmitOnDismiss call emits nothing.
    maybeEmitter.setCancellable(DisposeDialog(dialog))
})
    .subscribeOn(AndroidSchedulers.mainThread())
