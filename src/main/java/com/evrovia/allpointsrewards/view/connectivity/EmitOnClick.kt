/*
 * Click listener that ends a Maybe with success; the isDisposed check keeps a click on an already
 * ended Maybe from emitting.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface
import io.reactivex.MaybeEmitter

class EmitOnClick(private val maybeEmitter: MaybeEmitter<Unit>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (!maybeEmitter.isDisposed) maybeEmitter.onSuccess(Unit)
    }
}
