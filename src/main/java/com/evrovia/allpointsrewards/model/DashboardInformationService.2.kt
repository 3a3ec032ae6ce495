package com.evrovia.allpointsrewards.model

import android.app.Activity
import android.location.Location
import android.os.Build
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.connectivity.connectivityHost
import com.evrovia.allpointsrewards.view.getDensityQualifier
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.getRetailerValue
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import io.reactivex.Single

/**
 * Sent as appVersion in every request body built in this file; it is a fixed value, not read from
 * the installed package.
 */
private const val applicationVersion = "6.2.4"

private const val deviceOS = "Android"

/**
 * Read once when this file is first loaded, as are the other device values below.
 */
private val osVersion = Build.VERSION.RELEASE

/**
 * Manufacturer and model joined by a single space, e.g. "Acme" and "X1" give "Acme X1".
 */
private val modelNumber: String = Build.MANUFACTURER + " " + Build.MODEL

/**
 * Built from AppConfig.baseUrl. The notifications and app-launch requests also send it as
 * DestinationServiceName, not only the dashboard-information request.
 */
private val GET_DASHBOARD_INFORMATION = "${AppConfig.baseUrl}ComponentsService.svc/GetDashBoardInformation"

/**
 * connectivityHost must be an Activity; any other host throws ClassCastException at the cast
 * below.
 */
fun HasConnectivity.getDashboardInformationSingle(service: DashboardInformationService): Single<DashboardInformation> {

    return service.postDashboardInformation(
        DashboardInformationBody(
            userKey = LoggedInUserKey.userKey?.value,
            DensityQualifier = (connectivityHost as Activity).getDensityQualifier(),
            DestinationServiceName = GET_DASHBOARD_INFORMATION,
            DestinationNamespaceName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            RetailerValue = getRetailerValue(connectivityHost),
            appVersion = applicationVersion,
            deviceKey = connectivityHost.getDeviceId(),
            lastAccessTime = "0",
            modelNumber = modelNumber,
            osVersion = osVersion,
            platform = deviceOS
        ))
        .compose(connectivityDialogs<DashboardInformation>())
        .flatMap {
            // Server-reported errors become dialog errors; a response without counts is treated as bad data
            val errorMessage = it.ErrorMessage
            val errorCode = it.ErrorCode
            val dashBoardCounts = it.DashBoardCounts

            // A non-blank message wins over the code. A response is accepted only when
            // DashBoardCounts is non-empty, so null or empty counts fail.
            if (errorMessage?.isNotBlank() == true) Single.error(DialogException(errorMessage))
            else if (errorCode?.isNotBlank() == true) Single.error(DialogException(connectivityHost.getString(R.string.error_code, errorCode)))
            else if (dashBoardCounts?.isNotEmpty() == true) Single.just(it)
            else Single.error(Exception("Bad Data"))
        }
}

fun HasConnectivity.getDashboardNotificationsSingle(service: DashboardNotificationsService, location: Location?): Single<DashboardNotifications> {

    // A null location sends both coordinates as empty strings rather than leaving them out.
    val latitude: String = location?.latitude?.toString() ?: ""
    val longitude: String = location?.longitude?.toString() ?: ""

    return service.postDashboardNotifications(
        GetDashboardNotificationsPostBody(
            userKey = LoggedInUserKey.userKey?.value,
            DensityQualifier = (connectivityHost as Activity).getDensityQualifier(),
            DestinationServiceName = GET_DASHBOARD_INFORMATION,
            DestinationNamespaceName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            RetailerValue = getRetailerValue(connectivityHost),
            appVersion = applicationVersion,
            deviceKey = connectivityHost.getDeviceId(),
            lastAccessTime = "0",
            modelNumber = modelNumber,
            osVersion = osVersion,
            platform = deviceOS,
            latitude = latitude,
            longitude = longitude
        ))
        .compose(connectivityDialogs())
}

/**
 * Sends the same body as the dashboard-information request, then passes the response through
 * oniErrorSingle.
 */
fun HasConnectivity.getAppLaunchSingle(service: AppLaunchService): Single<SplashScreen> {

    return service.postAppLaunch(
        DashboardInformationBody(
            userKey = LoggedInUserKey.userKey?.value,
            DensityQualifier = (connectivityHost as Activity).getDensityQualifier(),
            DestinationServiceName = GET_DASHBOARD_INFORMATION,
            DestinationNamespaceName = "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
            RetailerValue = getRetailerValue(connectivityHost),
            appVersion = applicationVersion,
            deviceKey = connectivityHost.getDeviceId(),
            lastAccessTime = "0",
            modelNumber = modelNumber,
            osVersion = osVersion,
            platform = deviceOS
        ))
        .compose(connectivityDialogs())
        .flatMap { it.oniErrorSingle }
}

/**
 * RetailerValue is read straight from the string resource, with blank becoming null, instead of
 * through getRetailerValue. No density or device model is sent.
 */
fun HasConnectivity.getDeleteNotificationSingle(service: DeleteNotificationService, inAppNotificationId: String): Single<DeleteNotification> {

    return service.postDeleteNotification(
        DeleteNotificationPostBody(
            userKey = LoggedInUserKey.userKey?.value,
            deviceKey = connectivityHost.getDeviceId(),
            platform = deviceOS,
            appVersion = applicationVersion,
            RetailerValue = connectivityHost.getString(R.string.app_retailer_value).nullIfBlank(),
            inAppNotificationId = inAppNotificationId
        ))
        .compose(connectivityDialogs())
        .flatMap { it.oniErrorSingle }
}
