/*
 * Wraps each found location in Option.some; requestLocationOption supplies Option.none when
 * nothing qualifies.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import com.evrovia.allpointsrewards.rx.option.Option
import io.reactivex.functions.Function

internal object LocationOptionMapper : Function<Location, Option<Location>> {

    override fun apply(location: Location) = Option.some(location)

}
