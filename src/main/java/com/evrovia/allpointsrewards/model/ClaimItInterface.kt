/*
 * Provides a shared claim flow for any offer that exposes print and claim flags. claimIt checks
 * the store-radius result, then shows one of two non-cancelable dialogs on the given activity. If
 * the offer needs printing and is already printed, only printMessage is shown, with an OK button
 * that closes the activity. Otherwise infoText is shown, and confirming starts the supplied intent
 * and finishes the activity.
 */
package com.evrovia.allpointsrewards.model

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.giant.R

interface ClaimItInterface {
    val infoText: String?

    val pushToPrint: Boolean?

    val isDiscountable: Boolean?

    val isPrinted: Boolean?

    val printMessage: String?

    val isClaimable: Boolean?

    fun claimIt(activity: Activity, intent: Intent, loginRequired: Boolean, dealClaimability: DealClaimability) {
        // Nothing happens, and no dialog appears, unless the radius check is exactly true; null is
        // treated as outside the radius.
        if (dealClaimability.IsDeviceWithinStoreRadius != true)
            return

        // Missing flags count as false.
        val pushToPrint = this.pushToPrint ?: false
        val isDiscountable = this.isDiscountable ?: false
        val isPrinted = this.isPrinted ?: false
        val isClaimable = this.isClaimable ?: false
        // Push-to-print and discountable offers both follow the print path.
        val printOnlyRequired = pushToPrint || isDiscountable

        // Already printed: only show the print message and close.
        if (printOnlyRequired && isPrinted)
            AlertDialog.Builder(activity).let { builder ->
                builder.setMessage(printMessage)
                    .setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                        activity.finish()
                    }
                    .setCancelable(false)
                    .show()
                // let is inline, so this return leaves claimIt itself and the second dialog is
                // never built.
                return
            }

        // For example, isClaimable=true with pushToPrint and isDiscountable null gives an "are you
        // sure" title and a "use now" button. With isDiscountable=true and isPrinted=false, the
        // dialog has no title and a "continue" button.
        val printOnlyAvailable = isClaimable && !printOnlyRequired
        val messageTitle = if (printOnlyAvailable)
            activity.getString(R.string.are_you_sure)
        else
            null
        AlertDialog.Builder(activity).setTitle(messageTitle)
            .setMessage(infoText)
            .setPositiveButton(if (printOnlyAvailable)
                activity.getString(R.string.use_now)
            else
                activity.getString(R.string.continue_text)) { _, _ ->
                activity.startActivity(if (loginRequired) {
                    // When login is required, the target intent goes through getRegisterIntent
                    // instead of being started directly.
                    getRegisterIntent(activity, intent)
                } else {
                    intent
                })
                // The current activity is closed once the next one is started, so Back from the
                // new screen does not return here.
                activity.finish()
            }
            .setNegativeButton(activity.getString(R.string.cancel), null)
            .setCancelable(false)
            .show()
    }
}
