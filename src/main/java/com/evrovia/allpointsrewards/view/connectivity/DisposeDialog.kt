package com.evrovia.allpointsrewards.view.connectivity

import io.reactivex.functions.Cancellable
import androidx.appcompat.app.AlertDialog as d_2

/**
 * Dismisses the wrapped dialog when the subscription is disposed.
 */
class DisposeDialog(private val dialog: d_2) : Cancellable {
    override fun cancel() {
        dialog.dismiss()
    }
}
