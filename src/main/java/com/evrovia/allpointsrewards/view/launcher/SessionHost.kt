/*
 * Hosts expose a SearchState, which callers read back through session.
 */
package com.evrovia.allpointsrewards.view.launcher

interface SessionHost {
    val searchToolbarMixin: SearchState
    val session: SearchState get() = searchToolbarMixin
}
