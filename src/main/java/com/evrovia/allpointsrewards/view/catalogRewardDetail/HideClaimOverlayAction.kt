/*
 * Ends the loading state: the overlay stops taking clicks and the progress bar leaves the layout.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.view.View

internal class HideClaimOverlayAction(
        private val overlay: View,
        private val progressBar: View)
    : () -> Unit {

    override fun invoke() = hideOverlay()

    fun hideOverlay() {
        overlay.isClickable = false
        progressBar.visibility = View.GONE
    }
}
