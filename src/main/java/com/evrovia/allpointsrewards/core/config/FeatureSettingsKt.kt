/*
 * Reads and writes app configuration kept in the application's default shared preferences. Each
 * feature flag is a Toggle stored as an int under a key built from the feature code, and each
 * enabled check combines that toggle with a default-on or default-off rule. Mobile Pay settings,
 * legal links, account type and Mobile Pay version are plain preference properties whose getters
 * fall back to defaults. Point-of-sale and sidebar-link configs are kept as JSON through
 * SessionPreferences and parsed back through the Rx parser functions.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.Single
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R

/**
 * Off unless the stored toggle is explicitly On.
 */
fun isMobileCodesEnabled(): Boolean
    = isFeatureEnabled(Feature.MobileCodes, false)

/**
 * On unless an Off toggle has been stored; the feedback dialog, check-in and distance conversion
 * checks follow the same rule.
 */
val isGeofenceEnabled: Boolean
    get() = isFeatureEnabled(Feature.Geofence, true)

fun isFeedbackRequestDialogEnabled(): Boolean
    = isFeatureEnabled(Feature.FeedbackRequestDialog, true)

val isCheckInEnabled: Boolean
    get() = isFeatureEnabled(Feature.CheckIn, true)

/**
 * Needs both a card-type account and an explicit On toggle; because the account state falls back
 * to Card when none is stored, a fresh install depends only on the toggle.
 */
val isMobileIdEnabled: Boolean
    get() = rewardsAccountState == RewardsAccountState.Card && isFeatureEnabled(Feature.MobileId, false)

/**
 * Driven by the two Mobile Pay booleans rather than the MobilePay toggle, so either flag alone
 * enables it.
 */
fun isMobilePayEnabled(): Boolean
    = payAtPumpFeature || payInStoreFeature

val isPayAtPumpEnabled: Boolean
    get() = payAtPumpFeature
val isPayInStoreEnabled: Boolean
    get() = payInStoreFeature

val isDistanceUnitConversionEnabled: Boolean
    get() = isFeatureEnabled(Feature.DistanceUnitConversion, true)


private val Feature.toggle: Toggle
    get() {
        // A missing entry reads as the Default code (2), which leaves the feature on its
        // defaultEnabled fallback.
        val id = AllPointRewardsApplication.instance.defaultSharedPreferences.getInt(getFeatureKey(this), Toggle.Default.code)
        // A stored code that matches no Toggle, such as 7, also becomes Default instead of
        // failing.
        return Toggle.values().firstOrNull { it.code == id } ?: Toggle.Default
    }

fun setFeatureToggle(feature: Feature, toggle: Toggle) {
    // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
    // following read already sees the new toggle.
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putInt(getFeatureKey(feature), toggle.code).apply()
}

/**
 * Returns the stored choice when it is On or Off, and defaultEnabled otherwise: with nothing
 * stored, Geofence gives true and MobileCodes gives false.
 */
fun isFeatureEnabled(feature: Feature, defaultEnabled: Boolean): Boolean {
    val toggle = feature.toggle
    return if (defaultEnabled) toggle != Toggle.Off else toggle == Toggle.On
}

/**
 * Keys by the numeric code, not the string key, so MobileCodes is stored under "130 feature".
 */
fun getFeatureKey(feature: Feature): String = "${feature.code} feature"



/**
 * The string resource is used only while nothing is stored; setting null removes the entry, so the
 * resource applies again.
 */
var termsAndConditionsUrl: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("termsAndConditionsKey",  getStringRes(R.string.terms_and_conditions_url))
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("termsAndConditionsKey", value).apply()


var privacyPolicyUrl: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("privacyPolicyKey",  getStringRes(R.string.privacy_policy_url))
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("privacyPolicyKey", value).apply()


var rewardsAccountState: RewardsAccountState
    get() {
        // Absent or unrecognised codes become Default, which the branch below turns into Card, so
        // this getter never returns Default.
        val id = AllPointRewardsApplication.instance.defaultSharedPreferences.getInt("rewardAccountStateKey", RewardsAccountState.Default.code)
        val state = RewardsAccountState.values().firstOrNull { it.code == id } ?: RewardsAccountState.Default
        if (state == RewardsAccountState.Default) {
            // Nothing valid stored: fall back to the default account type
            return when ("card") {
                "card" -> RewardsAccountState.Card
                "tag" -> RewardsAccountState.Tag
                else -> RewardsAccountState.Disabled
            }
        }
        return state
    }
    set(rewardsAccount) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putInt("rewardAccountStateKey", rewardsAccount.code).apply()



fun setVoltageLight(voltageLight: Long) =
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
        .putLong("voltageLightKey", voltageLight)
        .apply()

fun setVoltageRumble(voltageRumble: Long) =
    AllPointRewardsApplication.instance.defaultSharedPreferences.edit()
        .putLong("voltageRumbleKey", voltageRumble)
        .apply()



/**
 * Plain booleans, not Toggle-backed, so setFeatureToggle does not affect them; both default to
 * false.
 */
var payAtPumpFeature: Boolean
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getBoolean("featurePayAtPump_MobilePay", false)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putBoolean("featurePayAtPump_MobilePay", value).apply()

var payInStoreFeature: Boolean
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getBoolean("featurePayInStore_MobilePay", false)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putBoolean("featurePayInStore_MobilePay", value).apply()

var featureTitle: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("featureTitle_MobilePay", null)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("featureTitle_MobilePay", value).apply()

var featureLogo : String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("featureLogo_MobilePay","https://via.placeholder.com/1200x400?text=300%20x%20100")
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("featureLogo_MobilePay",value).apply()

var learnMoreLink: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("LearnMoreLink_MobilePay", null)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("LearnMoreLink_MobilePay", value).apply()

var backgroundColor: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("BackgroundColor_MobilePay", "white")
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("BackgroundColor_MobilePay", value).apply()


/**
 * Kept as a string set, so duplicate colours are stored only once, and null comes back when
 * nothing has been saved.
 */
var backgroundGradientColors: Set<String?>?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getStringSet("BackgroundGradientColors_MobilePay", null)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putStringSet("BackgroundGradientColors_MobilePay", value).apply()

var backgroundImage: String?
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("BackgroundImage_MobilePay", null)
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("BackgroundImage_MobilePay", value).apply()

/**
 * Returns an empty string, not null, when no merchant id is stored.
 */
var ziplineMerchantId: String
    get() = AllPointRewardsApplication.instance.defaultSharedPreferences.getString("ZiplineMerchantId_MobilePay", "")
    set(merchantId) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putString("ZiplineMerchantId_MobilePay", merchantId).apply()

var storeRadius: Float
    get() {
        // 0.25 serves both as the missing-entry default and as the replacement for a stored NaN.
        val radius = AllPointRewardsApplication.instance.defaultSharedPreferences.getFloat("StoreRadius_MobilePay", 0.25f)
        return if (!radius.isNaN()) radius else 0.25f
    }
    set(value) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putFloat("StoreRadius_MobilePay", value).apply()



var mobilePayVersion: MobilePayVersion
    get() {
        // Absent or unknown codes become Default, which the branch below turns into V1, so this
        // getter never returns Default.
        val id = AllPointRewardsApplication.instance.defaultSharedPreferences.getInt("mobilePayVersionKey", MobilePayVersion.Default.code)
        val version = MobilePayVersion.values().firstOrNull { it.code == id } ?: MobilePayVersion.Default
        if (version == MobilePayVersion.Default) {
            // Nothing valid stored: fall back to the default version
            return when ("V1") {
                "V1" -> MobilePayVersion.V1
                "V2" -> MobilePayVersion.V2
                else -> MobilePayVersion.V1
            }
        }
        return version
    }
    set(mobilePayVersion) = AllPointRewardsApplication.instance.defaultSharedPreferences.edit().putInt("mobilePayVersionKey", mobilePayVersion.code).apply()

/**
 * Parses the stored JSON when the Single is subscribed; a blank stored string yields the app's
 * default config rather than a Gson error.
 */
fun getSupportedPosConfig(): Single<SupportedPosConfig> {
    return SessionPreferences.getMobilePayPosConfig().map(SupportedPosConfigParser)
}

fun setSupportedPosConfig(supportedPosConfig: SupportedPosConfig) {
    // Serialises with the application's Gson so that SupportedPosConfigParser can rebuild the same
    // object on read.
    SessionPreferences.setMobilePayPosConfig(AllPointRewardsApplication.instance.gson.toJson(supportedPosConfig))
}

fun getSidebarLinks(): Single<Option<SidebarLinks>> {
    // Emits an empty Option when the stored JSON is blank, so callers must handle the case with no
    // links.
    return SessionPreferences.getSidebarLinks().map(SidebarLinksParser)
}

fun setSidebarLinks(sidebarLinks: SidebarLinks) {
    SessionPreferences.setSidebarLinks(AllPointRewardsApplication.instance.gson.toJson(sidebarLinks))
}
