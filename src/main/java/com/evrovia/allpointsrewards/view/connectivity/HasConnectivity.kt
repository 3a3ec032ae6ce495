/*
 * Implementers supply connectivityMixin; connectivityHost defaults to it and is the property the
 * connectivity functions use.
 */
package com.evrovia.allpointsrewards.view.connectivity

interface HasConnectivity {
    val connectivityMixin: ConnectivityHost
    val connectivityHost: ConnectivityHost get() = connectivityMixin
}

typealias HasConnectivityMixin = HasConnectivity
