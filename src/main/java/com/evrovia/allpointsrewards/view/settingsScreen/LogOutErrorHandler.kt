package com.evrovia.allpointsrewards.view.settingsScreen

import io.reactivex.functions.Consumer as f_2
import com.evrovia.allpointsrewards.view.logThrowable

/**
 * Failures are only logged; the user sees no message.
 */
internal object LogOutErrorHandler : f_2<Throwable> {
    override fun accept(it: Throwable) {
        logThrowable(it)
    }
}
