/*
 * Dismiss listener for the shared dialog slot: snapshots and empties the callback queue and frees
 * the slot, then runs every snapshotted callback.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface

object ClearCallbacksOnDismiss : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        currentDialog = null
        callbacks.forEach { it() }
    }
}
