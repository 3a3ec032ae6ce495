package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Interface for calling the basic auth endpoints
 */
interface ZiplineService {

    /**
     * Paths are relative to the Retrofit base URL. Every call takes the Authorization header value
     * from the caller and emits once through Single.
     */
    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/ActivateStorePump")
    fun activateStorePump(@Header ("Authorization") authHeader: String, @Body activateStorePump: ActivateStorePump)
            : Single<ActivateStorePumpResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/CancelCardTransaction")
    fun cancelCardTransaction(@Header ("Authorization") authHeader: String, @Body cancelCardTransaction: CancelCardTransaction)
            : Single<CancelCardTransactionResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/FindStores")
    fun findStores(@Header ("Authorization") authHeader: String, @Body findStores: FindStores)
            : Single<FindStoresResponse>

    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetAuthToken")
    fun getAuthToken(@Header ("Authorization") authHeader: String, @Body authToken: AuthToken)
            : Single<AuthTokenResponse>

    /**
     * The request body uses the same TransactionReceipts type that responses carry.
     */
    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetTransactionReceipts")
    fun getTransactionReceipts(@Header ("Authorization") authHeader: String, @Body transactionReceipts: TransactionReceipts)
            : Single<TransactionReceiptsResponse>

    /**
     * The method name drops the Ex suffix of the endpoint path.
     */
    @Headers("Content-Type: application/json")
    @POST("MPayAutoActivate/AuthService/AuthTypeBasic/GetTransactionResultsEx")
    fun getTransactionResults(@Header ("Authorization") authHeader: String, @Body transactionResults: TransactionResults)
            : Single<TransactionResultsResponse>

}
