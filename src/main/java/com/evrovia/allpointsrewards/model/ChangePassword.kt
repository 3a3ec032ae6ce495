/*
 * Request body holding the current password and the new password entered twice.
 */
package com.evrovia.allpointsrewards.model

class ChangePassword(
    val currentPassword: String,
    val newPassword: String,
    val newPasswordConfirmation: String,
)
