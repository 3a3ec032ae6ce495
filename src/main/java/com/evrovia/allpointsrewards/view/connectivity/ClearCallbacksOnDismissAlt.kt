package com.evrovia.allpointsrewards.view.connectivity

import android.content.DialogInterface

/**
 * Same steps as ClearCallbacksOnDismiss; showMessageDialog installs this one.
 */
object ClearCallbacksOnDismissAlt : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        pendingCallbacks.forEach { it() }
        pendingCallbacks.clear()
        currentDialog = null
    }
}
