package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DashboardInformationService {

    //Get Dashboard Information
    @Headers("Content-Type: application/json")
    @POST("https://api.service.example/ComponentsService.svc/GetDashBoardInformation")
    fun postDashboardInformation(
        @Body dashboardInfoBody: DashboardInformationBody
    ): Single<DashboardInformation>
}
