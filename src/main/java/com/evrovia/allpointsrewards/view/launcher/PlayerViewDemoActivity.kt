/*
 * Plays one YouTube video. onCreate initializes the YouTubePlayerView with this activity as its
 * listener. On success, the id taken from the "VideoUrl" extra is cued. The player property gives
 * the base class the same view as its provider.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.os.Bundle
import android.view.Window
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.evrovia.giant.R

class PlayerViewDemoActivity  : YouTubePlayerActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires this before setContentView, and calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.playerview_demo)
        val playerView = findViewById<YouTubePlayerView>(R.id.youtube_view)
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this)
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider,
                                         player: YouTubePlayer, wasRestored: Boolean) {
        // A restored player is left alone, so it keeps its video and position.
        if (!wasRestored) {
            player.cueVideo(intent.getStringExtra("VideoUrl"))
        }
    }

    override val player: YouTubePlayer.Provider get() {
        return findViewById<YouTubePlayerView>(R.id.youtube_view)
    }

}
