/*
 * Covers the rewards account screens: the card list, adding, linking and deleting cards, the
 * Mobile ID barcode and reward tags, against the local stub servers. Helpers start from a fresh
 * SettingsActivity, open the rewards account list, and follow started intents into the add or
 * modify screens. Results are checked on screen and in the stub server's consumer records, found
 * by email. Row helpers bind every adapter position into new holders, so rows that were never
 * scrolled into view still count.
 */
package com.evrovia.allpointsrewards.cards

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.config.Feature
import com.evrovia.allpointsrewards.core.config.RewardsAccountState
import com.evrovia.allpointsrewards.core.config.Toggle
import com.evrovia.allpointsrewards.core.config.rewardsAccountState
import com.evrovia.allpointsrewards.core.config.setFeatureToggle
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.rewardsAccount.AddRewardCardActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.MobileIdActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.ModifyRewardCardActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.RewardsAccountActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsActivity
import com.evrovia.giant.R
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServers

/** Jobs 34-38: the rewards account card list, adding, modifying and deleting cards, Mobile ID and reward tags. */
@RunWith(RobolectricTestRunner::class)
class CardsTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * first throws when no consumer in the stub data has this email, which fails the test.
     */
    private fun consumer(email: String) = LocalServers.data().getAsJsonArray("consumers").map { it.asJsonObject }.first { it["email"].asString == email }

    /** Binds the list's row holding [text] (as the user scrolls to it) and taps it. */
    private fun tapRow(list: RecyclerView, text: String, clickId: Int? = null) {
        val adapter = list.adapter!!
        for (i in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // When clickId is given but the row has no such view, findViewById gives null and the
            // click falls back to the row itself; the empty let turns the Boolean into Unit.
            if (text in texts(holder.itemView)) return (clickId?.let { holder.itemView.findViewById(it) } ?: holder.itemView).performClick().let { }
        }
        throw AssertionError("no row $text")
    }

    /**
     * Flattens the strings of every bound row into one list, so a label can be looked for without
     * knowing its position.
     */
    private fun rowTexts(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).flatMap { i ->
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(i))
        list.adapter!!.bindViewHolder(holder, i)
        texts(holder.itemView)
    }

    private fun rewardsAccount(): RewardsAccountActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Taps the row's container view, where the click listener is expected.
        tapRow(settings.findViewById(R.id.settings), app.getString(R.string.rewards_account), R.id.container)
        val account = start<RewardsAccountActivity>(shadowOf(settings).nextStartedActivity)
        val list = account.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the card list has an adapter, since the cards are loaded before it is set.
        waitFor("cards") { list.adapter != null }
        return account
    }

    /**
     * Each call opens a new settings and rewards account screen, taps the store card row and types
     * the number into the add screen.
     */
    private fun addCard(number: String): AddRewardCardActivity {
        val account = rewardsAccount()
        tapRow(account.findViewById(R.id.recyclerView), "Corner Market rewards card")
        val add = start<AddRewardCardActivity>(shadowOf(account).nextStartedActivity)
        add.findViewById<TextView>(R.id.inputCardNumber).text = number
        // The link_card menu item starts validation and, for a valid number, the link request.
        shadowOf(add).clickMenuItem(R.id.link_card)
        return add
    }

    @Test
    fun rewardsAccountListsTheCards() {
        loggedIn()
        val account = rewardsAccount()
        val rows = rowTexts(account.findViewById(R.id.recyclerView))
        assertTrue(rows.containsAll(listOf("Corner Market rewards card", "Pay-by-bank card")))
        assertEquals("GET", LocalServers.lastRequest("/cards")!!.method)
    }

    @Test
    fun addCardPostsAndListsAValidNumberAndRefusesAnInvalidOne() {
        loggedIn("john@example.com", "Secret456")
        // 12-34 must be refused on the device: the layout shows the invalid-number error and no
        // POST to /cards is recorded.
        val refused = addCard("12-34")
        assertEquals(app.getString(R.string.invalid_card_number), refused.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.inputLayoutCardNumber).error)
        assertEquals(null, LocalServers.lastRequest("/cards")?.takeIf { it.method == "POST" })

        // ab12cd34 is accepted and stored uppercased as AB12CD34 on the consumer, and the screen
        // moves on to ModifyRewardCardActivity.
        val add = addCard("ab12cd34")
        waitFor("linked") { add.isFinishing }
        assertEquals(ModifyRewardCardActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        assertTrue(consumer("john@example.com").getAsJsonArray("cards").any { it.asJsonObject["number"].asString == "AB12CD34" })
    }

    @Test
    fun aCardTypeWithSignUpPostsTheFormAndLinksOnReturn() {
        loggedIn("john@example.com", "Secret456")
        val account = rewardsAccount()
        tapRow(account.findViewById(R.id.recyclerView), "Pay-by-bank card")
        // Kept as a controller so a pause and resume later can stand for coming back from the
        // sign-up form.
        val controller = Robolectric.buildActivity(AddRewardCardActivity::class.java, shadowOf(account).nextStartedActivity).setup()
        val add = controller.get()
        add.findViewById<TextView>(R.id.inputCardNumber).text = "ZP7788"
        shadowOf(add).clickMenuItem(R.id.link_card)
        // Returns the latest AlertDialog only while it is showing with exactly this message,
        // otherwise null.
        fun dialog(message: Int) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
            it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(message) }
        waitFor("sign-up offered") { dialog(R.string.complete_registration_message) != null }
        // The last cardSignups entry in the stub data is the form that was posted, with the card
        // number and a birthdate in MM/dd/yyyy form.
        val form = LocalServers.data().getAsJsonArray("cardSignups").last().asJsonObject
        assertEquals("ZP7788", form["CardNumber"].asString)
        assertEquals("09/30/1985", form["Birthdate"].asString)
        dialog(R.string.complete_registration_message)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("sign-up form") { shadowOf(add).peekNextStartedActivity() != null }
        // The started form's data extra must carry the card number.
        assertTrue(shadowOf(add).nextStartedActivity.getStringExtra("data")!!.contains("ZP7788"))
        // Pausing and resuming is expected to link the card, which must then be ACTIVE on the
        // consumer.
        controller.pause().resume()
        waitFor("linked") { dialog(R.string.zipline_card_linked) != null }
        assertEquals("ACTIVE", consumer("john@example.com").getAsJsonArray("cards").map { it.asJsonObject }.single { it["number"].asString == "ZP7788" }["status"].asString)
    }

    @Test
    fun deleteCardReachesTheServerAndTheListFollows() {
        loggedIn()
        val account = rewardsAccount()
        tapRow(account.findViewById(R.id.recyclerView), "Corner Market rewards card")
        val modify = start<ModifyRewardCardActivity>(shadowOf(account).nextStartedActivity)
        // The remove_card menu item opens a confirm dialog, which the next line accepts.
        shadowOf(modify).clickMenuItem(R.id.remove_card)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("removed") { modify.isFinishing }
        // The delete must go to the path ending in the card's number.
        assertEquals("DELETE", LocalServers.lastRequest("/cards/4000123412341234")!!.method)
        // Afterwards only the zipline_payment_card type remains among this consumer's cards.
        assertEquals(listOf("zipline_payment_card"), consumer("jane@example.com").getAsJsonArray("cards").map { it.asJsonObject["cardType"].asString })
        val again = rewardsAccount()
        // A rewards account screen opened again offers the link-your-card row.
        assertTrue(app.getString(R.string.link_your_card) in rowTexts(again.findViewById(R.id.recyclerView)))
    }

    @Test
    fun mobileIdShowsTheBarcodeFromTheCardsTable() {
        loggedIn()
        // The MobileId feature is turned on before the dashboard is built, so its tile is added.
        setFeatureToggle(Feature.MobileId, Toggle.On)
        val dashboard = Robolectric.buildActivity(MyDashboardScreen::class.java).setup().get()
        val tiles = dashboard.findViewById<ViewGroup>(R.id.featureItems)
        (0 until tiles.childCount).map { tiles.getChildAt(it) }.first { app.getString(R.string.mobile_id) in texts(it) }.performClick()
        // Formats to 600000002001: a 6 followed by 2001 padded to 11 digits.
        val number = "6%011d".format(2001)
        waitFor("barcode") { dashboard.findViewById<TextView>(R.id.humanReadableBarcode)?.text?.toString() == number }
        // Reads the stored cards on the io scheduler and blocks, so the barcode must be in the
        // database, not only on screen.
        val stored = AllPointRewardsApplication.instance.volatileDatabase.mobileIdDao().observeCards().subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(number, stored!!.barcode?.value)

        val account = rewardsAccount()
        tapRow(account.findViewById(R.id.recyclerView), app.getString(R.string.mobile_id))
        val activity = start<MobileIdActivity>(shadowOf(account).nextStartedActivity)
        // The rewards account's Mobile ID row must open a screen showing the same barcode.
        waitFor("activity barcode") { activity.findViewById<TextView>(R.id.humanReadableBarcode).text.toString() == number }
    }

    @Test
    fun rewardTagsDropBlanksAndSaveTheRest() {
        loggedIn()
        at(40.441, -79.995)
        // Sets the rewards account state to Tag before settings is built, so the reward tags row
        // is offered.
        rewardsAccountState = RewardsAccountState.Tag
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tapRow(settings.findViewById(R.id.settings), app.getString(R.string.reward_tags), R.id.container)
        val tags = start<RewardsTagActivity>(shadowOf(settings).nextStartedActivity)
        waitFor("tags") { tags.findViewById<RecyclerView>(R.id.recyclerView)?.adapter != null }
        val list = tags.findViewById<RecyclerView>(R.id.recyclerView)
        tags.findViewById<View>(R.id.addTagButton).performClick()
        // After the add button, at least two rows must exist; only the one at position 1 is
        // filled, and other rows are left blank.
        waitFor("rows") { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tagIdField).text = "TAG77"
        shadowOf(tags).clickMenuItem(R.id.tagSubmit)
        // The save must reach ConsumerUpdate, and only TAG77 ends up as the consumer's
        // loyaltyRfId.
        waitFor("saved") { LocalServers.lastRequest("ConsumerUpdate") != null }
        assertEquals("TAG77", consumer("jane@example.com")["loyaltyRfId"].asString)
    }
}
