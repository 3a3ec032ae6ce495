/*
 * Holds the launcher activity's preferences, feature container and login flag, plus two preference
 * listeners that call rebuildItems. The lateinit fields must be assigned before first read, or
 * Kotlin throws UninitializedPropertyAccessException.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.getFeatureKey

class LauncherPreferencesState(val activity: AppCompatActivity) {
    lateinit var sharedPreferences: android.content.SharedPreferences
    lateinit var loginSharedPreferences: android.content.SharedPreferences
    lateinit var featureItems: android.widget.LinearLayout
    var loggedIn: Boolean = false
    var featureList: List<LauncherItem> = emptyList()

    /**
     * Reacts only to the MobileId, MobilePay and CheckIn feature keys and the reward account state
     * key; any other key is ignored.
     */
    val preferenceListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == getFeatureKey(Feature.MobileId) ||
            key == "rewardAccountStateKey" ||
            key == getFeatureKey(Feature.MobilePay) ||
            key == getFeatureKey(Feature.CheckIn)
        ) {
            rebuildItems()
        }
    }

    val loginPreferenceListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "is_logged_in") {
            // A login change passes true, unlike the feature listener's plain call.
            rebuildItems(true)
        }
    }
}
