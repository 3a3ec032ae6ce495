/*
 * Selects whether ProfileActivity runs sign-up or edit, passed as its name.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

enum class ProfileMode {
    SignUp,
    Edit
}
