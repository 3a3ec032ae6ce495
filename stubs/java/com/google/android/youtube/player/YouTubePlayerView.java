/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (not served by any registry): a
 * FrameLayout whose initialize hands the listener a plain player at once; the player shows the
 * id of the video cued as text in the view.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        final TextView videoText = new TextView(getContext());
        removeAllViews();
        addView(videoText);
        listener.onInitializationSuccess(this, videoId -> videoText.setText(videoId), false);
    }
}
