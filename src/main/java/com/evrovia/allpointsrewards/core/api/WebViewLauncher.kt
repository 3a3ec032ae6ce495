package com.evrovia.allpointsrewards.core.api

import android.app.Activity
import com.evrovia.allpointsrewards.core.config.privacyPolicyUrl
import com.evrovia.allpointsrewards.core.config.termsAndConditionsUrl
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity

/** Opens the terms URL in [WebViewActivity]; returns null when no URL is configured. */
fun Activity.openTerms(): Unit? =
    termsAndConditionsUrl?.let { openUrl(this, it) }

/** Opens the privacy URL in [WebViewActivity]; returns null when no URL is configured. */
fun Activity.openPrivacy(): Unit? =
    privacyPolicyUrl?.let { openUrl(this, it) }

/**
 * Shared by openTerms and openPrivacy, which call it only when their URL is non-null; the third
 * argument is always empty.
 */
private fun openUrl(activity: Activity, url: String) {
        WebViewActivity.startWithUrl(activity, url, "")
}
