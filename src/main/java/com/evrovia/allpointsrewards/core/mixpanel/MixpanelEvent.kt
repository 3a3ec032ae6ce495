/*
 * Names the analytics events the app reports and queues each one as a one-time WorkManager job,
 * tagged "Mixpanel", that MixpanelWorker runs. The event's display string travels in the job's
 * input data under "event", next to a "sync" action that tells the worker to track it. findByValue
 * turns that string back into the enum.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

enum class MixpanelEvent(val value: String) {
    OfferViewed("Offer Viewed"),
    PlaceViewed("Place Viewed"),
    AppLaunch("App Launch"),
    SignUp("Sign Up"),
    SignIn("Sign In"),
    SignOut("Sign Out"),
    ProfileUpdate("Profile Update"),
    OnboardingViewed("Onboarding Viewed"),
    HomescreenNotificationClicked("Home Screen Notification Clicked"),
    PushNotificationClicked("Notification Clicked"),
    GameOverlay("Game Viewed"),
    Feedback("Left Feedback"),
    FeedbackRequest("Feedback Request"),
    MobileIdViewed("Mobile ID Viewed"),
    VoltageCup("Voltage Cup Triggered"),
    PlaceRegionEntered("Place Region Entered");

    companion object {
        /**
         * Convert a value to its MixpanelEvent
         */
        fun findByValue(value: String?): MixpanelEvent? {
            // Matches the display string, not the constant name, and ignores case: "sign in" gives
            // SignIn, while "SignIn" or null gives null.
            for (memberType in MixpanelEvent.values()) {
                if (memberType.value.equals(value, ignoreCase = true)) {
                    return memberType
                }
            }
            return null
        }
    }

    fun send(props: Map<String, Any?>? = null) {
        with(mutableMapOf<String, Any?>("sync" to "com.evrovia.giant.core.action.MIXPANEL_SEND", "event" to value)) {
            // Caller props are added after the defaults, so a prop named "sync" or "event"
            // replaces them; values must be types that WorkManager Data accepts.
            props?.let { putAll(it) }

            val workData = Data
                .Builder()
                .putAll(this)
                .build()

            val mixpanelWork = OneTimeWorkRequest
                .Builder(MixpanelWorker::class.java)
                .setInputData(workData)
                .addTag("Mixpanel")
                .build()

            WorkManager.getInstance().enqueue(mixpanelWork)
        }
    }
}
