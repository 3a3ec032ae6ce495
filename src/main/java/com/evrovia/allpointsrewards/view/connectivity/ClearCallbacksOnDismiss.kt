package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface

/**
 * Drains queued callbacks and frees the slot so the next dialog can show.
 */
object ClearCallbacksOnDismiss : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        pendingCallbacks.forEach { it() }
        pendingCallbacks.clear()
        currentDialog = null
    }
}
