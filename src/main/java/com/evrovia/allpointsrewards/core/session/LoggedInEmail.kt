/*
 * Wraps the email stored under loggedin_email_id in the login preferences; load returns null when
 * no email is stored, and the private constructor means instances come only from load.
 */
package com.evrovia.allpointsrewards.core.session

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

class LoggedInEmail private constructor(val email: String) {
    companion object Factory {
        fun load(): LoggedInEmail? {
            val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
            val email: String? = sharedPreferences.getString("loggedin_email_id", null)
            return email?.let { LoggedInEmail(it) }
        }
    }
}
