/*
 * Stores the places status and a single geofence in the application's default shared preferences,
 * under keys read from string resources. The receiving Context is used only to look up those key
 * strings. saveGeofence writes the geofence as JSON, and loadGeofence parses it back, returning
 * null when nothing is stored or the text does not parse.
 */
package com.evrovia.allpointsrewards.core.geofence.prefs

import android.content.Context
import com.google.gson.JsonSyntaxException
import com.evrovia.allpointsrewards.core.geofence.services.PlacesStatus
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.gsonInstance as gson
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.giant.R

fun Context.saveStatus(placesStatus: PlacesStatus) {
    // apply() updates memory at once and writes to disk in the background, so no write result is
    // reported.
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
            .putString(getString(R.string.pref_places_status_key), placesStatus.name)
            .apply()
}

fun Context.saveGeofence(geofence: SimpleGeofence) {
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
            .putString(getString(R.string.pref_db_geofence), geofence.toJson())
            .apply()
}

fun Context.loadGeofence(): SimpleGeofence? {
    return AllPointRewardsApplication.instance.defaultSharedPreferences
            .getString(getString(R.string.pref_db_geofence), "")
            .nullIfBlank()
            ?.let {
                // A stored value that cannot be parsed is treated as no geofence
                val result: Either<JsonSyntaxException, SimpleGeofence> = try {
                    Either.right(gson.fromJson(it, SimpleGeofence::class.java))
                } catch (e: JsonSyntaxException) {
                    Either.left(e)
                }
                result
            }
            ?.let {
                // A parse failure (Left) and a missing value both end as null, so callers cannot
                // tell a corrupt entry from an absent one.
                when (it) {
                    is Either.Left -> null
                    is Either.Right -> it.value
                }
            }
}
