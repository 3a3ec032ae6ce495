package com.evrovia.allpointsrewards.model.v1Service

/**
 * value must equal RestrictionSetting.name exactly, or findRestrictions returns false.
 */
enum class RestrictionType (val value: String) {
    ALCOHOL ("Alcohol"),
    TOBACCO ("Tobacco"),
    LOTTERY ("Lottery")
}
