/*
 * Turns the fused provider's last-location task into a Single result. On success, the possibly
 * missing cached location is wrapped as an Option, so getFreshLocation can treat it as empty
 * rather than as an error. On failure, the task's exception is forwarded.
 */
package com.evrovia.allpointsrewards.core.lifecycle

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.toOption
import io.reactivex.SingleEmitter

internal class LastLocationCompleteListener(private val task: Task<Location>, private val singleEmitter: SingleEmitter<Option<Location>>) : OnCompleteListener<Location> {

    override fun onComplete(it: Task<Location>) {
        when {
            task.isSuccessful -> singleEmitter.onSuccess(task.result.toOption())
            else -> singleEmitter.onError(task.exception!!)
        }
    }

}
