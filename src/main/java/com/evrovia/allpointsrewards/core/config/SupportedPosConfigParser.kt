/*
 * Parses stored point-of-sale JSON with the app's Gson; blank or whitespace-only input returns
 * AppConfigDefaults.defaultConfig instead of reaching Gson.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.functions.Function
import com.evrovia.allpointsrewards.AppConfigDefaults
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

object SupportedPosConfigParser: Function<String, SupportedPosConfig> {
    override fun apply(it: String): SupportedPosConfig {
        return if (it.isNotBlank()) AllPointRewardsApplication.instance.gson.fromJson(it, SupportedPosConfig::class.java)
        else AppConfigDefaults.defaultConfig
    }
}
