package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.Api2ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * Looks up Api2ZiplineService from the application's oniNetwork on every invoke. Nothing is
 * cached here.
 */
internal object Api2ZiplineServiceProvider : () -> Api2ZiplineService {

    fun provideApi2ZiplineService(): Api2ZiplineService =
            AllPointRewardsApplication.instance
                .oniNetwork
                .retrofit
                .create(Api2ZiplineService::class.java)

    override fun invoke(): Api2ZiplineService {
        return provideApi2ZiplineService()
    }
}
