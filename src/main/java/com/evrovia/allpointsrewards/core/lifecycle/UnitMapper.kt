/*
 * Discards the settings response, so a satisfied settings check becomes a plain Unit signal.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import com.google.android.gms.location.LocationSettingsResponse
import io.reactivex.functions.Function

internal object UnitMapper : Function<LocationSettingsResponse, Unit> {

    override fun apply(it: LocationSettingsResponse) {
    }

}
