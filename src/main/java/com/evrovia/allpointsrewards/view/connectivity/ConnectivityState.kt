/*
 * The two outcomes a check can deliver: the network is available, or the user cancelled the
 * offline dialog.
 */
package com.evrovia.allpointsrewards.view.connectivity

sealed class ConnectivityState {
    object ConnectedState : ConnectivityState()
    object DismissedState : ConnectivityState()
}
