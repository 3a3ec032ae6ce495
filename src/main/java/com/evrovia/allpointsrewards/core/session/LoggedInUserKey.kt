package com.evrovia.allpointsrewards.core.session

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

class LoggedInUserKey private constructor(val userKey: String) {
    companion object Factory {
        fun load(): LoggedInUserKey? {
            val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
            val userKey: String? = sharedPreferences.getString("loggedin_userkey", null)
            return userKey?.let { LoggedInUserKey(it) }
        }
    }
}

/** The logged-in user key, named by what the server calls it (X-LoginId). */
typealias LoginId = LoggedInUserKey
