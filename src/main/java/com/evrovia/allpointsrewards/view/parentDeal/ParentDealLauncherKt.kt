package com.evrovia.allpointsrewards.view.parentDeal

import android.app.Activity
import android.content.Intent
import com.evrovia.allpointsrewards.model.DealDetailsResponse

/**
 * Navigates to the [ParentDealActivity].
 *
 * @param dealDetails [DealDetailsResponse] object to give to launch the Deal
 */
internal fun Activity.launchParentDeal(dealDetails: DealDetailsResponse) {
    // ParentDealActivity reads the deal under the "dealDetails" key, so both names must match.
    this.startActivity(Intent(this, ParentDealActivity::class.java)
            .putExtra("dealDetails", dealDetails))
    // Zero for both animations makes the new screen appear with no transition.
    this.overridePendingTransition(0, 0)
}
