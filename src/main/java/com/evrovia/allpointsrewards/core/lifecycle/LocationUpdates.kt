/*
 * Streams live high-accuracy fused location updates from the application context, and fails the
 * stream when fine-location permission is missing. Updates arrive through UpdateCallback and are
 * stopped through RemoveUpdatesListener.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.util.concurrent.TimeUnit

internal object LocationUpdates : ObservableOnSubscribe<Location> {

    override fun subscribe(emitter: ObservableEmitter<Location>) {
        with(AllPointRewardsApplication.instance) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val client = LocationServices.getFusedLocationProviderClient(this)
                val callback = UpdateCallback(emitter, client)
                // Set before requesting updates, so disposing the stream at any point unregisters
                // the callback.
                emitter.setCancellable(RemoveUpdatesListener(client, callback))
                // Asks for a fix about every second, accepting them as often as every 200 ms. With
                // a null looper, the calling thread's looper delivers the results.
                client.requestLocationUpdates(
                        LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setInterval(TimeUnit.SECONDS.toMillis(1))
                                .setFastestInterval(200L),
                        callback,
                        null)
            } else {
                emitter.onError(Exception("location permission denied"))
            }
        }
    }

}
