package com.evrovia.allpointsrewards.view.launcher

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The Application the manifest names. Local runs and tests set the system property `rewards.server`
 * (for example http://127.0.0.1:8080): every request of the app's HTTP clients then goes to that server,
 * with its path and query kept and the host the code named in the X-Original-Host header; the
 * response carries the request the code made, so the app keeps seeing the address it named.
 * Without the property the app talks to the addresses written in the code.
 */
open class RewardsApplication : AllPointRewardsApplication() {

    override fun OkHttpClient.Builder.configureBuilder(): OkHttpClient.Builder {
        System.getProperty("rewards.server")?.let { HttpUrl.get(it) }?.let { addInterceptor(LocalServerInterceptor(it)) }
        return this
    }

    private class LocalServerInterceptor(private val server: HttpUrl) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
            return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url().host()).build())
                .newBuilder().request(request).build()
        }
    }
}
