package com.evrovia.allpointsrewards.network

import androidx.core.os.LocaleListCompat

import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.giant.R

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp3 Interceptor to apply multiple headers from Retrofit
 *
 * @param headers map of string header name and value
 */
class HeadersInterceptor(private val headers: Map<String, String>): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Copied so that additions made per request never touch the shared map. The language and
        // GUID entries below replace any same-named entries from it.
        val builder = headers.toMutableMap()
        // Append headers that should persist between all calls
        builder.put(getStringRes(R.string.accept_language_header), LocaleListCompat.getDefault().toLanguageTags())
        // Left out when no user GUID is stored.
        SessionPreferences.getUserGuid()?.let { guid ->
            builder.put(getStringRes(R.string.user_guid_header), guid)
        }
        val request = chain.request().newBuilder()
        builder.forEach {
            request.header(it.key, it.value)
        }
        return chain.proceed(request.build())
    }
}
