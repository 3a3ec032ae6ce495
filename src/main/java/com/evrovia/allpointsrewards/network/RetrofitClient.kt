/*
 * Builds a Retrofit instance lazily, on first access, from the base URL and OkHttp client, with
 * the RxJava2 call adapter.
 */
package com.evrovia.allpointsrewards.network

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * For creating Retrofit instances
 */
class RetrofitClient(private val baseUrl: String,
                     private val okHttpClient: OkHttpClient) {
    val retrofit: Retrofit by lazy {
        // Scalars precedes Gson, so String and primitive bodies take the scalars converter and
        // other types reach Gson.
        Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }
}
