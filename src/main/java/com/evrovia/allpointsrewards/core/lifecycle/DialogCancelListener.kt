/*
 * Completes the Play Services check empty when its error dialog is cancelled, so the chain ends
 * without an error.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.content.DialogInterface
import io.reactivex.MaybeEmitter

internal class DialogCancelListener(private val maybeEmitter: MaybeEmitter<Unit>) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        maybeEmitter.onComplete()
    }

}
