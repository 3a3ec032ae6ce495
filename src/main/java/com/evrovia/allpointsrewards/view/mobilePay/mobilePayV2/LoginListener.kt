/*
 * Implemented by the host activity; LoginFragment calls it after the fourth PIN digit.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface LoginListener {
    fun onLoginSubmit(email: String,
                      pin: String,
                      rememberMe: Boolean)
}
