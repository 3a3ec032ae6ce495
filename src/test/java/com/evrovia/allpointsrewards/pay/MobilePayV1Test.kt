/*
 * Robolectric tests of the first mobile pay flow against LocalServers: paying at the pump, paying
 * in the store, a wrong PIN, the transaction-complete screen with its offers, and the receipts.
 * Before each test, @Before switches the pay features on, widens the store radius, sets a location
 * near both stores and logs in. payAtPump drives the flow from the drawer through the store cards
 * and the PIN dialog, and returns the pay screen. Results are checked in the stub's requests and
 * data, and in the sessions the app saved, which sessions() reads through the app's stored
 * instances.
 */
package com.evrovia.allpointsrewards.pay

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.config.payAtPumpFeature
import com.evrovia.allpointsrewards.core.config.payInStoreFeature
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.config.ziplineMerchantId
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.getZiplineInstances
import com.evrovia.allpointsrewards.model.getZiplineStore
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.MobilePaySelectionActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation.SelectLocationActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts.ReceiptsActivity
import com.evrovia.giant.R
import com.google.android.material.navigation.NavigationView
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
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

/** Jobs 41-43: mobile pay, first version, from the drawer to the pump, the offers and the receipts. */
@RunWith(RobolectricTestRunner::class)
class MobilePayV1Test : ServerTest() {

    @Before
    fun signedInNearTheStores() {
        val app = RuntimeEnvironment.getApplication()
        SessionPreferences.setAppInformationShown(true, app)
        // What ConfigWorker stores from the remote config's mobilePay entry (a wider radius, so both stores are near)
        payAtPumpFeature = true; payInStoreFeature = true; ziplineMerchantId = "7001"; storeRadius = 10f
        at(40.44, -79.99)
        loggedIn()
    }

    /** The drawer's Mobile Pay item, pay at the pump (no [pump]: in the store) at the store picked, the PIN typed; the dialog left open. */
    private fun payAtPump(pump: String?, pin: String, oakdale: Boolean = true): PayActivity {
        val dashboard = Robolectric.buildActivity(MyDashboardScreen::class.java).setup().get()
        // The drawer's Mobile Pay item opens the screen where pump or store payment is chosen.
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_mobile_pay, 0)
        val selection = next(dashboard, MobilePaySelectionActivity::class.java)
        selection.findViewById<Button>(if (pump == null) R.id.payInStore else R.id.payAtPump).performClick()
        val pay = next(selection, PayActivity::class.java)
        val cards = pay.findViewById<RecyclerView>(R.id.pay)
        // The store cards fill asynchronously; a non-empty first card text means the nearby store
        // has been loaded.
        waitFor("stores") { cards.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.text)?.text?.isNotEmpty() == true }
        if (oakdale) {
            // The first card's edit button opens the location picker.
            cards.row(0).findViewById<android.view.View>(R.id.edit).performClick()
            val picker = next(pay, SelectLocationActivity::class.java)
            // Row 1 of the picker is the store that the next lines expect on the card.
            picker.findViewById<RecyclerView>(R.id.locations).row(1).findViewById<android.view.View>(R.id.locationCard).performClick()
            picker.onBackPressed()
            // Robolectric does not deliver activity results between separately built activities,
            // so the picker's result is handed to the pay screen with the intent it started.
            shadowOf(pay).receiveResult(shadowOf(pay).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(cards.row(0).findViewById<TextView>(R.id.text).text.startsWith("Corner Market Fuel Oakdale"))
        }
        // With a pump, card 2 takes the pump number; without one this card is missing.
        pump?.let { cards.row(2).findViewById<EditText>(R.id.pump_number).setText(it) }
        cards.scrollToPosition(cards.adapter!!.itemCount - 1) // the continue row, as the user scrolls to it
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The continue row comes after the pump card, so it is row 3 at the pump and row 2 in the
        // store; the store case has three cards in all.
        cards.row(if (pump == null) 2 else 3).findViewById<Button>(R.id.action_continue).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The PIN dialog is shown by a DialogFragment tagged "payDialog".
        val dialog = (pay.supportFragmentManager.findFragmentByTag("payDialog") as DialogFragment).dialog as AlertDialog
        // The email field is filled in with the consumer's email.
        assertEquals("jane@example.com", dialog.findViewById<EditText>(R.id.input_email)!!.text.toString())
        dialog.findViewById<EditText>(R.id.input_pin)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return pay
    }

    /**
     * Reads the saved sessions on an io thread and blocks until they arrive.
     */
    private fun sessions() = getZiplineInstances().subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun payAtThePumpOfThePickedStoreActivatesItAndSavesTheSession() {
        val pay = payAtPump("4", "2468")
        waitFor("transaction complete") { shadowOf(pay).peekNextStartedActivity() != null }
        val complete = next(pay, PumpTransactionCompleteActivity::class.java)
        // The stores seen in the flow are kept locally; 5104 is the store picked in payAtPump, and
        // 5102 is also kept.
        assertEquals("5104", getZiplineStore(5104)?.id.toString())
        assertEquals("Corner Market Fuel Millbrook", getZiplineStore(5102)?.name)
        val activation = LocalServers.lastRequest("ActivateStorePump")!!.json()
        // The activation carries the typed pump number and the picked store's number.
        assertEquals(4, activation.getAsJsonObject("Store").get("PumpNumber").asInt)
        assertEquals("5104", activation.getAsJsonObject("Store").get("StoreNumber").asString)
        // Exactly one session was saved, with the token sent in the activation.
        assertEquals(activation.get("Token").asString, sessions().single().token)
        assertTrue(pay.isFinishing)
        // A successful payment also stores the email used.
        assertEquals("jane@example.com", SessionPreferences.getMobilePayEmail())
        complete.finish()
    }

    @Test
    fun payInStoreLogsInWithThePinAndShowsTheSessionTokenToTheCashier() {
        // In the store, with the first store left as it is.
        val pay = payAtPump(null, "2468", oakdale = false)
        assertEquals(pay.getString(R.string.pay_in_the_store), pay.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.toString())
        // Three cards: the store, the dialog's continue row and one more, with no pump card.
        assertEquals(3, pay.findViewById<RecyclerView>(R.id.pay).adapter!!.itemCount)
        waitFor("the code for the cashier") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(R.id.token) != null }
        val code = ShadowDialog.getLatestDialog() as AlertDialog
        val login = LocalServers.lastRequest("GetAuthToken")!!.json()
        // The login sends the email, the PIN and the merchant id set in @Before.
        assertEquals(listOf("jane@example.com", "2468", "7001"), listOf("Email", "PIN", "MerchantID").map { login[it].asString })
        val session = LocalServers.data().getAsJsonObject("zipline").getAsJsonArray("sessions").last().asJsonObject
        // The cashier sees the token of the newest session the stub created.
        assertEquals(session["token"].asString, code.findViewById<TextView>(R.id.token)!!.text.toString())
        assertEquals(session["sessionId"].asString to session["token"].asString, sessions().single().let { it.sessionId to it.token })
        // The session stays OPEN because no pump was activated in the store.
        assertEquals("OPEN", session["status"].asString) // no pump activated
        // The QR image is drawn asynchronously, after the token text.
        waitFor("the QR code") { code.findViewById<android.widget.ImageView>(R.id.qr)!!.drawable != null }
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(pay.isFinishing)
        assertEquals("jane@example.com", SessionPreferences.getMobilePayEmail())
    }

    @Test
    fun aWrongPinIsRefusedWithTheServersMessage() {
        // PIN "1111" is refused by the stub.
        val pay = payAtPump("5", "1111")
        // The refusal's message view is waited for, since the answer comes asynchronously.
        waitFor("refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message) != null }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals("The PIN you entered is incorrect.", message.text.toString())
        // A refused PIN saves no session and leaves the pay screen open.
        assertTrue(sessions().isEmpty())
        assertTrue(!pay.isFinishing)
    }

    @Test
    fun transactionCompleteShowsThePumpAndTheOffersAndSetsAFavourite() {
        // Pump 6 at the first nearby store, with no store picked.
        val pay = payAtPump("6", "2468", oakdale = false)
        waitFor("transaction complete") { shadowOf(pay).peekNextStartedActivity() != null }
        val complete = next(pay, PumpTransactionCompleteActivity::class.java)
        val deals = complete.findViewById<RecyclerView>(R.id.dealsList)
        waitFor("the offers of the store's place") { (deals.adapter?.itemCount ?: 0) > 1 }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Row 0 of the offers list is a header showing the pump number; the offers start at row 1.
        assertEquals(complete.getString(R.string.pump_no_value, "6"), deals.row(0).findViewById<TextView>(R.id.title).text.toString())
        // The offers are asked for with the place id found for the store, "102".
        assertEquals("102", LocalServers.lastRequest("/deals")!!.params["placeId"])
        assertEquals("10 cents off per gallon", deals.row(1).findViewById<TextView>(R.id.dealTitle).text.toString())
        deals.row(1).findViewById<android.view.View>(R.id.heart).performClick()
        val service = com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService::class.java
        // Takes started services off the shadow's queue until the favourite service appears;
        // first() fails if it never does.
        val favourite = generateSequence { shadowOf(complete.application).nextStartedService }.first { it.component?.className == service.name }
        // Robolectric does not run started services, so the test builds the service from its
        // intent and runs one command.
        Robolectric.buildService(service, favourite).create().startCommand(0, 1)
        waitFor("favourite set") { LocalServers.lastRequest("SetDealFavorite")?.body?.contains("204") == true }
    }

    @Test
    fun transactionCompleteAtAStoreWithNoPlaceNearbyShowsNoError() {
        // Store 5199 at coordinates where the stub finds no place, so no offers can be loaded.
        val transaction = CancelCardTransaction("S1", "T1", StorePump(4, "5199", "CMF-5199"), "7001")
        val complete = Robolectric.buildActivity(PumpTransactionCompleteActivity::class.java, PumpTransactionCompleteActivity.createIntent(
                RuntimeEnvironment.getApplication(), 3, transaction, 41.2, -77.5)).setup().get()
        val loading = complete.findViewById<android.view.View>(R.id.dealsLoading)
        // Each check first advances the main looper's clock by 300 ms, so delayed work runs; the
        // offers are done loading once the spinner is GONE.
        waitFor("offers loaded") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); loading.visibility == android.view.View.GONE }
        // No place nearby must not bring up any dialog showing text.
        assertEquals(emptyList<String>(), ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) })
    }

    @Test
    fun receiptsListThePaidSessionsWithTheStoreNames() {
        val empty = Robolectric.buildActivity(ReceiptsActivity::class.java).setup().get()
        // With no sessions yet, the empty message must be shown at full opacity; the clock advance
        // lets its fade-in finish.
        waitFor("empty message") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); empty.findViewById<TextView>(R.id.noReceipts).let { it.isShown && it.alpha == 1f } }
        // One pump payment at the picked store gives one session, so there is one receipt.
        val pay = payAtPump("2", "2468")
        waitFor("transaction complete") { shadowOf(pay).peekNextStartedActivity() != null }
        // A new receipts screen, so it loads the session just saved.
        val receipts = Robolectric.buildActivity(ReceiptsActivity::class.java).setup().get()
        val list = receipts.findViewById<RecyclerView>(R.id.receipts)
        waitFor("receipts") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); (list.adapter?.itemCount ?: 0) > 0 }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val texts = mutableListOf<String>()
        // Collects the texts of every TextView under a view, depth first.
        fun collect(v: android.view.View) { if (v is TextView) texts += v.text.toString(); if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(list.row(0))
        assertTrue(texts.toString(), texts.any { it.contains("Corner Market Fuel Oakdale") })
        // The receipts request includes the saved session's token.
        assertTrue(LocalServers.lastRequest("GetTransactionResultsEx")!!.body.contains(sessions().single().token))
    }
}
