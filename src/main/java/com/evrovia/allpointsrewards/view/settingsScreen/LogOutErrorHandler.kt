/*
 * Passes each throwable it receives to logThrowable; the settings screen uses it as the error
 * callback of the logout flow.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import io.reactivex.functions.Consumer
import com.evrovia.allpointsrewards.view.logThrowable

internal object LogOutErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        logThrowable(it)
    }
}
