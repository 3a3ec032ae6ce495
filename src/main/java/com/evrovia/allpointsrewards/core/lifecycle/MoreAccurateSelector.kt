/*
 * Reducer that keeps the location with the smaller accuracy radius; on a tie the second one wins.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import io.reactivex.functions.BiFunction

internal object MoreAccurateSelector : BiFunction<Location, Location, Location> {

    override fun apply(first: Location, second: Location) = if (first.accuracy < second.accuracy) first else second

}
