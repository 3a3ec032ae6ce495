package com.evrovia.allpointsrewards.core.config

import b.b.d.g
import com.evrovia.allpointsrewards.AppConfigDefaults
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

object SupportedPosConfigParser: g<String, SupportedPosConfig> {
    override fun apply(it: String): SupportedPosConfig {
        // Blank input returns the app defaults instead of parsing.
        return if (it.isNotBlank()) AllPointRewardsApplication.getInstance().gson.fromJson(it, SupportedPosConfig::class.java)
        else AppConfigDefaults.defaultConfig
    }
}
