/*
 * Wraps the password stored under loggedin_password in the login preferences; load returns null
 * when none is stored, and the private constructor means instances come only from load.
 */
package com.evrovia.allpointsrewards.core.session

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

class LoggedInPassword private constructor(val password: String) {
    companion object Factory {
        fun load(): LoggedInPassword? {
            val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
            val password: String? = sharedPreferences.getString("loggedin_password", null)
            return password?.let { LoggedInPassword(it) }
        }
    }
}
