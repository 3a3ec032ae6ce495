package com.evrovia.allpointsrewards.view.connectivity

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.WindowManager
import androidx.appcompat.app.d_2
import b.b.ab
import b.b.b.b_2
import b.b.d.a_2
import b.b.d.f_2
import b.b.g_2
import b.b.j_2
import b.b.m
import b.b.o
import com.evrovia.giant.R
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.setProgress

/**
 * Non-null while a shared dialog is up; showDialog and showMessageDialog show nothing new until a
 * dismiss listener resets it.
 */
var currentDialog: d_2? = null
/**
 * Callbacks waiting on the current dialog. This is a set, so one lambda instance added twice runs
 * only once.
 */
val pendingCallbacks: MutableSet<() -> Unit> = mutableSetOf()

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // No active network counts as unavailable.
    return activeNetworkInfo?.isConnected ?: false
}

fun <T> singleWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = ab<T, T> { single ->
    single
        .a(b.b.a.b.a_2.a())
        .a(f_2<b_2> { onSubscribed() })
        .b(a_2 { onFinish() })
}

fun completableWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = g_2 { obs ->
    obs.a(b.b.a.b.a_2.a())
        .a(f_2<b_2> { onSubscribed() })
        .c(a_2 { onFinish() })
}

fun <T> Activity.singleWithProgress(
    message: String,
    progress: Int? = null
) = ab<T, T> { single ->
    val dialog = ProgressDialog(this)
    dialog.setMessage(message)
    // Not cancelable, so only the finish step closes it.
    dialog.setCancelable(false)
    single
        .a(b.b.a.b.a_2.a())
        .a(f_2<b_2> {
            dialog.show()
            // the Dialog extension, not ProgressDialog's own setProgress(int)
            progress?.let { (dialog as Dialog).setProgress(progress) }
        })
        .b(a_2 {
            // Skipped once the activity is finishing.
            if (!isFinishing) dialog.dismiss()
        })
}

fun <T> Activity.maybeWithProgress(
    message: String,
    progress: Int? = null
) = o<T, T> { obs ->
    val dialog = ProgressDialog(this)
    dialog.setMessage(message)
    dialog.setCancelable(false)
    obs
        .a(b.b.a.b.a_2.a())
        .a(f_2<b_2> {
            dialog.show()
            // the Dialog extension, not ProgressDialog's own setProgress(int)
            progress?.let { (dialog as Dialog).setProgress(progress) }
        })
        .a(a_2 {
            if (!isFinishing) dialog.dismiss()
        })
}

fun <T> maybeWithCallbacks(onSubscribed: () -> Unit, onFinish: () -> Unit) = o<T, T> { single ->
    single
        .a(b.b.a.b.a_2.a())
        .a(f_2<b_2> { onSubscribed() })
        .a(a_2 { onFinish() })
}

fun showDialog(dialog: d_2.a_2, onDismiss: () -> Unit, progress: Int? = null) {
    // While another dialog is up, nothing is shown and onDismiss just queues behind the current
    // dialog.
    if (currentDialog == null) {
        // If the window token is gone, queued callbacks run at once and the slot is freed.
        try {
            currentDialog = dialog.a(ClearCallbacksOnDismiss).c()
            progress?.let {
                currentDialog?.setProgress(it)
            }
        } catch (e: WindowManager.BadTokenException) {
            // Cancel
            pendingCallbacks.forEach { it() }
            pendingCallbacks.clear()
            currentDialog = null
        }
    }
    // Queued even when no new dialog was shown.
    pendingCallbacks.add(onDismiss)
}

fun Activity.showMessageDialog(
    message: String,
    onDismiss: () -> Unit,
    progress: Int? = null
) {
    // Same one-dialog-at-a-time rule as showDialog.
    if (currentDialog == null) {
        try {
            currentDialog = d_2.a_2(this)
                .b(message)
                .a(getString(R.string.ok), null)
                .a(ClearCallbacksOnDismissAlt)
                .c()
            progress?.let {
                currentDialog?.setProgress(it)
            }
        } catch (e: WindowManager.BadTokenException) {
            // Cancel
            pendingCallbacks.forEach { it() }
            pendingCallbacks.clear()
            currentDialog = null
        }
    }
    pendingCallbacks.add(onDismiss)
}

fun Context.confirmDialog(
    title: String,
    message: String,
    positive: String,
    negative: String? = null
): j_2<Unit> = j_2.a(m<Unit> { maybeEmitter ->
    val builder = d_2.a_2(this)
        .a(title)
        .b(message)
        .a(positive, EmitOnClick(maybeEmitter))
        .a(EmitOnDismiss(maybeEmitter))
    // The negative button has no listener, so its outcome comes only from the dismiss listener.
    negative?.let {
        builder.b(it, null)
    }
    val dialog = builder.c()
    // Disposing the subscription dismisses the dialog through DisposeDialog.
    maybeEmitter.a(DisposeDialog(dialog))
})
    .b(b.b.a.b.a_2.a())
