/*
 * Ordinals are passed to finishWithResult, so entry order matters.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

enum class RegisterResult {
    BackPressed,
    Registered,
    Skipped
}
