package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen

/**
 * Skip finishes with the dashboard intent because skipStartsNextIntent is set.
 */
val Context.registerWithDashboardIntent
    get() =
        Intent(this, RegisterActivity::class.java)
            .putExtra("showSkipKey", true)
            .putExtra(Intent.EXTRA_INTENT, Intent(this, MyDashboardScreen::class.java))
            .putExtra("skipStartsNextIntent", true)

// The next intent is returned as is only when it is set and the session check passes
fun getRegisterIntent(context: Context, intent: Intent?) =
    if (intent == null || !SessionPreferences.isLoggedIn())
        /**
         * The next intent rides along as an extra, so registration can continue to it.
         */
        Intent(context, RegisterActivity::class.java)
            .putExtra(Intent.EXTRA_INTENT, intent)
    else
        intent

/**
 * When the caller's intent is returned as is, showSkipKey is added to that same intent object.
 */
fun getRegisterSkipIntent(context: Context, intent: Intent? = null) =
    getRegisterIntent(context, intent).putExtra("showSkipKey", true)

// The same intents in the forms the callers use
@JvmName("getRegisterIntentFor") fun Context.getRegisterIntent(intent: Intent? = null) = getRegisterIntent(this, intent)
@JvmName("getRegisterSkipIntentFor") fun Context.getRegisterSkipIntent(intent: Intent? = null) = getRegisterSkipIntent(this, intent)
