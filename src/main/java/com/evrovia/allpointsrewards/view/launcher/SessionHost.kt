package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a SearchState through the session property.
 */
interface SessionHost {
    val session: SearchState
}
