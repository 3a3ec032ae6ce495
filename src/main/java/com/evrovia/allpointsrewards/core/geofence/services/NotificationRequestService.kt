/*
 * Posts a place notification request to a fixed web service endpoint, on the IntentService worker
 * thread. The companion start packs the arguments into an Intent, but only while a session is
 * logged in. onHandleIntent reads them back and passes them to sendNotification. A timestamp in
 * shared preferences debounces requests: while the current time is before it, nothing is sent, and
 * a response carrying DebounceSeconds moves that timestamp forward.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.gson.JsonSyntaxException
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.NotificationResponse
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.core.debug.DebugLogger
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.postText
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import okhttp3.RequestBody
import okhttp3.MediaType
import java.util.concurrent.TimeUnit

/**
 * Service for sending the notification request for a place
 *
 */
class NotificationRequestService : IntentService(NotificationRequestService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        // Null intents and any other action are ignored. Missing extras fall back to 0 for placeId
        // and 0.0 for the coordinates, while the string extras stay null.
        if (intent != null && intent.action == ACTION_sendNotification) {
            val loginId = intent.getStringExtra(EXTRA_loginId)
            val placeId = intent.getIntExtra(EXTRA_placeId, 0)
            val latitude = intent.getDoubleExtra(EXTRA_latitude, 0.0)
            val longitude = intent.getDoubleExtra(EXTRA_longitude, 0.0)
            val appRetailerId = intent.getStringExtra(EXTRA_appRetailerId)
            // The non-null assertion holds for intents built by start, whose appVersion parameter
            // is a non-null String.
            val appVersion = intent.getStringExtra(EXTRA_AppVersion)!!
            val deviceToken = intent.getStringExtra(EXTRA_deviceToken)

            sendNotification(loginId, placeId, latitude, longitude, appRetailerId, appVersion, deviceToken)
        }
    }

    private fun sendNotification(loginId: String?, placeId: Int, latitude: Double, longitude: Double,
                                 appRetailerId: String?, appVersion: String, deviceToken: String?) {
        Log.d(NotificationTags.tag, "Geo: sendNotification()")

        val sharedPrefs = AllPointRewardsApplication.instance.defaultSharedPreferences
        // A missing preference reads as 0, so nothing is debounced at first. Example:
        // DebounceSeconds 300 received at time T blocks every call until T + 300000 ms.
        val debounceUntil = sharedPrefs.getLong(getString(R.string.pref_drop_send_notification_until), 0)
        if (System.currentTimeMillis() < debounceUntil) {
            Log.d(NotificationTags.tag, "Geo: sendNotification(); debounced")
            return
        }

        val uriBuilder = Uri.parse("https://ws.service.example/").buildUpon()
                .appendPath("ComponentsService.svc")
                .appendPath("SendNotification")

        val uri = uriBuilder
                .build()

        // The keys are the request body's field names. OSType comes from a string resource, not
        // from the intent.
        val requestJson = mapOf(
                "LoginId" to loginId,
                "PlaceId" to placeId,
                "Latitude" to latitude,
                "Longitude" to longitude,
                "AppRetailerId" to appRetailerId,
                "OSType" to getString(R.string.OS),
                "AppVersion" to appVersion,
                "DeviceToken" to deviceToken)
                .toJson()

        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson)

        // postText yields an Either. A Left failure is only printed, so the debounce stays
        // unchanged and a later call will try again.
        when (val result = postText(uri, requestBody)) {
            is Either.Left -> {
                Log.d(NotificationTags.tag, "Geo: sendNotification(); error occurred")
                result.value.printStackTrace()
            }
            is Either.Right -> {
                // A body that fails to parse leaves responseJson null, so no debounce is set; the
                // parse error is printed and logged.
                var responseJson: NotificationResponse? = null
                try {
                    responseJson = gsonInstance.fromJson(result.value, NotificationResponse::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    DebugLogger().logMessage()
                    logThrowable(e)
                }

                // Only a non-null DebounceSeconds updates the stored timestamp. A value of 0 sets
                // it to the current time, which has already passed by the next call.
                responseJson?.DebounceSeconds?.toLong()?.let { seconds ->
                    sharedPrefs.edit()
                            .putLong(getString(R.string.pref_drop_send_notification_until), System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds))
                            .apply()

                    Log.d(NotificationTags.tag, "Geo: sendNotification(); set debounce to $seconds seconds")
                }
            }
        }
    }

    companion object {

        /**
         * start and onHandleIntent share these action and extra keys. A key that differs between
         * the two sides reads back as its default value.
         */
        private const val ACTION_sendNotification = "com.evrovia.allpointsrewards.core.geofence.services.action.sendNotification"

        private const val EXTRA_loginId = "com.evrovia.allpointsrewards.core.geofence.services.extra.loginId"
        private const val EXTRA_placeId = "com.evrovia.allpointsrewards.core.geofence.services.extra.placeId"
        private const val EXTRA_latitude = "com.evrovia.allpointsrewards.core.geofence.services.extra.latitude"
        private const val EXTRA_longitude = "com.evrovia.allpointsrewards.core.geofence.services.extra.longitude"
        private const val EXTRA_appRetailerId = "com.evrovia.allpointsrewards.core.geofence.services.extra.appRetailerId"
        private const val EXTRA_AppVersion = "com.evrovia.allpointsrewards.core.geofence.services.extra.AppVersion"
        private const val EXTRA_deviceToken = "com.evrovia.allpointsrewards.core.geofence.services.extra.deviceToken"

        /**
         * Starts this service to perform send notification action with given args
         * If the service is already performing a task this action will be queued.
         *
         */
        fun start(context: Context, loginId: String?, placeId: Int, latitude: Double, longitude: Double,
                  appRetailerId: String?, appVersion: String, deviceToken: String?) {
            // When no session is logged in, the request is dropped and nothing is queued.
            if (SessionPreferences.isLoggedIn()) {
                Intent(context, NotificationRequestService::class.java)
                        .setAction(ACTION_sendNotification)
                        .putExtra(EXTRA_loginId, loginId)
                        .putExtra(EXTRA_placeId, placeId)
                        .putExtra(EXTRA_latitude, latitude)
                        .putExtra(EXTRA_longitude, longitude)
                        .putExtra(EXTRA_appRetailerId, appRetailerId)
                        .putExtra(EXTRA_AppVersion, appVersion)
                        .putExtra(EXTRA_deviceToken, deviceToken)
                        .let(context::startService)
            }
        }
    }
}
