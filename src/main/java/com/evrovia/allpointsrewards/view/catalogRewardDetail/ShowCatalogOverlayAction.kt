/*
 * Starts the loading state: the overlay becomes clickable, so it takes touches, and the progress
 * bar appears.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.view.View

internal class ShowCatalogOverlayAction(
        private val overlay: View,
        private val progressBar: View)
    : () -> Unit {

    override fun invoke() = showOverlay()

    fun showOverlay() {
        overlay.isClickable = true
        progressBar.visibility = View.VISIBLE
    }
}
