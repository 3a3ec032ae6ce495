/*
 * Dismiss listener that completes the Maybe empty unless it already ended, for example after
 * EmitOnClick succeeded.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface
import io.reactivex.MaybeEmitter

class EmitOnDismiss(private val maybeEmitter: MaybeEmitter<Unit>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (!maybeEmitter.isDisposed) maybeEmitter.onComplete()
    }
}
