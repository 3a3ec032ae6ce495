/*
 * Holds the activity and its MobilePay menu item, plus a preference listener that recomputes the
 * item's visibility when either of two MobilePay feature keys changes. Other keys are ignored.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.content.SharedPreferences
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class MobilePayMenuState(
    val activity: AppCompatActivity
) {
    var menuItem: MenuItem? = null

    val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "featurePayAtPump_MobilePay" -> onPreferencesChanged(this)
            "featurePayInStore_MobilePay" -> onPreferencesChanged(this)
            else -> {
            }
        }
    }
}
