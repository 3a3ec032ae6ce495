/*
 * Builds what the rewards screen needs: a fragment holding the login and retailer ids as
 * arguments, and the reactive rewards request. The request sends the device's coordinates and the
 * retailer id to the rewards service. It then applies the connectivity retry and maps each
 * response through oniErrorSingle.
 */
package com.evrovia.allpointsrewards.view.deals

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.GetRewardsBody
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry

object MyRewardsFactory {
    fun rewardsRequest(
            fragment: Fragment,
            rewardsService: RewardsService,
            loginId: String,
            location: Location?,
            programRetailerId: String
    ) = fragment.buildRewardsRequest(rewardsService, loginId, location, programRetailerId)

    /**
     * The argument keys must match the ones MyRewardsFragment reads with !!, or loading rewards
     * throws.
     */
    fun createFragment(loginId: String, programRetailerId: String): MyRewardsFragment {
        val fragment = MyRewardsFragment()

        val args = Bundle()
        args.putString("LOGIN_ID", loginId)
        args.putString("PROGRAM_RETAILER_ID", programRetailerId)

        fragment.arguments = args
        return fragment
    }

    /**
     * With a null location, latitude and longitude both become the string "null" through Kotlin's
     * nullable toString.
     */
    private fun Fragment.buildRewardsRequest(
            rewardsService: RewardsService,
            loginId: String,
            location: Location?,
            programRetailerId: String
    ) = rewardsService
            .getRewards(GetRewardsBody(location?.latitude.toString(), location?.longitude.toString(), programRetailerId))
            .compose(applyConnectivityRetry())
            .flatMap { it.oniErrorSingle }
}
