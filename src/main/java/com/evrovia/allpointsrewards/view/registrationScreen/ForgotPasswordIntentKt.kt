/*
 * Builds the intent that opens ForgotPasswordActivity, passing the given email, possibly null, as
 * "validEmail".
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Context
import android.content.Intent

fun getForgotPasswordIntent(context: Context, email: String?) =
    Intent(context, ForgotPasswordActivity::class.java)
        .putExtra("validEmail", email)
