package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose the LoginState used by requestLogin and handleActivityResult.
 */
interface ActivityHost {
    val loginState: LoginState
}
