/*
 * Periodically downloads a JSON configuration and writes each recognised feature's settings into
 * shared config state, using WorkManager as the driver. Nothing runs until schedule() enqueues the
 * periodic request. After that, WorkManager calls doWork, which checks connectivity and then calls
 * fetchConfigs. fetchConfigs builds the request URL, fetches the body and passes it to
 * applyConfig. applyConfig parses the body and, for each Feature whose key is present, picks a
 * parser by the feature's ordinal, so the order of Feature entries is part of the contract.
 */
package com.evrovia.allpointsrewards.core.config

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evrovia.allpointsrewards.core.gcm.NotificationChannelType
import com.evrovia.allpointsrewards.core.gcm.NotificationHelper
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.fetchText
import com.evrovia.allpointsrewards.view.getCountryCode
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.getStringOrDefault
import com.evrovia.allpointsrewards.view.getStringOrDefaultNonNull
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.parseJsonObject
import com.evrovia.allpointsrewards.view.connectivity.isNetworkAvailable
import com.evrovia.giant.R
import java.net.MalformedURLException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ConfigWorker(
        private val appContext: Context,
        workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    /**
     * Connectivity is checked here as well as in the scheduling constraints; with no network the
     * run returns retry, so WorkManager applies its backoff instead of counting the run as done.
     */
    override fun doWork() = when {
        appContext.isNetworkAvailable() -> fetchConfigs(appContext)
        else -> Result.retry()
    }

    private fun fetchConfigs(context: Context) =
            try {
                // The query carries the retailer, platform string resource, a fixed client version
                // and the country code; fetchText returns an Either whose Left means the fetch
                // failed.
                val response = Uri.parse("https://api2.loyalty.example/")
                        .buildUpon()
                        .appendPath("v2")
                        .appendPath("configs")
                        .appendQueryParameter("retailerId", context.retailerValue)
                        .appendQueryParameter("platform", context.getString(R.string.OS))
                        .appendQueryParameter("version", "6.2.4")
                        .appendQueryParameter("locale", context.getCountryCode())
                        .build()
                        .let(::fetchText)
                // A failed fetch asks for a retry, while a successful fetch always ends in
                // success.
                when (response) {
                    is Either.Left -> Result.retry()
                    is Either.Right -> {
                        // applyConfig only logs a body that does not parse and then returns
                        // normally, so a run with an unreadable body still reports success.
                        applyConfig(context, response.value)
                        Result.success()
                    }
                }
            } catch (malformedURL: MalformedURLException) {
                logThrowable(malformedURL)
                // A malformed URL would fail the same way on every attempt, so it ends as failure
                // rather than retry.
                Result.failure()
            }

    private fun applyConfig(context: Context, body: String) {
        val parsed = parseJsonObject(body)
        when (parsed) {
            is Either.Left -> {
                parsed.value.printStackTrace()
                logThrowable(parsed.value)
            }
            is Either.Right -> {
                val json = parsed.value
                // Only keys present in the JSON are visited, so a feature missing from the
                // response keeps whatever values it was given before; nothing is reset here.
                Feature.values().filter { json.has(it.key) }.forEach { feature ->
                    // Reads the feature's object and stores its "enabled" flag
                    fun readEnabled(): JSONObject =
                            json.getJSONObject(feature.key).also {
                                // getJSONObject and getBoolean throw when the key is not an object
                                // or "enabled" is missing or not a boolean; the try/catch around
                                // the dispatch logs that and moves on to the next feature.
                                setFeatureToggle(feature, when {
                                    it.getBoolean("enabled") -> Toggle.On
                                    else -> Toggle.Off
                                })
                            }

                    try {
                        // Dispatch on the feature's position in Feature
                        when (feature.ordinal) {
                            // Ordinals 0, 1, 2, 3, 6 and 9 only store the enabled toggle.
                            // Reordering the Feature entries would send keys to the wrong parser,
                            // and ordinals above 10 fall through to the else branch, which does
                            // nothing.
                            0 -> readEnabled()
                            1 -> readEnabled()
                            2 -> readEnabled()
                            9 -> readEnabled()
                            // optJSONObject yields null for a non-object value, so both URLs are
                            // left untouched in that case instead of throwing.
                            10 -> json
                                    .optJSONObject(feature.key)
                                    ?.run {
                                        termsAndConditionsUrl = getStringOrDefault("termsAndConditions")
                                        privacyPolicyUrl = getStringOrDefault("privacyPolicy")
                                    }
                            // The toggle is stored first, then "state" is matched without regard
                            // to case; for example "CARD" gives Card, and a missing or unknown
                            // value gives Default.
                            4 -> rewardsAccountState = (
                                    readEnabled()
                                            .getStringOrDefault("state")
                                            .let { value ->
                                                when (value?.toLowerCase()) {
                                                    "disabled" -> RewardsAccountState.Disabled
                                                    "card" -> RewardsAccountState.Card
                                                    "tag" -> RewardsAccountState.Tag
                                                    else -> RewardsAccountState.Default
                                                }
                                            }
                            )
                            3 -> readEnabled()
                            5 -> json
                                    .optJSONObject(feature.key)
                                    ?.let { ziplining ->
                                        fun getGradient(): Set<String?> {
                                            // The path is background.gradient; if either level is
                                            // absent, both calls below produce null.
                                            val gradient = ziplining
                                                    .optJSONObject("background")
                                                    ?.optJSONArray("gradient")
                                            // Insertion order is kept, and duplicates collapse.
                                            // For example, ["#fff", "#fff"] gives a one-element
                                            // set, and a missing gradient gives the set {null}.
                                            return mutableSetOf(
                                                    gradient?.getStringOrDefault(0),
                                                    gradient?.getStringOrDefault(1)
                                            )
                                        }

                                        // optBoolean returns false for missing or non-boolean
                                        // values, so absent pay flags turn the feature off rather
                                        // than keeping earlier values.
                                        payAtPumpFeature = ziplining.optBoolean("payAtPump")
                                        payInStoreFeature = ziplining.optBoolean("payInStore")
                                        featureTitle = ziplining.getStringOrDefault("featureTitle")
                                        featureLogo = ziplining.getStringOrDefault("featureLogo")
                                        learnMoreLink = ziplining.getStringOrDefault("learnMoreLink")
                                        // An empty string is the fallback here, so
                                        // ziplineMerchantId is never null.
                                        ziplineMerchantId = (
                                                ziplining.getStringOrDefaultNonNull(
                                                        "ziplineMerchantId",
                                                        ""
                                                )
                                        )
                                        backgroundColor = (
                                                ziplining
                                                        .optJSONObject("background")
                                                        ?.getStringOrDefault("color")
                                        )
                                        backgroundImage = (
                                                ziplining
                                                        .optJSONObject("background")
                                                        ?.getStringOrDefault("image")
                                        )
                                        // optDouble returns NaN when storeRadius is missing or not
                                        // numeric; storeRadius is only overwritten for a real
                                        // number, so 2.5 becomes 2.5f and a missing value keeps
                                        // the previous radius.
                                        with(ziplining.optDouble("storeRadius")) {
                                            if (!this.isNaN()) storeRadius = toFloat()
                                        }
                                        backgroundGradientColors = getGradient()
                                        // The version string is uppercased before matching, so
                                        // "v2" maps to V2; null or anything else gives Default.
                                        mobilePayVersion = (
                                                ziplining.getStringOrDefault("version")
                                                        ?.toUpperCase()
                                                        .let { version ->
                                                            when (version) {
                                                                "V1" -> MobilePayVersion.V1
                                                                "V2" -> MobilePayVersion.V2
                                                                else -> MobilePayVersion.Default
                                                            }
                                                        }
                                        )
                                        val supportedSystems = ziplining.optJSONObject("supportedSystems")

                                        // Returns null when supportedSystems or the named entry is
                                        // absent. Within an entry, "pump" fills enabled and
                                        // "store" fills available, each false if missing.
                                        fun getSupport(pos: String): PosFeature? =
                                                supportedSystems
                                                        ?.optJSONObject(pos)
                                                        ?.run {
                                                            PosFeature(
                                                                    enabled = optBoolean("pump"),
                                                                    available = optBoolean("store")
                                                            )
                                                        }

                                        // The three POS keys are mapped in a fixed order to
                                        // primary, secondary and tertiary.
                                        setSupportedPosConfig(
                                                SupportedPosConfig(
                                                        primary = getSupport("commander"),
                                                        secondary = getSupport("rlm"),
                                                        tertiary = getSupport("mrd")
                                                )
                                        )
                                    }
                            6 -> readEnabled()
                            7 -> {
                                // optJSONArray gives null for a missing or non-array value, so the
                                // range below is empty and an empty SidebarLinks is stored.
                                val links = json.optJSONArray(feature.key)
                                // Each index is read with optJSONObject, so a non-object element
                                // becomes a link whose four fields are all empty strings instead
                                // of aborting the list.
                                setSidebarLinks(SidebarLinks((0 until (links?.length() ?: 0))
                                        .map { index -> links?.optJSONObject(index) }
                                        .map { link ->
                                            SidebarLink(
                                                    label = link?.getStringOrDefault("label") ?: "",
                                                    url = link?.getStringOrDefault("url") ?: "",
                                                    target = link?.getStringOrDefault("target") ?: "",
                                                    icon = link?.getStringOrDefault("icon") ?: ""
                                            )
                                        }
                                ))
                            }
                            8 -> {
                                readEnabled().let {
                                    // If a duration is missing, the light defaults to 15 seconds
                                    // and the rumble to 5 seconds.
                                    setVoltageLight(it.optLong("lightDurationInSec", 15L))
                                    setVoltageRumble(it.optLong("rumbleDurationInSec", 5L))
                                }
                                when {
                                    // This check runs after readEnabled has just called
                                    // setFeatureToggle for the current feature; an enabled result
                                    // creates the VOLTAGE_CUP channel.
                                    isFeatureEnabled(
                                            feature = Feature.VoltageCup,
                                            defaultEnabled = false
                                    ) -> NotificationHelper.createNotificationChannel(
                                            context,
                                            "MIN",
                                            NotificationChannelType.VOLTAGE_CUP,
                                            false,
                                            false
                                    )
                                    // deleteNotificationChannel exists only from API 26, so on
                                    // older devices a disabled result leaves any channel as it is.
                                    Build.VERSION.SDK_INT >= 26 -> (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                                            .deleteNotificationChannel(NotificationChannelType.VOLTAGE_CUP.getChannelId())
                                }
                            }
                            else -> Unit
                        }
                    } catch (exception: Exception) {
                        // Catching per feature means one malformed section is logged and skipped
                        // without stopping the remaining features.
                        logThrowable(exception)
                        exception.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Shared by every request built in schedule, so runs wait for a connected network.
         */
        private val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /**
         * The request repeats every 18 hours and is enqueued under the unique name "ConfigWorker".
         * With REPLACE, each call cancels the existing enqueued work of that name and enqueues
         * this request in its place.
         */
        fun schedule() {
            with(
                    PeriodicWorkRequest.Builder(
                            ConfigWorker::class.java,
                            18L,
                            TimeUnit.HOURS
                    )
                            .setConstraints(constraints)
                            .addTag("ConfigWorker")
                            .build())
            { WorkManager.getInstance().enqueueUniquePeriodicWork("ConfigWorker", ExistingPeriodicWorkPolicy.REPLACE, this) }
        }

    }
}
