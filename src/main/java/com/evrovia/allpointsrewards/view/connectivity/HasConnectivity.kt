package com.evrovia.allpointsrewards.view.connectivity

/**
 * Activities implement this so the connectivity extensions, and fragments through their activity,
 * can reach the host.
 */
interface HasConnectivity {
    val connectivityHost: ConnectivityHost
}
