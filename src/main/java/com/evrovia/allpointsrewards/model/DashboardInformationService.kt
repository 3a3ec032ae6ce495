/*
 * Builds the request bodies for the dashboard, dashboard-notification, app-launch and
 * notification-delete calls and turns each service call into an RxJava Single. Every builder takes
 * the login key from LoggedInUserKey, the device id from the host activity, and the file-level
 * version and OS constants, then passes the result through connectivityDialogs. Only the dashboard
 * call inspects the response fields itself, while app launch and delete hand the response to its
 * oniErrorSingle.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import android.app.Activity
import android.location.Location
import android.os.Build
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.densityQualifierName
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R

interface DashboardInformationService {

    //Get Dashboard Information
    @Headers("Content-Type: application/json")
    @POST("https://api.service.example/ComponentsService.svc/GetDashBoardInformation")
    fun postDashboardInformation(
        @Body dashboardInfoBody: DashboardInformationBody
    ): Single<DashboardInformation>
}

/**
 * Sent as AppVersion in every request body below.
 */
private const val applicationVersion = "6.2.4"

private const val deviceOS = "Android"

private val osVersion = Build.VERSION.RELEASE

/**
 * Manufacturer and model are joined by one space, so "Maker" and "M1" give "Maker M1"; it is
 * evaluated once and reused by every call.
 */
private val modelNumber: String = Build.MANUFACTURER + " " + Build.MODEL

/**
 * Built from AppConfig.baseUrl and sent as requestUrl in the dashboard, notifications and
 * app-launch bodies; it is data in the body, not the address Retrofit posts to.
 */
private val GET_DASHBOARD_INFORMATION = "${AppConfig.baseUrl}ComponentsService.svc/GetDashBoardInformation"

/**
 * The body is built anew on each call, so it picks up the current activity and stored login;
 * LoginId is null when no user key is stored.
 */
fun HasConnectivity.getDashboardInformationSingle(service: DashboardInformationService): Single<DashboardInformation> {

    return service.postDashboardInformation(
        DashboardInformationBody(
            LoginId = LoggedInUserKey.load()?.userKey,
            OSResolutionType = connectivityHost.activity.densityQualifierName,
            requestUrl = GET_DASHBOARD_INFORMATION,
            responseClassName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            AppRetailerId = connectivityHost.activity.retailerValue,
            AppVersion = applicationVersion,
            DeviceId = getDeviceId(connectivityHost.activity),
            Miles = "0",
            ModelNumber = modelNumber,
            OSVersion = osVersion,
            OSType = deviceOS
        ))
        .compose(connectivityDialogs<DashboardInformation>())
        .flatMap {
            // Server-reported errors become dialog errors; a response without counts is treated as bad data
            val errorMessage = it.ErrorMessage
            val errorCode = it.ErrorCode
            val dashBoardCounts = it.dashBoardCounts

            // Checks run in order, so a non-blank ErrorMessage wins over ErrorCode. For example,
            // ErrorMessage "" with ErrorCode "42" yields the R.string.error_code text formatted
            // with "42". A null or empty count list fails even when both error fields are blank.
            if (errorMessage?.isNotBlank() == true) Single.error(DialogException(errorMessage))
            else if (errorCode?.isNotBlank() == true) Single.error(DialogException(connectivityHost.activity.getString(R.string.error_code, errorCode)))
            else if (dashBoardCounts?.isNotEmpty() == true) Single.just(it)
            else Single.error(Exception("Bad Data"))
        }
}

fun HasConnectivity.getDashboardNotificationsSingle(service: DashboardNotificationsService, location: Location?): Single<DashboardNotifications> {

    // A null location sends empty strings for both coordinates; otherwise Double.toString is used,
    // so 45.5 becomes "45.5".
    val latitude: String = location?.latitude?.toString() ?: ""
    val longitude: String = location?.longitude?.toString() ?: ""

    // Sends the same fields as the dashboard body plus the coordinates; no flatMap follows
    // connectivityDialogs here, so ErrorMessage and ErrorCode are not inspected in this function.
    return service.postDashboardNotifications(
        GetDashboardNotificationsPostBody(
            LoginId = LoggedInUserKey.load()?.userKey,
            OSResolutionType = connectivityHost.activity.densityQualifierName,
            requestUrl = GET_DASHBOARD_INFORMATION,
            responseClassName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            AppRetailerId = connectivityHost.activity.retailerValue,
            AppVersion = applicationVersion,
            DeviceId = getDeviceId(connectivityHost.activity),
            Miles = "0",
            ModelNumber = modelNumber,
            OSVersion = osVersion,
            OSType = deviceOS,
            Latitude = latitude,
            Longitude = longitude
        ))
        .compose(connectivityDialogs())
}

fun HasConnectivity.getAppLaunchSingle(service: AppLaunchService): Single<SplashScreen> {

    // Reuses DashboardInformationBody with the dashboard requestUrl. After connectivityDialogs,
    // the SplashScreen result is replaced by the Single its oniErrorSingle property returns.
    return service.postAppLaunch(
        DashboardInformationBody(
            LoginId = LoggedInUserKey.load()?.userKey,
            OSResolutionType = connectivityHost.activity.densityQualifierName,
            requestUrl = GET_DASHBOARD_INFORMATION,
            responseClassName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            AppRetailerId = connectivityHost.activity.retailerValue,
            AppVersion = applicationVersion,
            DeviceId = getDeviceId(connectivityHost.activity),
            Miles = "0",
            ModelNumber = modelNumber,
            OSVersion = osVersion,
            OSType = deviceOS
        ))
        .compose(connectivityDialogs())
        .flatMap { it.oniErrorSingle }
}

/**
 * RetailerValue is read straight from the string resource, with blank becoming null, instead of
 * through retailerValue. No density or device model is sent.
 */
fun HasConnectivity.getDeleteNotificationSingle(service: DeleteNotificationService, inAppNotificationId: String): Single<DeleteNotification> {

    // Only six fields are sent, and the response is likewise replaced by its oniErrorSingle after
    // connectivityDialogs.
    return service.postDeleteNotification(
        DeleteNotificationPostBody(
            LoginId = LoggedInUserKey.load()?.userKey,
            DeviceId = getDeviceId(connectivityHost.activity),
            OSType = deviceOS,
            AppVersion = applicationVersion,
            AppRetailerId = connectivityHost.activity.getString(R.string.app_retailer_value).nullIfBlank(),
            InAppNotificationId = inAppNotificationId
        ))
        .compose(connectivityDialogs())
        .flatMap { it.oniErrorSingle }
}
