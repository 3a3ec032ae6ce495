package com.evrovia.allpointsrewards.core.mixpanel

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.config.ConfigWorker
import com.evrovia.allpointsrewards.core.geofence.services.GeofencingJobService
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, before the launch block and whether or not the toggle is set.
        handleNotificationIntent(intent)

        // Every activity built on this class reaches this check, but the flag is cleared at the
        // end of the block, so these launch steps run once per time it is set rather than on each
        // onCreate.
        if (MixpanelToggle.enabled) {
            // Track app open
            MixpanelEvent.AppLaunch.send()
            // Log app open
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("app_open", null)
            // Sync stored analytics events (in queue)
            enqueueMixpanelSync()
            // Read config
            ConfigWorker.schedule()
            // Restart location services if applicable
            GeofencingJobService.restartIfNeeded()

            // Ensure to only set this once
            MixpanelToggle.enabled = false
        }
    }

    /**
     * Check intent for push notification data to send to analytics.
     * @param intent the activity's intent
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // With a null intent nothing is tracked.
        intent?.let {
            // If notification was clicked,
            if (it.getBooleanExtra("fromNotificationClick", false)) {

                // Make sure not to track again
                it.putExtra("fromNotificationClick", false)

                // Extract IDs or destination from notification
                val dealId = it.stringExtra("dealId")
                val rewardId = it.stringExtra("rewardId")
                val placeId = it.stringExtra("placeId")
                val navigateToDashboard = it.getBooleanExtra("navigateToDashboard", false)

                // Set the payload keys based on what was passed in the intent, and whether it was set prior to calling
                val (navigatedTo, detailId) = when {
                    dealId != null -> EventValues.dealOffer to dealId
                    rewardId != null -> EventValues.rewardOffer to rewardId
                    placeId != null -> EventValues.placeDetail to placeId
                    navigateToDashboard -> EventValues.dashboard to null
                    else -> null to null
                }

                // Track detail about notification clicked
                MixpanelEvent.PushNotificationClicked.send(mapOf(
                        EventProperties.detailId to detailId,
                        EventProperties.navigatedTo to navigatedTo,
                        EventProperties.notificationTitle to it.stringExtra("notificationTitle"),
                        EventProperties.notificationMessage to it.stringExtra("notificationMessage")))
            }
        }
    }

    /** Cache of views found by id */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the view with the given id. View will be cached if
     * not already in cache, otherwise the cached view will be returned.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cachedView = viewCache!![id]

        // A null result from findViewById is cached as null, so a later call for that id looks it
        // up again instead of returning a cached miss.
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

}
