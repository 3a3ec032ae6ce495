package com.evrovia.allpointsrewards.network

import f.a.a.h
import f.b.a.a_2
import f.b.b.c_2

import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * For creating Retrofit instances
 */
class RetrofitClient(private val baseUrl: String,
                     private val okHttpClient: OkHttpClient) {
    /**
     * Built once on first access, then reused. Retrofit tries converter factories in the order
     * they are added.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(c_2.a())
            .addConverterFactory(a_2.a())
            .addCallAdapterFactory(h.a())
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }
}
