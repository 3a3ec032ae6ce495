/*
 * Runs the reward detail dismiss action whenever the dialog it is attached to is dismissed.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.DialogInterface

internal class DismissCallback(private val action: RewardDetailDismissAction)
    : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface) = action.dismissRewardDetail()
}
