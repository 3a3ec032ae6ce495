/*
 * Robolectric tests of the deals tabs, deal detail, claim, game deal, sharing, tell a friend and
 * video, run against LocalServers. Every test starts at the location the @Before method sets, and
 * a test calls at() again when it needs another place. openDeal builds the detail screen from the
 * same "dealId" extra a deal row sends, and detailTexts waits for the detail list, then lays it
 * out very tall so that every row is bound before its texts are read. Server-side effects are
 * checked through LocalServers: the recorded requests, and favorites(), which reads the stub's
 * first consumer. Tests that assert a request is absent or counted clear the recorded requests
 * first.
 */
package com.evrovia.allpointsrewards.deals

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.allpointsrewards.view.deals.DealListFragment
import com.evrovia.allpointsrewards.view.deals.DealsFragment
import com.evrovia.allpointsrewards.view.deals.FavoriteDealsFragment
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.DealsFragmentActivity
import com.evrovia.allpointsrewards.view.launcher.PlayerViewDemoActivity
import com.evrovia.allpointsrewards.view.parentDeal.ShakeDealFragment
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.giant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import stubs.server.LocalServers

/** Jobs 16-21, 46-48, 59: the deals tabs, deal detail, claim, game deal, share, tell a friend, video, favourite service. */
@RunWith(RobolectricTestRunner::class)
class DealsTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test starts at these coordinates; featuredTab... checks that
     * this latitude reaches the request.
     */
    @Before
    fun atCornerMarket() = at(40.441, -79.995)

    /**
     * Reads the stub server's state, not the app's view: the ids in the first consumer's
     * favoriteDeals.
     */
    private fun favorites() = LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject
            .getAsJsonArray("favoriteDeals").map { it.asString }

    /**
     * Assumes the latest dialog is an AlertDialog (the cast fails otherwise), presses its positive
     * button and drains the posted work of the click.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun listIn(view: View): RecyclerView = view.findViewById(R.id.recycler_view)

    /** The deal detail screen, opened with the intent a deal row builds. */
    private fun openDeal(dealId: String): DealDetailScreen = Robolectric.buildActivity(DealDetailScreen::class.java,
            Intent(app, DealDetailScreen::class.java).putExtra("dealId", dealId)).setup().get()

    private fun detailTexts(screen: DealDetailScreen): List<String> {
        val list = listIn(screen.window.decorView)
        // The detail list fills asynchronously, so texts are read only after it holds at least one
        // item.
        waitFor("deal detail") { (list.adapter?.itemCount ?: 0) > 0 }
        // A RecyclerView binds only the rows that fit its laid-out area; 1080 by 100000 pixels
        // leaves room for all rows, so texts() sees every one.
        list.measure(0, 0); list.layout(0, 0, 1080, 100000)
        return texts(list)
    }

    @Test
    fun featuredTabListsTheFeaturedDealsNearby() {
        val activity = Robolectric.buildActivity(DealsFragmentActivity::class.java).setup().get()
        val list = listIn(activity.tab<DealListFragment>().requireView())
        // The stub serves two featured deals for this place.
        waitFor("featured deals") { list.adapter?.itemCount == 2 }
        // The request sends the latitude as the text "40.441", the value set in @Before.
        assertEquals("40.441", LocalServers.lastRequest("GetFeaturedDeals").f("Latitude"))
        list.measure(0, 0); list.layout(0, 0, 1080, 10000)
        assertTrue(texts(list.row(0)).contains("$2 off $10 of fresh fruit")) // the deal's name under its headline
        list.row(0).performClick()
        // A row click starts the detail screen with the deal's id as "dealId", the same extra
        // openDeal uses.
        assertEquals("201", shadowOf(activity).nextStartedActivity.getStringExtra("dealId"))
    }

    @Test
    fun allTabListsTheDealsByCategory() {
        val activity = Robolectric.buildActivity(DealsFragmentActivity::class.java).setup().get()
        val list = listIn(activity.tab<DealsFragment>().requireView())
        waitFor("deals by category") { list.adapter?.itemCount == 5 }
        // The all tab asks for its deals with category id "4" and lists five.
        assertEquals("4", LocalServers.lastRequest("GetDealsByCategory").f("CategoryId"))
    }

    @Test
    fun favoritesTabAsksAGuestToRegisterAndListsTheUsersFavorites() {
        val guest = Robolectric.buildActivity(DealsFragmentActivity::class.java).setup().get()
        // Without a session, the favourites tab is expected to hold the registration fragment.
        guest.tab<RegisterFragment>()

        signedIn()
        val user = Robolectric.buildActivity(DealsFragmentActivity::class.java).setup().get()
        // A new activity after signing in, so the tab is built for the signed-in consumer.
        val list = listIn(user.tab<FavoriteDealsFragment>().requireView())
        // The app's list must match the server's favourites one for one in count.
        waitFor("favourite deals") { list.adapter?.itemCount == favorites().size }
    }

    @Test
    fun dealDetailLoadsMarksAFavoriteAndOffersShare() {
        signedIn()
        val screen = openDeal("204")
        assertTrue(detailTexts(screen).contains("10 cents off per gallon"))
        // The favourite menu action sends the deal to the server; the wait checks the stub's
        // favoriteDeals, not the screen.
        shadowOf(screen).clickMenuItem(R.id.action_favorite)
        waitFor("favourite saved") { favorites().contains("204") }
        assertTrue(shadowOf(screen).optionsMenu.findItem(R.id.action_share).isVisible)
    }

    @Test
    fun claimInsideTheStoreShowsTheBarcodeWithItsCountdown() {
        val screen = openDeal("201")
        detailTexts(screen)
        // The claim is made as a guest. The tap first runs the radius check, which ends in a
        // dialog whose positive button goes on to the claim screen.
        screen.findViewById<View>(R.id.btnClaimIt).performClick()
        waitFor("radius check") { ShadowDialog.getLatestDialog() is AlertDialog }
        confirm()
        val claim = next(screen, ClaimActivity::class.java)
        waitFor("claim") { claim.findViewById<View>(R.id.timer)?.let { (it as TextView).text.isNotEmpty() } == true }
        // The countdown text expected from the stub's claim answer.
        assertEquals("05:01", claim.findViewById<TextView>(R.id.timer).text.toString())
        val barcodes = claim.findViewById<RecyclerView>(R.id.recyclerView)
        // Laid out tall so that all barcode rows are bound before texts() reads them.
        barcodes.measure(0, 0); barcodes.layout(0, 0, 1080, 10000)
        assertTrue(texts(barcodes).contains("201000000011"))
        // The claim is posted to the deal's claims path.
        assertTrue(LocalServers.lastRequest("deals/201/claims") != null)
    }

    @Test
    fun aClaimScreenTurnedWhileTheClaimIsSentShowsTheBarcodeOfOneClaim() {
        // Cleared so the count at the end sees only this test's claim requests.
        LocalServers.clearRequests()
        val screen = openDeal("201")
        detailTexts(screen)
        screen.findViewById<View>(R.id.btnClaimIt).performClick()
        waitFor("radius check") { ShadowDialog.getLatestDialog() is AlertDialog }
        confirm()
        val claim = synchronized(LocalServers::class.java) { // the server answers only once the screen has turned
            // recreate() destroys and rebuilds ClaimActivity while the lock is held, so the screen
            // is rebuilt before the claim answer arrives. The count below then proves that the
            // rebuilt screen sent no second claim.
            Robolectric.buildActivity(ClaimActivity::class.java, shadowOf(screen).nextStartedActivity).setup().recreate().get()
        }
        waitFor("claim") { claim.findViewById<View>(R.id.timer)?.let { (it as TextView).text.isNotEmpty() } == true }
        assertEquals(1, LocalServers.requests().count { it.path.endsWith("deals/201/claims") })
    }


    @Test
    fun shakingTheGameDealRevealsTheChildDeal() {
        signedIn()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added before the deal opens, so the shake screen can find it when
        // it registers its listener.
        shadowOf(sensors).addSensor(accelerometer)
        val screen = openDeal("202")
        // Opening deal 202 forwards on its own to the parent deal screen, so the test waits for
        // that start.
        waitFor("parent deal") { shadowOf(screen).peekNextStartedActivity() != null }
        val game = next(screen, Class.forName("com.evrovia.allpointsrewards.view.parentDeal.ParentDealActivity") as Class<FragmentActivity>)
        game.tab<ShakeDealFragment>()
        // One event of 20 on each axis, stamped with the current time, is enough to count as a
        // shake here.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(floatArrayOf(20f, 20f, 20f)).build())
        waitFor("child deal") { shadowOf(game).peekNextStartedActivity() != null }
        val child = next(game, DealDetailScreen::class.java)
        assertTrue(detailTexts(child).any { it.startsWith("You won") })
        // The child deal is fetched for the parent's id.
        assertEquals("202", LocalServers.lastRequest("GetChildDealDetails").f("DealId"))
    }


    @Test
    fun emailShareSendsTheDealWithItsImageAndAcknowledges() {
        val screen = openDeal("201")
        detailTexts(screen)
        // shareByEmail returns the send intent that email sharing starts.
        val send = shareByEmail(screen)
        assertEquals(Intent.ACTION_SEND, send.action)
        val image = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through a content URI with this provider authority, not a file path.
        assertEquals("com.evrovia.giant.provider", image.authority)
        // The shared file must exist in the external cache, under the URI's last path segment, and
        // must not be empty.
        assertTrue(java.io.File(app.externalCacheDir, image.lastPathSegment!!).length() > 0)
        // Sharing also posts an acknowledgement naming the channel used, "Email".
        assertEquals("Email", LocalServers.lastRequest("SetSMOAcknowledgement").f("SocialMediaType"))

        shadowOf(screen).clickMenuItem(R.id.action_share) // Facebook: its sign-in, which is not reached from here, opens
        val facebook = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listview)
        // Laid out so the share list has child views to click.
        facebook.measure(0, 0); facebook.layout(0, 0, 1080, 1000)
        // Item 1 of the share list, passed as both position and id.
        facebook.performItemClick(facebook.getChildAt(1), 1, 1)
        assertEquals("com.facebook.FacebookActivity", shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun tellAFriendSendsTheAppsShareText() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.settings)
        list.measure(0, 0); list.layout(0, 0, 1080, 100000)
        // Finds the settings row whose texts include the tell-a-friend label, so the test does not
        // depend on the row's position.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
                .first { texts(it).contains(settings.getString(R.string.tell_a_friend)) }
        row.performClick()
        val send = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The send intent's subject is the app's invite subject string.
        assertEquals(settings.getString(R.string.invite_a_friend_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun videoPlaysTheDealsVideoInThePlayer() {
        val screen = openDeal("205")
        detailTexts(screen)
        screen.findViewById<View>(R.id.playButton).performClick()
        val player = next(screen, PlayerViewDemoActivity::class.java)
        // The player view is expected to show deal 205's video id.
        assertTrue(texts(player.findViewById(R.id.youtube_view)).contains("vid-205"))
    }

    @Test
    fun aGuestClaimingALoginDealIsSentToRegisterFirst() {
        // Moved to a place for deal 203, where the claim button is visible and enabled for a
        // guest.
        at(40.438, -80.005)
        val screen = openDeal("203")
        detailTexts(screen)
        val claimButton = screen.findViewById<View>(R.id.btnClaimIt)
        assertTrue(claimButton.isShown && claimButton.isEnabled)
        claimButton.performClick()
        waitFor("radius check") { ShadowDialog.getLatestDialog() is AlertDialog }
        confirm()
        val register = shadowOf(screen).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        // The register screen is started with the claim intent as its EXTRA_INTENT.
        assertEquals(ClaimActivity::class.java.name, register.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.component!!.className)
    }

    @Test
    fun claimOutsideTheStoreRadiusIsRefused() {
        // Far enough from the store that the radius check refuses the claim.
        at(40.60, -79.70)
        // Cleared so the null check below cannot be met, or missed, because of a claim from an
        // earlier test.
        LocalServers.clearRequests()
        val screen = openDeal("201")
        detailTexts(screen)
        screen.findViewById<View>(R.id.btnClaimIt).performClick()
        waitFor("refusal") { ShadowDialog.getLatestDialog() != null }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("You need to be at") })
        // No claim screen and no claim request: the refusal stops the flow before both.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNull(LocalServers.lastRequest("deals/201/claims"))
    }

}
