package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * Looks up ZiplineService from the application's ziplineNetwork on every invoke. Nothing is
 * cached here.
 */
internal object ZiplineServiceProvider : () -> ZiplineService {

    fun provideZiplineService(): ZiplineService =
        AllPointRewardsApplication.instance
            .ziplineNetwork
            .retrofit
            .create(ZiplineService::class.java)

    override fun invoke(): ZiplineService {
        return provideZiplineService()
    }
}
