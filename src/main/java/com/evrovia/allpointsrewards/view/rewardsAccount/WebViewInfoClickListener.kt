/*
 * Opens the status URL in a WebViewActivity with a close icon when the card screen's info text is
 * tapped.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.view.View
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R

internal class WebViewInfoClickListener(val url: String, val color: Int, val activity: ModifyRewardCardActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        WebViewActivity.startWithUrl(activity, url, null, R.drawable.ic_close_white_24dp)
    }
}
