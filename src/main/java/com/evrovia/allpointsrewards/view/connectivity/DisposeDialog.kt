/*
 * Cancellable that dismisses its dialog; confirmDialog uses it to close the dialog on disposal.
 */
package com.evrovia.allpointsrewards.view.connectivity

import io.reactivex.functions.Cancellable
import androidx.appcompat.app.AlertDialog

class DisposeDialog(private val dialog: AlertDialog) : Cancellable {
    override fun cancel() {
        dialog.dismiss()
    }
}
