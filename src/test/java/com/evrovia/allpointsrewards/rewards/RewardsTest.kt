/*
 * Robolectric tests that drive the rewards screens and check them against the LocalServers
 * backend. Each test builds an activity, waits with waitFor for its asynchronous load, clicks
 * views, then checks what the screen shows, the next activity it started or the last request
 * LocalServers recorded. The helpers rows and row lay out a RecyclerView so its rows exist,
 * confirm presses the positive button of the newest AlertDialog, and catalogItem and codeDialog
 * open screens that several tests share. Some tests change LocalServers.data() in place: one
 * restores the claim status it changes, while the points test leaves its balance changed.
 */
package com.evrovia.allpointsrewards.rewards

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.view.catalogRewardDetail.CatalogRewardItemFragment
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.deals.MyRewardsFragment
import com.evrovia.allpointsrewards.view.deals.RewardListFragment
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.NewRewardActivity
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.giant.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServers

/** Jobs 28-33: rewards home, my/all rewards, reward detail, catalog reward, legal info, redeem a code. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest : ServerTest() {
    /**
     * A getter, so the application is looked up each time; it serves as the Context for intents
     * and for externalCacheDir.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test and sets the same coordinates through ServerTest's at.
     */
    @Before
    fun atCornerMarket() = at(40.441, -79.995)

    /** The rows of a loaded list, laid out. */
    private fun rows(list: RecyclerView, what: String): List<View> {
        // A RecyclerView makes no rows until its adapter has items, so this waits first; a missing
        // adapter counts as zero items.
        waitFor(what) { (list.adapter?.itemCount ?: 0) > 0 }
        // Robolectric does no layout on its own, so measure and layout create the child rows here;
        // the height of 100000 is tall enough that rows below the first screen are bound too.
        list.measure(0, 0); list.layout(0, 0, 1080, 100000)
        // Only children that were laid out are returned, not every adapter item.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The text is both the wait's label and the text the row must contain; first throws when no
     * row holds it, which fails the test.
     */
    private fun View.row(text: String) = rows(findViewById(R.id.recycler_view), text).first { texts(it).contains(text) }

    private fun confirm() {
        // Only a showing AlertDialog passes the wait, so an older dialog that was already
        // dismissed does not count.
        waitFor("dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work the click posted before the caller takes its next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The catalog reward 302 as its detail screen shows it, turned to the item [title]: the screen and the item's claim button. */
    private fun catalogItem(title: String): Pair<RewardDetailActivity, Button> {
        val detail = Robolectric.buildActivity(RewardDetailActivity::class.java, RewardDetailActivity.createIntent(app, "302")).setup().get()
        // The title reads "Points catalog" only once reward 302 has loaded.
        waitFor("catalog reward") { detail.findViewById<TextView>(R.id.rewards_title)?.text?.toString() == "Points catalog" }
        detail.findViewById<Button>(R.id.view_reward_button).performClick()
        var item: View? = null
        waitFor("catalog item") {
            // Item fragments are children of the activity's fragments, so the search goes one
            // level down; item fragments whose view is still null are skipped.
            item = detail.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                    .filterIsInstance<CatalogRewardItemFragment>().mapNotNull { it.view }.firstOrNull { texts(it).contains(title) }
            item != null
        }
        // item is non-null here, because the wait only passes once it has been set.
        return detail to item!!.findViewById(R.id.claimButton)
    }

    @Test
    fun rewardsHomeShowsTheProgrammeSummaryAndOpensAProgramme() {
        signedIn()
        val home = Robolectric.buildActivity(NewRewardActivity::class.java).setup().get()
        home.window.decorView.row("Corner Market Rewards").performClick()
        // "12" is the retailer id that the later tests pass to RewardListActivity.
        assertEquals("12", shadowOf(home).nextStartedActivity.getStringExtra("RetailerId"))
        assertTrue(LocalServers.lastRequest("GetRewardSummary") != null)
    }

    @Test
    fun myRewardsNeedLoginAndAllRewardsListTheProgrammesRewards() {
        val retailer = Intent(app, RewardListActivity::class.java).putExtra("RetailerId", "12")
        val guest = Robolectric.buildActivity(RewardListActivity::class.java, retailer).setup().get()
        guest.tab<RegisterFragment>()
        guest.tab<RewardListFragment>().requireView().row("Points catalog")

        // Signing in only after the guest activity is built lets the same intent show
        // MyRewardsFragment instead of RegisterFragment.
        signedIn()
        val user = Robolectric.buildActivity(RewardListActivity::class.java, retailer).setup().get()
        user.tab<MyRewardsFragment>().requireView().row("Free coffee")
        assertEquals("12", LocalServers.lastRequest("GetRewards").f("ProgramRetailerId"))
    }

    @Test
    fun rewardDetailLoadsSharesAndClaimsInTheStore() {
        signedIn()
        val list = Robolectric.buildActivity(RewardListActivity::class.java,
                Intent(app, RewardListActivity::class.java).putExtra("RetailerId", "12")).setup().get()
        list.tab<MyRewardsFragment>().requireView().row("Free coffee").performClick()
        val detail = next(list, MyRewardsDetailsScreen::class.java)
        detail.window.decorView.row("Free coffee")
        // The shared image must be written to externalCacheDir under the Uri's last path segment
        // and must not be empty.
        val image = shareByEmail(detail).getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(java.io.File(app.externalCacheDir, image.lastPathSegment!!).length() > 0)
        val claimButton = detail.findViewById<View>(R.id.btnRewardsDetailClaimIt)
        assertTrue(claimButton.isShown)
        claimButton.performClick()
        // The claim asks for confirmation before ClaimActivity starts.
        confirm()
        val claim = next(detail, ClaimActivity::class.java)
        // A non-empty timer text is taken as the sign that the claimed barcode has loaded.
        waitFor("claimed barcode") { claim.findViewById<TextView>(R.id.timer)?.text?.isNotEmpty() == true }
        assertTrue(LocalServers.lastRequest("rewards/301/claims") != null)
    }

    @Test
    fun aClaimedLoyaltyRewardShowsItsStatus() {
        signedIn()
        // This edits the shared data in place: the first earned reward of the first consumer.
        val earned = LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject.getAsJsonArray("earnedRewards")[0].asJsonObject
        val status = earned["status"].asString
        earned.addProperty("status", "claimed")
        try {
            val list = Robolectric.buildActivity(RewardListActivity::class.java,
                    Intent(app, RewardListActivity::class.java).putExtra("RetailerId", "12")).setup().get()
            list.tab<MyRewardsFragment>().requireView().row("Free coffee").performClick()
            val detail = next(list, MyRewardsDetailsScreen::class.java)
            detail.window.decorView.row("Free coffee")
            val message = detail.findViewById<TextView>(R.id.loyaltyRewardText)
            // takeIf yields null while the text is hidden, so a hidden message fails the assertion
            // as null.
            assertEquals("You claimed this reward.", message.takeIf { it.isShown }?.text?.toString())
        } finally {
            earned.addProperty("status", status)
        }
    }

    @Test
    fun catalogRewardClaimsALoyaltyItemAndAMailedItem() {
        signedIn()
        val points = LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject.getAsJsonObject("points")
        // The balance starts at 500; 450 after the loyalty claim means that item costs 50, and 250
        // after the tote bag means the tote costs 200.
        points.addProperty("12", 500)
        val loyalty = catalogItem("Free coffee reward")
        assertEquals("Ends December 31, 2030", loyalty.first.findViewById<TextView>(R.id.expiration).text.toString())
        loyalty.second.performClick()
        confirm()
        // peek leaves the started intent in place, so nextStartedActivity below still reads the
        // same one.
        waitFor("loyalty claim") { shadowOf(loyalty.first).peekNextStartedActivity() != null }
        assertEquals(RewardListActivity::class.java.name, shadowOf(loyalty.first).nextStartedActivity.component!!.className)
        assertEquals(450, points["12"].asInt)

        catalogItem("Branded tote bag").second.performClick()
        // Claiming the mailed item geocodes the profile's postcode before its confirmation dialog
        // shows, so both conditions are awaited together.
        waitFor("geocoded profile") { LocalServers.lastRequest("geocode/json") != null && (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("15201", LocalServers.lastRequest("geocode/json").param("address"))
        // The dialog must show the profile's street address.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.contains("12 Market Street") })
        // Each confirm waits for a showing dialog and presses it, until one of them sends the
        // claim request for item 3023.
        while (LocalServers.lastRequest("items/3023/claims") == null) confirm()
        waitFor("mailed item sent") { points["12"].asInt == 250 && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Your information has been sent") }
    }

    @Test
    fun legalInfoShowsTheRewardsTerms() {
        val legal = Robolectric.buildActivity(LegalInfoActivity::class.java, LegalInfoActivity.createIntent(app, "302")).setup().get()
        val web = shadowOf(legal.findViewById<WebView>(R.id.webview))
        // lastLoadData records the last loadData call on the WebView.
        waitFor("legal text") { web.lastLoadData?.data?.contains("Points are deducted when you claim.") == true }
        assertTrue(LocalServers.lastRequest("rewards/302/details") != null)
    }

    @Test
    fun legalInfoOfARewardWithoutMoreInfoShowsNoNull() {
        val legal = Robolectric.buildActivity(LegalInfoActivity::class.java, LegalInfoActivity.createIntent(app, "303")).setup().get()
        val web = shadowOf(legal.findViewById<WebView>(R.id.webview))
        waitFor("legal text") { web.lastLoadData?.data?.contains("Earn one for every 50 fuel points.") == true }
        // The page text is passed as the failure message, so a failure shows where "null" appears.
        assertFalse(web.lastLoadData.data, web.lastLoadData.data.contains("null"))
    }

    /** The code dialog as the drawer's "Mobile codes" opens it: the dialog, its code field and its button. */
    private fun codeDialog(): Triple<android.app.Dialog, EditText, Button> {
        signedIn()
        val home = Robolectric.buildActivity(NewRewardActivity::class.java).setup().get()
        // performIdentifierAction runs the drawer item's action as a tap would, without opening
        // the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_mobile_codes, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is reached through the DialogFragment that the screen added under the tag
        // "codeDialog".
        val dialog = (home.supportFragmentManager.findFragmentByTag("codeDialog") as DialogFragment).dialog!!
        return Triple(dialog, dialog.findViewById(R.id.input_code), dialog.findViewById(R.id.redeem))
    }

    @Test
    fun redeemingAKnownCodeAddsItsPoints() {
        val (dialog, code, redeem) = codeDialog()
        // The spaces around the code check that only the trimmed value "WELCOME10" is sent.
        code.setText(" WELCOME10 ")
        redeem.performClick()
        waitFor("redeemed") { !dialog.isShowing }
        // The request is looked up by its full path, which holds retailer 12.
        assertEquals("WELCOME10", LocalServers.lastRequest("redeem/12/6f1c2a7e-1d2b-4c3d-9e4f-a1b2c3d4e5f6").param("codeValue"))
    }

    @Test
    fun anEmptyCodeKeepsTheButtonOffAndAnUnknownCodeIsNotValid() {
        val (dialog, code, redeem) = codeDialog()
        // With the field still empty, the button must stay disabled.
        assertFalse(redeem.isEnabled)
        code.setText("NOT-A-CODE")
        redeem.performClick()
        // The message is compared with the app's string resource rather than a fixed text.
        waitFor("not valid") { texts(dialog.window!!.decorView).contains(dialog.context.getString(R.string.code_not_valid)) }
        assertTrue(dialog.isShowing)
    }
}
