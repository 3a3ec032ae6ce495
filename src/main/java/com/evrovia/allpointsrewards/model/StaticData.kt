/*
 * Every field is filled once, when an instance is constructed, so each request body captures the
 * retailer, device id and logged-in user key current at that moment; subclasses inherit these as
 * JSON fields named by their SerializedName.
 */
package com.evrovia.allpointsrewards.model

import android.os.Build
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.retailerValue
import com.google.gson.annotations.SerializedName

/**
 * Base of the request bodies: the app and device fields every request carries, read when the body
 * is built.
 */
open class StaticData(retailerValue: String? = AllPointRewardsApplication.instance.retailerValue) {
    @SerializedName("AppRetailerId") val appRetailerId: String? = retailerValue
    @SerializedName("AppVersion") val appVersion: String = "6.2.4"
    @SerializedName("DeviceId") val deviceId: String = getDeviceId(AllPointRewardsApplication.instance)
    /**
     * Null when LoggedInUserKey.load returns null or its userKey is null.
     */
    @SerializedName("LoginId") val loginId: String? = LoggedInUserKey.load()?.userKey
    /**
     * Always null for every instance, since nothing assigns it.
     */
    @SerializedName("Miles") val miles: String? = null
    @SerializedName("ModelNumber") val modelNumber: String = Build.MANUFACTURER + " " + Build.MODEL
    @SerializedName("OSVersion") val osVersion: String = Build.VERSION.RELEASE
    @SerializedName("OSType") val osType: String = "Android"
}
