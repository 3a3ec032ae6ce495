package com.evrovia.allpointsrewards.network

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory as h
import retrofit2.converter.gson.GsonConverterFactory as a_2
import retrofit2.converter.scalars.ScalarsConverterFactory as c_2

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
            .addConverterFactory(c_2.create())
            .addConverterFactory(a_2.create())
            .addCallAdapterFactory(h.create())
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }
}
