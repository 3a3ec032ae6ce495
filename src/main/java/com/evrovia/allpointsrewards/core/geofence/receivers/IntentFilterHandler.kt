package com.evrovia.allpointsrewards.core.geofence.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import com.evrovia.allpointsrewards.core.geofence.services.GeofencingJobService

/**
 * Receiver that listens for device restarts and location provider changes.
 *
 * This Receiver ensures Geofences are initialized immediately upon reboot of the device.
 */
class IntentFilterHandler : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(IntentFilterHandler::class.java.simpleName, "Geo: IntentFilterHandler::onReceive")
        when (intent?.action) {
            // Boot, location provider changes and the quick-boot action all re-register geofences.
            // Any other action, or a null intent, is ignored.
            Intent.ACTION_BOOT_COMPLETED, LocationManager.PROVIDERS_CHANGED_ACTION, "android.intent.action.QUICKBOOT_POWERON" -> {
                GeofencingJobService.reregisterGeofences()
            }
        }
    }
}
