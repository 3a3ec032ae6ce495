/*
 * Reads and writes app and session settings through SharedPreferences. Login data (the logged-in
 * flag, password, user key, session key, guid and emails) lives in the application's login
 * preferences. Geofence throttle times, mobile pay POS config, sidebar links, reward count and
 * country code live in its default preferences. A separate tutoria_shared_pref file holds the app
 * information flag, and per-user values go to a file named after the logged-in user key. Writes
 * use apply, so memory updates at once and disk is written in the background; clearSession wipes
 * only the login file.
 */
package com.evrovia.allpointsrewards.core.session

import android.content.Context
import android.content.SharedPreferences

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

import io.reactivex.Single

import java.util.concurrent.TimeUnit

object SessionPreferences {
    /**
     * Returns true when the stored entry time for this geofence is less than one minute before
     * now. For example, a last entry at 1,000,000 ms checked at 1,030,000 ms gives 30,000 <
     * 60,000, so it is throttled. This method only reads; callers record an entry with
     * setGeofenceThrottle.
     */
    fun isGeofenceThrottled(geofenceId: Int): Boolean {
        val key = "${geofenceId}_geofence_enter_throttle"
        val now = System.currentTimeMillis()
        val pref = AllPointRewardsApplication.instance.defaultSharedPreferences
        // An id that was never recorded reads as 0, so the elapsed time is the whole clock value
        // and the check returns false.
        val lastEnterTime = pref.getLong(key, 0)

        // still within a minute of the last entry
        if ((now - lastEnterTime) < TimeUnit.MINUTES.toMillis(1)) {
            return true
        }
        return false
    }

    /**
     * The key must match the format built in isGeofenceThrottled, which gives one key per geofence
     * id.
     */
    fun setGeofenceThrottle(geofenceId: Int, entryMillis: Long) {
        val pref = AllPointRewardsApplication.instance.defaultSharedPreferences
        pref.edit().putLong("${geofenceId}_geofence_enter_throttle", entryMillis).apply()
    }

    private const val IS_LOGGED_IN = "is_logged_in"

    /**
     * Returns false when nothing was saved and after clearSession.
     */
    fun isLoggedIn(): Boolean {
        return AllPointRewardsApplication.instance.loginSharedPreferences.getBoolean(IS_LOGGED_IN, false)
    }

    fun setPassword(password: String) {
        var sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        sharedPreferences.edit().putString("loggedin_password", password).apply()
    }

    /**
     * take(1) followed by singleOrError turns the preference's change stream into its current
     * value, emitted once, so subscribers do not follow later writes.
     */
    fun getMobilePayPosConfig(): Single<String> {
        val sharedPreferences = AllPointRewardsApplication.instance.rxDefaultSharedPreferences
        val mobilePayPosConfig = sharedPreferences.getString("mobile_pay_pos_config").asObservable()
            .take(1)
            .singleOrError()
        return mobilePayPosConfig
    }

    fun setMobilePayPosConfig(config: String) {
        AllPointRewardsApplication.instance
            .defaultSharedPreferences
            .edit()
            .putString("mobile_pay_pos_config", config)
            .apply()
    }

    /**
     * Uses the same one-shot read as getMobilePayPosConfig.
     */
    fun getSidebarLinks(): Single<String> {
        val sharedPreferences = AllPointRewardsApplication.instance.rxDefaultSharedPreferences
        val links = sharedPreferences.getString("sidebar_links").asObservable()
            .take(1)
            .singleOrError()
        return links
    }

    fun setSidebarLinks(links: String) {
        AllPointRewardsApplication.instance
            .defaultSharedPreferences
            .edit()
            .putString("sidebar_links", links)
            .apply()
    }

    /**
     * Returns zero when no count has been saved.
     */
    fun getRewardCount(): Int {
        val sharedPreferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        return sharedPreferences.getInt("reward_count_pref", 0)
    }

    fun setRewardCount(rewardCount: Int) {
        var sharedPrefs = AllPointRewardsApplication.instance.defaultSharedPreferences
        sharedPrefs.edit().putInt("reward_count_pref", rewardCount).apply()
    }

    fun getCountryCode(): String? {
        val sharedPreferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        return sharedPreferences.getString("country_code_pref", null)
    }

    fun setCountryCode(countryCode: String) {
        var sharedPrefs = AllPointRewardsApplication.instance.defaultSharedPreferences
        sharedPrefs.edit().putString("country_code_pref", countryCode).apply()
    }

    /**
     * Returns zero when no retrieval time has been saved.
     */
    fun getCountryCodeRetrievalTime(): Long {
        val sharedPreferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        return sharedPreferences.getLong("country_code_retrieval_time_pref", 0)
    }

    fun setCountryCodeRetrievalTime(retrievalTime: Long?) {
        val defaultSharedPreferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        val editor: SharedPreferences.Editor = defaultSharedPreferences.edit()
        // The !! throws a NullPointerException when retrievalTime is null, before anything is
        // written.
        editor.putLong("country_code_retrieval_time_pref", retrievalTime!!).apply()
    }

    /**
     * Returns the sessionKey that saveLoginSession stores under this key.
     */
    fun getConsumerId(): String? {
        val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        return sharedPreferences.getString("loggedin_consumer_id", null)
    }

    fun setLoggedInEmail(email: String?) {
        val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        sharedPreferences.edit().putString("loggedin_email_id", email).apply()
    }

    /**
     * Falls back to the logged-in email when no separate mobile pay email has been saved. Both
     * keys live in the login file, so after clearSession this returns null.
     */
    fun getMobilePayEmail(): String? {
        var sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        val defaultEmail = LoggedInEmail.load()
        return sharedPreferences.getString("mobile_pay_email_id", defaultEmail?.email)
    }

    fun setMobilePayEmail(email: String) {
        val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        sharedPreferences.edit().putString("mobile_pay_email_id", email).apply()
    }

    /**
     * Removes every key in the login preferences, including is_logged_in, password, user key, guid
     * and both emails. The default preferences, the tutorial file, the per-user files and the
     * session key held by AllPointRewardsApplication are not touched here.
     */
    fun clearSession() {
        var sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Stored in its own file, so clearSession keeps it; isAppInformationShown reads false until
     * this has been called.
     */
    fun setAppInformationShown(isDontShow: Boolean, appInfoContext: Context) {
        val sharedPreferencesApp = appInfoContext.getSharedPreferences(
            "tutoria_shared_pref",
            Context.MODE_PRIVATE
        )
        val editor =
            sharedPreferencesApp.edit()
        editor.putBoolean("app_information", isDontShow)
        editor.apply()
    }

    fun isAppInformationShown(getAppInfoContext: Context): Boolean {
        val sharedPreferences = getAppInfoContext.getSharedPreferences(
            "tutoria_shared_pref",
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getBoolean("app_information", false)
    }

    /**
     * Writes all login fields through one editor so they are applied together; a null string
     * argument removes its key rather than storing a value.
     */
    fun saveLoginSession(
        isLoggedIn: Boolean,
        password: String?,
        userKey: String?,
        sessionKey: String?,
        email: String?,
        guid: String?
    ) {
        // The session key is set on the application object before the preferences write, and the
        // same value is saved as loggedin_consumer_id.
        AllPointRewardsApplication.setSessionKey(sessionKey)
        var sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        val editor = sharedPreferences.edit()
        editor.putBoolean(IS_LOGGED_IN, isLoggedIn)
        editor.putString("loggedin_password", password)
        editor.putString("loggedin_userkey", userKey)
        editor.putString("loggedin_consumer_id", sessionKey)
        editor.putString("loggedin_user_guid", guid)
        editor.putString("loggedin_email_id", email)
        editor.apply()
    }

    fun setUserGuid(guid: String) {
        val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        sharedPreferences.edit().putString("loggedin_user_guid", guid).apply()
    }

    fun getUserGuid(): String? {
        val sharedPreferences = AllPointRewardsApplication.instance.loginSharedPreferences
        return sharedPreferences.getString("loggedin_user_guid", null)
    }

    /**
     * Values written while logged out go to the not_login_data file. Because the file name changes
     * with the user key, those values are not seen after login.
     */
    fun putUserPreference(context: Context, token: String?, key: String) {
        // preferences file per logged-in user key, shared fallback when logged out
        val userKey = LoggedInUserKey.load()?.userKey ?: "not_login_data"
        val sharedPrefs = context.getSharedPreferences(
            userKey,
            Context.MODE_PRIVATE
        )
        val editor =
            sharedPrefs.edit()
        editor.putString(key, token)
        editor.apply()
    }

    /**
     * Reads from the file that putUserPreference chooses for the current user key, and returns
     * defaultValue when the key is absent there.
     */
    fun getUserPreference(context: Context, key: String, defaultValue: String?): String? {
        val userKey = LoggedInUserKey.load()?.userKey ?: "not_login_data"
        val sharedPrefs = context.getSharedPreferences(
            userKey,
            Context.MODE_PRIVATE
        )
        return sharedPrefs.getString(key, defaultValue)
    }
}
