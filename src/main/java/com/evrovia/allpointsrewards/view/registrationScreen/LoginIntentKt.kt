/*
 * Builds the LoginActivity intent, carrying the optional follow-on intent as its EXTRA_INTENT.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent

fun getLoginIntent(context: Context, intent: Intent?) =
    Intent(context, LoginActivity::class.java)
        .putExtra(Intent.EXTRA_INTENT, intent)
