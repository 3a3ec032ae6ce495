/*
 * Side effect on each location that getFreshLocation emits: hands it to
 * MixpanelUpdateLocationWorker.enqueueLocationSync, leaving the stream unchanged.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelUpdateLocationWorker
import io.reactivex.functions.Consumer

internal object MixpanelLocationConsumer : Consumer<Location> {

    override fun accept(location: Location) {
        MixpanelUpdateLocationWorker.enqueueLocationSync(location)
    }
}
