/*
 * Handles a successful external fulfillment claim. It first logs a VIEW_ITEM analytics event
 * tagged with the external fulfilment claim type and the fragment's reward and catalog ids. When
 * the claim asks for a custom dialog, it shows one and runs RewardDetailDismissAction once the
 * dialog is dismissed; otherwise it runs that action at once.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.ClaimKeys
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R
import io.reactivex.functions.Consumer

internal class ClaimResultConsumer(internal val fragment: CatalogRewardItemFragment) : Consumer<ClaimData> {

    override fun accept(data: ClaimData) = onClaimResult(data)

    fun onClaimResult(data: ClaimData) {
        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, fragment.rewardId)
        // Title and description come from the claim response, not from the catalog item.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, data.title)
        bundle.putString(ClaimKeys.itemDescriptionKey, data.description)
        bundle.putString(ClaimKeys.claimTypeKey, NavigationKeys.externalFulfilmentKey)
        bundle.putString(ClaimKeys.catalogIdKey, fragment.catalogId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, NavigationKeys.catalogRewardKey)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.claimKey)
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        val dismissAction = RewardDetailDismissAction(this)
        // Only an exact true shows the dialog, so a null flag takes the immediate path.
        if (data.showCustomDialog==true) {
            val customDialog = data.confirmationDialog
            // Missing server text falls back to built-in strings, title and message each on its
            // own.
            val title = customDialog?.title ?: fragment.getString(R.string.your_information_has_been_sent)
            val message = customDialog?.message ?: fragment.getString(R.string.check_your_email_for_more_details)
            AlertDialog.Builder(fragment.requireActivity()).run {
                setTitle(title)
                setMessage(message)
                setPositiveButton(fragment.getString(R.string.ok), null)
                // OK has no handler of its own; the dismiss listener runs for OK and for any other
                // way the dialog closes.
                setOnDismissListener(DismissCallback(dismissAction))
            }.show()
        } else {
            dismissAction.dismissRewardDetail()
        }
    }
}
