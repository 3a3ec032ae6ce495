/*
 * Runs the same steps as ClearCallbacksOnDismiss on dismissal: copy and clear the queue, free the
 * slot, then run the copied callbacks.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface

object ClearCallbacksOnDismissAlt : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        currentDialog = null
        callbacks.forEach { it() }
    }
}
