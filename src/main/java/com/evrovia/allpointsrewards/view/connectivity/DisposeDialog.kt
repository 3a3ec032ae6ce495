package com.evrovia.allpointsrewards.view.connectivity

import b.b.d.e_2
import androidx.appcompat.app.d_2

/**
 * Dismisses the wrapped dialog when the subscription is disposed.
 */
class DisposeDialog(private val dialog: d_2) : e_2 {
    override fun a() {
        dialog.dismiss()
    }
}
