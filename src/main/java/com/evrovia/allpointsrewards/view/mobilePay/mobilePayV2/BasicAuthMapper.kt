/*
 * Turns a Tokens value into a "Basic ..." header string for use as a mapping step.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.util.Base64
import com.evrovia.allpointsrewards.model.Tokens
import java.nio.charset.StandardCharsets
import io.reactivex.functions.Function

internal object BasicAuthMapper : Function<Tokens, String> {

    fun toBasicAuthHeader(tokens: Tokens): String {
        val decodedApiBytes = Base64.decode(tokens.apiToken, Base64.NO_WRAP)
        val decodedValues = String(decodedApiBytes, StandardCharsets.UTF_8)
        // The decoded apiToken must contain a colon, else index 1 throws; "a:b:c" yields "Basic
        // b".
        return "Basic ${decodedValues.split(":")[1]}"
    }

    override fun apply(tokens: Tokens): String {
        return toBasicAuthHeader(tokens)
    }
}
