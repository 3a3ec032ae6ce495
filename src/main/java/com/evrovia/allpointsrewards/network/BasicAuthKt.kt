package com.evrovia.allpointsrewards.network

import android.util.Base64

import com.evrovia.allpointsrewards.core.session.LoggedInEmail
import com.evrovia.allpointsrewards.core.session.LoggedInPassword

/**
 * Get logged in username and password to create Basic Auth header
 */
fun currentAuthHeader(): String {
    val username = LoggedInEmail.load()?.email
    val password = LoggedInPassword.load()?.password
    return buildAuthHeader(username, password)
}

/**
 * Get the Base64 encoded Basic Auth header string for the given credentials
 */
fun buildAuthHeader(username: String?, password: String?): String {
    // Null parts become empty and both are trimmed, so " a " and "b" encode "a:b". NO_WRAP keeps
    // line breaks out of the header value.
    return "Basic ${Base64.encodeToString(
        "${username?.trim() ?: ""}:${password?.trim() ?: ""}".toByteArray(), Base64.NO_WRAP)}"
}
