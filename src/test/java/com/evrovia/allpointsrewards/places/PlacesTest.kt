/*
 * Exercises the places screens under Robolectric against the local stub servers. It covers the
 * nearby and favourites tabs, location search, place detail, the places of a deal, a map row
 * adapter and check-in. Activities are built with start, or with nextShown, which replays the
 * intent an activity started into a new visible activity. Tests then wait for expected text
 * anywhere in the view tree and check the request the servers recorded. Matching uses text rather
 * than view ids, and tap clicks the nearest clickable ancestor of the matching label. Before each
 * test the setup clears recorded requests and sets a location.
 */
package com.evrovia.allpointsrewards.places

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.view.RowAdapter
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity
import com.evrovia.allpointsrewards.view.deals.FavoritePlacesFragment
import com.evrovia.allpointsrewards.view.deals.PlacesFragment
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.PlacesDealScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesFragmentActivity
import com.evrovia.allpointsrewards.view.launcher.PlacesListScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesMapItem
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesSearchActivity
import com.evrovia.allpointsrewards.view.launcher.MyRewardsScreen
import com.evrovia.giant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import io.reactivex.schedulers.Schedulers
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.playservices.ShadowMapsRenderer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServers

/** Jobs 22-27: places near the user, favourites, location search, place detail, places of a deal, check-in. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest : ServerTest() {

    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Cleared so lastRequest and its null checks see only this test's requests.
        LocalServers.clearRequests()
        at(40.441, -79.995)
    }

    /**
     * Substring match across every text that texts collects under the view.
     */
    private fun shows(view: View, text: String) = texts(view).any { it.contains(text) }

    private fun shows(activity: Activity, text: String) = shows(activity.window.decorView, text)

    /** The clickable view holding [text] (the row a user taps). */
    private fun row(view: View, text: String): View? = when {
        // Exact match, unlike shows, so a tap hits only the label with that very text.
        view is TextView && view.text.toString() == text -> view
        // Searches depth-first, and the first match wins. From the match it climbs the parents to
        // the first view with a click listener, else keeps the label itself. A label inside a row
        // layout therefore clicks the row.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { row(view.getChildAt(it), text) }
                ?.let { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: found }
        else -> null
    }

    /**
     * Throws a null-pointer error when no label matches, which fails the test.
     */
    private fun tap(activity: Activity, text: String) = row(activity.window.decorView, text)!!.performClick()

    /**
     * Without an intent, a plain one for the class is built; visible() makes the activity visible
     * after it is resumed.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().visible().get()

    /**
     * Takes the next intent the activity started, checks its target class, and builds that
     * activity from it, so its extras pass through unchanged.
     */
    private fun <T : Activity> nextShown(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }

    /**
     * All texts of the latest dialog joined by spaces, or empty when no dialog exists; the tests
     * treat empty as no dialog shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it).joinToString(" ") }.orEmpty()

    @Test
    fun nearbyTabListsFeaturedPlacesAndTheMapGetsMarkers() {
        val activity = start(PlacesFragmentActivity::class.java)
        waitFor("featured places") { shows(activity, "Corner Market Millbrook") && shows(activity, "Riverside Cafe") }
        // The featured-places request body carries the set latitude.
        assertTrue(LocalServers.lastRequest("GetFeaturedPlaces").body.contains("40.441"))

        // Exactly one PlacesFragment must be attached.
        val nearby = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PlacesFragment>().single()
        // The map action is sent to the fragment directly, not through the activity's menu.
        nearby.onOptionsItemSelected(RoboMenuItem(R.id.action_map))
        nextShown(activity, PlacesScreen::class.java)
        // Markers are read from the map shadow once both places are placed.
        waitFor("markers") { ShadowMapsRenderer.getMarkers().map { it.title }.containsAll(listOf("Corner Market Millbrook", "Riverside Cafe")) }
    }

    private fun refreshing(activity: PlacesFragmentActivity) = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing

    /** The nearby tab, once its location chain has ended without a location: nothing asked of the server, no list, no error. */
    private fun assertNothingLoaded(activity: PlacesFragmentActivity) {
        // The spinner stopping marks the end of the location chain.
        waitFor("load ended") { !refreshing(activity) }
        val nearby = activity.supportFragmentManager.fragments.filterIsInstance<PlacesFragment>().single().requireView()
        // No featured-places request, no listed place and no dialog text must follow.
        assertEquals(null, LocalServers.lastRequest("GetFeaturedPlaces"))
        assertFalse(shows(nearby, "Corner Market Millbrook"))
        assertEquals("", dialogText())
    }

    @Test
    fun deniedLocationPermissionIsAskedForAndLoadsNoPlaces() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val activity = start(PlacesFragmentActivity::class.java)
        // The permission is requested asynchronously after start, so this waits for the request.
        waitFor("permission asked") { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // The list keeps refreshing while the answer is pending.
        assertTrue(refreshing(activity))
        // Delivers the denial the way the system would answer the request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertNothingLoaded(activity)
    }

    @Test
    fun locationOffOpensTheSettingsAndBackingOutLoadsNoPlaces() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = start(PlacesFragmentActivity::class.java)
        // Turning location off leads to a settings resolution, recorded by the shadow as an
        // intent-sender request.
        waitFor("settings resolution") { shadowOf(activity).lastIntentSenderRequest != null }
        // The settings screen start is recorded on the application.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(refreshing(activity))
        // Answers that resolution as if the user backed out of settings.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        assertNothingLoaded(activity)
    }

    @Test
    fun favouritesTabListsTheUsersFavouritePlaces() {
        signedIn()
        val activity = start(PlacesFragmentActivity::class.java)
        // Page 1 of the pager is the favourites tab; switching to it triggers its search.
        activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem = 1
        waitFor("favourites") { LocalServers.lastRequest("SearchPlaces") != null }
        val favourites = activity.supportFragmentManager.fragments.filterIsInstance<FavoritePlacesFragment>().single()
        waitFor("favourite shown") { shows(favourites.requireView(), "Corner Market Millbrook") }
        assertTrue(!shows(favourites.requireView(), "Riverside Cafe"))
        // The favourites search is marked by MyFavoritePlaces in the request body.
        assertTrue(LocalServers.lastRequest("SearchPlaces").body.contains("MyFavoritePlaces"))
    }

    @Test
    fun locationSearchSuggestsAndPickSearchesThereAndIsKept() {
        val places = start(PlacesFragmentActivity::class.java)
        places.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        // Started for a result, so the pick can later be fed back with receiveResult.
        val searchIntent = shadowOf(places).nextStartedActivityForResult
        val search = start(PlacesSearchActivity::class.java, searchIntent.intent)
        // Partial text; the suggestion comes from the stub servers.
        search.findViewById<EditText>(R.id.search).setText("Oakd")
        waitFor("suggestion") { shows(search, "Oakdale, PA") }
        tap(search, "Oakdale, PA")
        waitFor("picked") { search.isFinishing }
        // The result carries the picked suggestion's reference.
        assertEquals("ref-oakdale", shadowOf(search).resultIntent.getStringExtra("reference"))
        // The pick must appear among the five latest saved locations, read off the main thread.
        waitFor("kept") { AllPointRewardsApplication.instance.volatileDatabase.previousLocationItemDao().getLatestItems(5).subscribeOn(Schedulers.io()).blockingGet().any { it.reference == "ref-oakdale" } }

        // Feeding the result back makes the places activity open PlacesScreen searching at that
        // reference.
        shadowOf(places).receiveResult(searchIntent.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        val screen = nextShown(places, PlacesScreen::class.java)
        waitFor("places there") { shows(screen, "Corner Market Oakdale") }
        assertTrue(LocalServers.lastRequest("SearchPlaces").body.contains("ref-oakdale"))
    }


    /**
     * A 2000dp screen height gives every row the test taps room in the window.
     */
    @Test @Config(qualifiers = "h2000dp")
    fun placeDetailFavouritesDirectionsAndOpensWhatIsThere() {
        signedIn()
        val detail = start(PlacesDetailScreen::class.java, Intent(app, PlacesDetailScreen::class.java).putExtra("placeId", "103"))
        waitFor("detail") { shows(detail, "Riverside Cafe") && shows(detail, "Feedback") }
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_favorite))
        // The favourite action posts member place attributes.
        waitFor("favourite") { LocalServers.lastRequest("SetMemberPlaceAttributes") != null }
        tap(detail, detail.getString(R.string.directions))
        // Directions open a maps URL holding the place's coordinates to four decimals.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=40.4380,-80.0050", shadowOf(detail).nextStartedActivity.data.toString())
        tap(detail, "Rewards")
        assertEquals(MyRewardsScreen::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        tap(detail, "Feedback")
        // Only the Feedback part of the started class name is checked.
        assertTrue(shadowOf(detail).nextStartedActivity.component!!.className.contains("Feedback"))
        tap(detail, "Deals")
        val deals = nextShown(detail, PlacesDealScreen::class.java)
        // The place's Deals row opens PlacesDealScreen listing that place's deals.
        waitFor("deals at the place") { shows(deals, "Free coffee with any pastry") }
    }

    @Test
    fun placeDetailShowsTheFuelPriceWithItsDecimalPoint() {
        val detail = start(PlacesDetailScreen::class.java, Intent(app, PlacesDetailScreen::class.java).putExtra("placeId", "102"))
        waitFor("detail") { shows(detail, "Corner Market Fuel Millbrook") }
        // The fuel price is shown with its decimal point, as 3.49.
        assertEquals("3.49", detail.findViewById<TextView>(R.id.fuelPriceText).text.toString())
    }

    @Test
    fun aMapRowReusedForAnotherPlaceShowsThatPlace() {
        // A bare Activity is enough to host the adapter's views.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        var opened = ""
        // Each item records its own name in opened when its map is clicked.
        fun item(name: String, at: LatLng) = PlacesMapItem(screen, at, 15f, listOf(MarkerOptions().position(at).title(name))) { opened = name }
        val adapter = RowAdapter(listOf(item("Millbrook", LatLng(40.4, -80.0)), item("Oakdale", LatLng(40.5, -80.1))))
        val holder = adapter.onCreateViewHolder(FrameLayout(screen), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        // One holder bound to row 0, then row 1, as a recycled row would be.
        adapter.onBindViewHolder(holder, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val map = ShadowMapsRenderer.getMaps().last()
        ShadowMapsRenderer.clickMap(map, LatLng(40.5, -80.1))
        // After rebinding, the click opens the second place, only its marker remains, and the
        // camera points at it.
        assertEquals("Oakdale", opened)
        assertEquals(listOf("Oakdale"), ShadowMapsRenderer.getMarkers().map { it.title })
        assertEquals(LatLng(40.5, -80.1), map.cameraPosition.target)
    }

    @Test
    fun placesOfADealListAndMap() {
        val list = start(PlacesListScreen::class.java, Intent(app, PlacesListScreen::class.java).putExtra("dealId", "201").putExtra("headerValue", "Deal"))
        waitFor("places of the deal") { shows(list, "Corner Market Millbrook") && shows(list, "Corner Market Oakdale") }
        // Only the deal's places are listed; the cafe is not.
        assertTrue(!shows(list, "Riverside Cafe"))
        // A click on the list's map opens DealsMapScreen.
        ShadowMapsRenderer.clickMap(ShadowMapsRenderer.getMaps().last(), com.google.android.gms.maps.model.LatLng(40.4, -80.0))
        nextShown(list, com.evrovia.allpointsrewards.core.maps.DealsMapScreen::class.java)
        // Marker titles are compared after the first "|", so only their place-name part counts.
        waitFor("markers") { ShadowMapsRenderer.getMarkers().map { it.title?.substringAfter("|") }.containsAll(listOf("Corner Market Millbrook", "Corner Market Oakdale")) }
    }

    @Test
    fun checkInInsideTheRadiusIsPostedAndShown() {
        signedIn()
        val activity = start(CheckInActivity::class.java)
        waitFor("places to check in") { shows(activity, "Corner Market Millbrook") }
        // A distance in miles is shown, such as "0.3 mi".
        assertTrue(texts(activity.window.decorView).any { it.matches(Regex("""[\d.]+ mi""")) })
        tap(activity, "Corner Market Millbrook")
        waitFor("check-in result") { LocalServers.lastRequest("checkins") != null && dialogText().isNotEmpty() }
        // The posted check-in names place 101.
        assertTrue(LocalServers.lastRequest("checkins").body.contains("101"))
    }

    @Test
    fun checkInOutsideTheRadiusIsRefused() {
        signedIn()
        // Moves the device away, so the place is outside the check-in radius.
        at(40.42, -80.04)
        val activity = start(CheckInActivity::class.java)
        waitFor("places to check in") { shows(activity, "Corner Market Millbrook") }
        tap(activity, "Corner Market Millbrook")
        waitFor("not-within dialog") { dialogText().isNotEmpty() }
        // A refused check-in shows a dialog but posts nothing.
        assertEquals(null, LocalServers.lastRequest("checkins"))
    }

}
