/*
 * A base for YouTube player screens, where subclasses supply the player provider. On an
 * initialization failure that the user can recover from, it shows the library's error dialog. When
 * that dialog's result returns, it calls initialize again on the same provider with this activity
 * as listener. Any other failure shows a long toast with the error text.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.widget.Toast
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.evrovia.giant.R

/**
 * Parent activity, provides a YouTubeApiKey and handles initialization failures.
 */
abstract class YouTubePlayerActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {

    /**
     * Used again for the retry, so it must return the same provider that was first initialized.
     */
    protected abstract val player: YouTubePlayer.Provider

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The retry runs for any result code on this request, even if the user cancelled. Other
        // request codes are ignored.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            player.initialize("YOUR_YOUTUBE_API_KEY", this)
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorReason: YouTubeInitializationResult) {
        if (errorReason.isUserRecoverableError) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show()
        } else {
            // The result's toString is passed as the format argument of error_youtube.
            val errorMessage = getString(R.string.error_youtube, errorReason.toString())
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * This code is shared by getErrorDialog and onActivityResult, so the dialog's result can
         * be recognised when it returns.
         */
        private val RECOVERY_DIALOG_REQUEST = 1
    }
}
