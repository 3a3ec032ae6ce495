package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * Same as ZiplineServiceProvider, but resolved from ziplineLongNetwork on every invoke. Nothing
 * is cached here.
 */
internal object FallbackZiplineServiceProvider : () -> ZiplineService {

    fun provideFallbackZiplineService(): ZiplineService =
        AllPointRewardsApplication.instance
            .ziplineLongNetwork
            .retrofit
            .create(ZiplineService::class.java)

    override fun invoke(): ZiplineService {
        return provideFallbackZiplineService()
    }
}
