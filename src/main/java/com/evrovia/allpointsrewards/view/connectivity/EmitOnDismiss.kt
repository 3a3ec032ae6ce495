package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface
import io.reactivex.MaybeEmitter as k

/**
 * Runs on every close, including after a click, behind the same check as EmitOnClick.
 */
class EmitOnDismiss(private val maybeEmitter: k<Unit>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (!maybeEmitter.isDisposed) maybeEmitter.onComplete()
    }
}
