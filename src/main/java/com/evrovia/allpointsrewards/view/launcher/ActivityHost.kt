/*
 * Hosts expose a LoginState; LoginIdHost derives it from loginIdMixin.
 */
package com.evrovia.allpointsrewards.view.launcher

interface ActivityHost {
    val loginState: LoginState
}

interface LoginIdHost : ActivityHost {
    val loginIdMixin: LoginState
    override val loginState: LoginState get() = loginIdMixin
}
