/*
 * Provides two helpers that NotificationDisplayer calls for each message: channel registration for
 * Android O and later, and an id counter kept in the application's default shared preferences so
 * ids keep growing across process restarts.
 */
package com.evrovia.allpointsrewards.core.gcm

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object NotificationHelper {

    /***
     * Used to generate notification ids incrementally
     */
    @SuppressLint("ApplySharedPref")
    @JvmStatic
    fun nextNotificationId(): Int {
        val prefs = AllPointRewardsApplication.instance.defaultSharedPreferences
        // With 5 stored, the next id is 6, which is written back and returned; with nothing
        // stored, the first id is 2. commit() writes synchronously, so the value is saved before
        // the id is returned.
        val prevId: Int = prefs.getInt("notification_id", 1)
        val nextId = AtomicInteger(prevId).incrementAndGet()
        prefs.edit().putInt("notification_id", nextId).commit()
        return nextId
    }

    /**
     * Used to create notification channel during notification delivery. This is only
     * required for API version O and above
     */
    @JvmStatic
    fun createNotificationChannel(context: Context, importance: String, channel: NotificationChannelType, enableLights: Boolean, enableVibration: Boolean) {
        // NotificationChannel exists only from API 26; below that, the builder's priority applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Matching ignores case, so "low" gives IMPORTANCE_LOW; an unknown value gives
        // IMPORTANCE_DEFAULT.
        val newImportance = when (importance.uppercase(Locale.ROOT)) {
            "MIN" -> NotificationManager.IMPORTANCE_MIN
            "LOW" -> NotificationManager.IMPORTANCE_LOW
            "HIGH" -> NotificationManager.IMPORTANCE_HIGH
            "NONE" -> NotificationManager.IMPORTANCE_NONE
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }

        // Notifiction Channel - This feature is available only for android version Oreo & above.

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mChannel = NotificationChannel(channel.getChannelId(), channel.getChannelName(), newImportance)
        mChannel.apply {
            enableLights(enableLights)
            // The light color matches the toolbar color that NotificationDisplayer sets on the
            // notification.
            lightColor = ContextCompat.getColor(context, R.color.toolbar)
            enableVibration(enableVibration)
        }

        notificationManager.createNotificationChannel(mChannel)

    }


}
