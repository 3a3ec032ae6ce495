/*
 * A Single source that fails each subscriber at once with LocationUnavailableException;
 * getLocation switches to it when no fix qualifies.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import io.reactivex.SingleObserver
import io.reactivex.SingleSource

internal object ErrorOnSubscribe : SingleSource<Location> {

    override fun subscribe(observer: SingleObserver<in Location>) {
        observer.onError(LocationUnavailableException())
    }

}
