/*
 * Exercises background work: remote config, analytics workers, push tokens and messages,
 * geofencing and place sync. It runs under Robolectric with stubs standing in for the location
 * client, geocoder, geofencing client and servers. Robolectric only queues the services the app
 * starts, so runStarted takes the matching intent off that queue, creates and starts the service,
 * and waits for it to stop itself. WorkManager jobs are inspected by tag. Before each test, setUp
 * clears recorded requests and passes a fixed position to at, so request checks see only that
 * test's traffic and places queries carry that latitude.
 */
package com.evrovia.allpointsrewards.background

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Address
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.Toggle
import com.evrovia.allpointsrewards.core.config.isCheckInEnabled
import com.evrovia.allpointsrewards.core.config.privacyPolicyUrl
import com.evrovia.allpointsrewards.core.config.setFeatureToggle
import com.evrovia.allpointsrewards.core.gcm.MyFcmListenerService
import com.evrovia.allpointsrewards.core.geofence.data.GeofenceContract.Places
import com.evrovia.allpointsrewards.core.geofence.services.DatabaseSyncJobService
import com.evrovia.allpointsrewards.core.geofence.services.GeofencingJobService
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelToggle
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelUpdateLocationWorker
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.PlacesFragmentActivity
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.playservices.ShadowDeviceGeocoder
import stubs.playservices.ShadowFusedLocationProviderClient
import stubs.playservices.ShadowGeofencingClient
import stubs.server.LocalServers
import java.util.Locale

/** Jobs 50-58: remote config, analytics workers, push token and messages, geofencing, places sync. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : ServerTest() {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The app's default shared preferences, where the analytics sync flag and the synced push
     * token are looked up.
     */
    private val prefs get() = AllPointRewardsApplication.instance.defaultSharedPreferences

    @Before
    fun setUp() {
        LocalServers.clearRequests()
        at(40.441, -79.995)
    }

    /** Starts the next service the app started, of [cls], as the system would. */
    private fun <T : Service> runStarted(cls: Class<T>): T {
        // Idles first so services started by posted main-thread work are already in the queue.
        shadowOf(Looper.getMainLooper()).idle()
        var intent: Intent? = shadowOf(app).nextStartedService
        // Discards queued services of other classes until one matches; if none does, intent ends
        // as null and the !! below fails the test.
        while (intent != null && intent.component?.className != cls.name) intent = shadowOf(app).nextStartedService
        // Passes flags 0 and start id 1, then waits until the service has called stopSelf, so its
        // work is over when this returns.
        return Robolectric.buildService(cls, intent!!).create().startCommand(0, 1).get()
                .also { service -> waitFor("${cls.simpleName} done") { shadowOf(service).isStoppedBySelf } }
    }

    /**
     * Blocks on the future and returns every WorkInfo with the tag, finished ones included, which
     * is why counts grow from run to run.
     */
    private fun work(tag: String) = WorkManager.getInstance().getWorkInfosByTag(tag).get()

    /**
     * Reads the place_id column of each row as a Long until the cursor ends; use closes the cursor
     * even if reading throws.
     */
    private fun places() = app.contentResolver.query(Places.CONTENT_URI, arrayOf("place_id"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    private fun syncPlaces() {
        // The geofence feature must be on before the sync, which then must leave at least one
        // place in the provider.
        setFeatureToggle(Feature.Geofence, Toggle.On)
        DatabaseSyncJobService.scheduleOneOffSync()
        runStarted(DatabaseSyncJobService::class.java)
        assertTrue(places().isNotEmpty())
    }

    @Test
    fun remoteConfigIsScheduledByTheFirstActivityAndStoresTheFeatures() {
        MixpanelToggle.enabled = true
        Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup()
        // single() fails unless setting up the first activity enqueued exactly one ConfigWorker.
        val config = work("ConfigWorker").single()
        // Starts that work by id directly, so it runs without waiting for WorkManager to schedule
        // it.
        WorkManagerImpl.getInstance(app).startWork(config.id.toString())
        waitFor("config stored") { privacyPolicyUrl == "https://www.example.com/privacy" }
        assertTrue(isCheckInEnabled)
        // The config request must carry the retailerId=12 query parameter.
        assertTrue(LocalServers.lastRequest("v2/configs").query.contains("retailerId=12"))
    }

    @Test
    fun mixpanelEventSyncsThePeopleDataOnce() {
        signedIn()
        MixpanelEvent.OnboardingViewed.send()
        // Waits for the people-data flag to be set and for every Mixpanel work item to be
        // finished, so the first event's work is fully done before counting.
        waitFor("people synced") { prefs.getBoolean("peopleDataSynced_4", false) && work("Mixpanel").all { it.state.isFinished } }
        val runs = work("Mixpanel").size
        MixpanelEvent.OnboardingViewed.send()
        // The second event must add exactly one work item, and all items must succeed.
        waitFor("second event sent") { work("Mixpanel").size == runs + 1 && work("Mixpanel").all { it.state == WorkInfo.State.SUCCEEDED } }
        // Only one request ending in consumers is allowed across both events, so the people data
        // is sent once.
        assertEquals(1, LocalServers.requests().count { it.path.endsWith("consumers") })
    }

    @Test
    fun locationWorkerStoresTheCountryCode() {
        // The stub geocoder returns this address, and its countryCode is what the worker must
        // store.
        ShadowDeviceGeocoder.setAddresses(listOf(Address(Locale.US).apply {
            latitude = 40.44; longitude = -79.99; countryCode = "US"; adminArea = "PA"; locality = "Millbrook"; postalCode = "15201"
        }))
        MixpanelUpdateLocationWorker.enqueueLocationSync(ShadowFusedLocationProviderClient.getLocation())
        waitFor("country code") { SessionPreferences.getCountryCode() == "US" }
    }

    @Test
    fun newPushTokenIsRegisteredOnce() {
        signedIn()
        // Calls onNewToken directly on a created service instead of through a delivered token.
        Robolectric.buildService(MyFcmListenerService::class.java).create().get().onNewToken("token")
        // Runs the token service that the callback queued.
        runStarted(com.evrovia.allpointsrewards.model.PushNotificationTokenService::class.java)
        waitFor("token sent") { LocalServers.lastRequest("SendNotificationToken") != null }
        waitFor("token stored") { prefs.getString(app.getString(com.evrovia.giant.R.string.pref_synced_push_notification_token), null) != null }
        // Requests are cleared after the token is stored, so the repeat run below can show that
        // the same token is not sent again.
        LocalServers.clearRequests()
        runStartedAgainWithSameToken()
    }

    private fun runStartedAgainWithSameToken() {
        // Starts the token service again with a Sync tag extra and start id 2, while the stored
        // token still matches.
        Robolectric.buildService(com.evrovia.allpointsrewards.model.PushNotificationTokenService::class.java,
                Intent().putExtra("com.firebase.jobdispatcher.TAG", "Sync")).create().startCommand(0, 2)
        // Idles, sleeps 300 ms and idles again so background work has time to post back before
        // checking that no SendNotificationToken request appeared.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, LocalServers.lastRequest("SendNotificationToken"))
    }

    @Test
    fun pushMessageIsPosted() {
        // A data-only message carrying a title, the mp_message body and a placedetails entity with
        // id 101.
        Robolectric.buildService(MyFcmListenerService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(
                "title" to "Hello", "mp_message" to "A deal near you", "EntityType" to "placedetails", "EntityId" to "101")))
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() requires that exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        // android.title and android.text are the keys the platform uses for a notification's title
        // and text extras.
        assertEquals("Hello", posted.extras.getString("android.title"))
        assertEquals("A deal near you", posted.extras.getString("android.text"))
        assertEquals(PlacesDetailScreen::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun eachPlaceNotificationOpensItsOwnPlaceAndIsTitled() {
        val service = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        // These messages have no title key, so the expected title is the message text itself.
        for (place in listOf("101", "103")) service.onMessageReceived(RemoteMessage(mapOf(
                "mp_message" to "Deals at $place", "EntityType" to "placedetails", "EntityId" to place)))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Sorted by placeId so posting order does not matter; each notification's content intent
        // must keep its own placeId rather than both ending with the same one.
        assertEquals(listOf("Deals at 101" to "101", "Deals at 103" to "103"), posted.map {
            it.extras.getCharSequence("android.title")?.toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra("placeId") }.sortedBy { it.second })
    }

    @Test
    fun placesSyncWritesNearbyPlacesThroughTheProvider() {
        syncPlaces()
        // The sync must store exactly the four nearby places the stub server returns.
        assertEquals(listOf(101L, 102L, 103L, 104L), places().sorted())
        // The nearby request uses the latitude set in setUp.
        assertTrue(LocalServers.lastRequest("places/nearby").query.contains("latitude=40.441"))
    }

    @Test
    fun geofencingStartRegistersPlaceAndMasterFences() {
        syncPlaces()
        GeofencingJobService.start()
        runStarted(GeofencingJobService::class.java)
        // Fences for places 101 and 102 and a fence with id 1 must be registered; containsAll
        // allows others to exist too.
        waitFor("fences") { ShadowGeofencingClient.getGeofences().map { it.requestId }.containsAll(listOf("101", "102", "1")) }
    }

    @Test
    fun transitionsSyncOnMasterExitAndNotifyOnPlaceEntry() {
        syncPlaces()
        waitFor("fences") { ShadowGeofencingClient.getGeofences().isNotEmpty() }
        signedIn()
        // Clears started services so the queue checks below only see services started by the
        // transitions.
        shadowOf(app).clearStartedServices()
        val here = ShadowFusedLocationProviderClient.getLocation()
        // Entering place 101 should start the place transition service, which in turn starts
        // NotificationRequestService.
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, here, "101")
        runStarted(com.evrovia.allpointsrewards.core.geofence.services.GeofencePlaceTransitionsIntentService::class.java)
        waitFor("notification request") { shadowOf(app).peekNextStartedService() != null }
        runStarted(com.evrovia.allpointsrewards.core.geofence.services.NotificationRequestService::class.java)
        waitFor("SendNotification") { LocalServers.lastRequest("SendNotification") != null }
        // Place 101 must be throttled after its notification request is sent.
        assertTrue(SessionPreferences.isGeofenceThrottled(101))

        LocalServers.clearRequests()
        // Exiting the fence with id 1 should lead to a one-off sync and a fresh nearby places
        // request; requests were cleared first so the old one does not count.
        ShadowGeofencingClient.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, here, "1")
        runStarted(com.evrovia.allpointsrewards.core.geofence.services.GeofenceDBTransitionsIntentService::class.java)
        waitFor("one-off sync") { shadowOf(app).peekNextStartedService() != null }
        runStarted(DatabaseSyncJobService::class.java)
        waitFor("places fetched again") { LocalServers.lastRequest("places/nearby") != null }
    }

}
