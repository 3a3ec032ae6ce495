/*
 * Decides when to ask the user for a store rating or app feedback, and runs the chain of dialogs
 * that follows. Two counters in the default shared preferences are raised through incrementCounter
 * and read by showPromptIfNeeded. When either counter reaches its threshold, an enjoyment dialog
 * opens, and its answer leads to a rating dialog or a feedback dialog. Each final answer resets
 * the counter that fired, and most answers also set "userLeftFeedback", which stops all later
 * prompts.
 */
package com.evrovia.allpointsrewards.core.feedback

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.evrovia.allpointsrewards.core.config.isFeedbackRequestDialogEnabled
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.view.feedback.FeedbackType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.giant.R

object FeedbackPrompt {
		
	 /**
	  * Shows at most one prompt per call because counter 0 is checked against 3 before counter 1
	  * is checked against 12. With counts 3 and 12, only counter 0 fires, and counter 1 keeps its
	  * 12 for a later call.
	  */
	 fun showPromptIfNeeded(activity: AppCompatActivity) {
		if (isFeedbackRequestDialogEnabled()) {
            val preferences = AllPointRewardsApplication.instance.defaultSharedPreferences
            if (!hasLeftFeedback(preferences)) {
                // Ids 0 and 1 become the keys "0 FeedbackType" and "1 FeedbackType", so
                // incrementCounter must be given the same ids for these reads to see its writes.
                val initialKey = buildCounterKey(0)
                val timeoutKey = buildCounterKey(1)
                val initialCount = getPromptCount(preferences, initialKey)
                val timeoutCount = getPromptCount(preferences, timeoutKey)
                val fragmentManager = activity.supportFragmentManager
                if (initialCount >= 3) {
                    // A dialog still held under the tag shared by the whole chain is removed
                    // first, so the new prompt does not open over an earlier one.
                    var fragment = fragmentManager.findFragmentByTag("initialDialog")
                    if (fragment != null)
                        fragmentManager.beginTransaction().remove(fragment).commit()

                    showEnjoymentDialog(activity, initialKey)
                } else if (timeoutCount >= 12) {
                    var fragment = fragmentManager.findFragmentByTag("initialDialog")
                    if (fragment != null)
                        fragmentManager.beginTransaction().remove(fragment).commit()

                    showEnjoymentDialog(activity, timeoutKey)
                }
            }
        }
	}
    /**
     * Adds one for any id, but only ids 0 and 1 build keys that showPromptIfNeeded reads.
     */
    fun incrementCounter(timeout: Int) {
		if (isFeedbackRequestDialogEnabled()) {
            incrementCount(buildCounterKey(timeout))
        }
	}
    /**
     * The key of the counter that fired is passed through both follow-up dialogs, so the answer
     * that ends the chain resets only that counter.
     */
    private fun showEnjoymentDialog(activity: AppCompatActivity, key: String) {
        val dialog = FeedbackDialog.create(
                activity.getString(R.string.enjoying_the_string_app, activity.getString(R.string.app_name)),
                activity.getString(R.string.yes_with_exclamation),
                activity.getString(R.string.not_really),
                null,
                object : FeedbackDialog.Listener {
                    override fun onPositive(dialog: DialogFragment) {
                        showPositiveDialog(activity, key)
                    }
                    override fun onNegative(dialog: DialogFragment) {
                        showNegativeDialog(activity, key)
                    }
                    override fun onNeutral(dialog: DialogFragment) {}
                })
        // With cancelling off, the back button and outside taps cannot close the dialog, so it
        // ends only through its buttons.
        dialog.isCancelable = false
        dialog.show(activity.supportFragmentManager, "initialDialog")
    }
    /**
     * Rating dialog: "sure" and "never" both set the left-feedback flag and end all prompting.
     * "Not now" only zeroes the counter, so the prompt returns once that counter climbs back to
     * its threshold.
     */
    private fun showPositiveDialog(activity: AppCompatActivity, key: String) {
        val dialog = FeedbackDialog.create(
                activity.getString(R.string.positive_dialog_message),
                activity.getString(R.string.sure),
                activity.getString(R.string.never),
                activity.getString(R.string.not_now),
                object : FeedbackDialog.Listener {
                    override fun onPositive(dialog: DialogFragment) {
                        trackFeedbackRequest(true, true)
                        resetPromptCount(true, key)
                        openMarket(activity)
                    }
                    override fun onNegative(dialog: DialogFragment) {
                        trackFeedbackRequest(true, false)
                        resetPromptCount(true, key)
                        dialog.dismiss()
                    }
                    override fun onNeutral(dialog: DialogFragment) {
                        trackFeedbackRequest(true, false)
                        resetPromptCount(false, key)
                        dialog.dismiss()
                    }
                })
        dialog.isCancelable = false
        dialog.show(activity.supportFragmentManager, "initialDialog")
    }

    /**
     * Either answer here sets the left-feedback flag, and "sure" also opens the feedback screen
     * for FeedbackType.App.
     */
    private fun showNegativeDialog(activity: AppCompatActivity, key: String) {
        val dialog = FeedbackDialog.create(
                activity.getString(R.string.negative_dialog_message),
                activity.getString(R.string.sure),
                activity.getString(R.string.no_thanks),
                null,
                object : FeedbackDialog.Listener {
                    override fun onPositive(dialog: DialogFragment) {
                        trackFeedbackRequest(false, true)
                        resetPromptCount(true, key)
                        showFeedbackScreen(activity)
                    }
                    override fun onNegative(dialog: DialogFragment) {
                        trackFeedbackRequest(false, false)
                        resetPromptCount(true, key)
                        dialog.dismiss()
                    }
                    override fun onNeutral(dialog: DialogFragment) {}
                })
        dialog.isCancelable = false
        dialog.show(activity.supportFragmentManager, "initialDialog")
    }
    /**
     * If no installed app handles the market URL, the exception is swallowed and the tap does
     * nothing more.
     */
    private fun openMarket(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_url))))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun showFeedbackScreen(context: Context) {
        context.startActivity(FeedbackType.App.createIntent(context))
    }
	
    /**
     * The flag and the zeroed counter go through one editor, so apply saves them together.
     */
    private fun resetPromptCount(leftFeedback: Boolean, key: String) {
        val preferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        val editor = preferences.edit()
        if (leftFeedback)
        editor.putBoolean("userLeftFeedback", true)

        editor.putInt(key, 0)
        editor.apply()
	}
    private fun hasLeftFeedback(preferences: SharedPreferences): Boolean {
        return preferences.getBoolean("userLeftFeedback", false)
    }
    private fun getPromptCount(preferences: SharedPreferences, key: String): Int {
        return preferences.getInt(key, 0)
    }
    /**
     * A key that was never stored reads as 0. For example, a stored 2 becomes 3, which meets
     * counter 0's threshold.
     */
    private fun incrementCount(key: String) {
        val preferences = AllPointRewardsApplication.instance.defaultSharedPreferences
        val editor = preferences.edit()
        val count = getPromptCount(preferences, key)
			
        editor.putInt(key, count + 1)
        editor.apply()
    }
    private fun buildCounterKey(counterId: Int): String {
        return counterId.toString() + " FeedbackType"
    }
    /**
     * isHappy is true for answers in the rating dialog, and "not now" is recorded as not leaving
     * feedback.
     */
    private fun trackFeedbackRequest(isHappy: Boolean, isLeavingFeedback: Boolean) {
        MixpanelEvent.FeedbackRequest.send(mapOf(
                (EventProperties.isHappy to isHappy),
                (EventProperties.isLeavingFeedback to isLeavingFeedback)
        ))
    }
}
