/*
 * Lists the remotely configurable features; each code forms the preference key of that feature's
 * stored toggle, so changing a code loses saved settings.
 */
package com.evrovia.allpointsrewards.core.config

enum class Feature(val code: Int, val key: String) {
    Geofence(20, "geofence"),
    FeedbackRequestDialog(40, "feedbackRequestDialog"),
    CheckIn(60, "checkIn"),
    MobileId(70, "mobileId"),
    RewardsAccount(71, "rewardsAccount"),
    MobilePay(90, "mobilePay"),
    DistanceUnitConversion(100, "distanceUnitConversion"),
    SidebarLinks(110, "sidebarLinks"),
    VoltageCup(120, "voltageCup"),
    MobileCodes(130, "mobileCodes"),
    Legal(140, "legal")
}
