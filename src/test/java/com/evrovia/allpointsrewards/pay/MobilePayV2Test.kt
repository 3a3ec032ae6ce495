/*
 * Drives the second mobile-pay flow end to end under Robolectric against the local stub servers. A
 * signed-in user near the store opens it from the dashboard drawer. Each test then walks pay,
 * store pick, pump pick and PIN entry, and checks both the screens reached and the JSON requests
 * the servers received. All tests share one activity controller, which the setup leaves at the
 * welcome screen. Because the activity starts itself for each step, follow feeds those intents
 * back into the same controller, reach waits for the fragment tagged with a step's action string,
 * and payAtPump is built on both.
 */
package com.evrovia.allpointsrewards.pay

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.ServerTest
import com.evrovia.allpointsrewards.core.config.MobilePayVersion
import com.evrovia.allpointsrewards.core.config.PosFeature
import com.evrovia.allpointsrewards.core.config.SupportedPosConfig
import com.evrovia.allpointsrewards.core.config.mobilePayVersion
import com.evrovia.allpointsrewards.core.config.setSupportedPosConfig
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.config.ziplineMerchantId
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.getZiplineInstances
import com.evrovia.allpointsrewards.model.getZiplineStore
import com.evrovia.allpointsrewards.view.launcher.MyDashboardScreen
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity.MobilePayTypes.MobilePayAction
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.DealCardFragment
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.AddRewardCardActivity
import com.evrovia.allpointsrewards.view.rewardsAccount.ModifyRewardCardActivity
import com.evrovia.giant.R
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.LocalServers
import java.time.Duration

/** Jobs 39-41: mobile pay, second version, from the drawer to the pump, the offers after it and the receipts. */
@RunWith(RobolectricTestRunner::class)
class MobilePayV2Test : ServerTest() {
    /**
     * Application context, used to resolve the expected string resources.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one MobilePayActivity every test drives; later screens arrive through newIntent on this
     * controller rather than through newly built activities.
     */
    private lateinit var pay: ActivityController<MobilePayActivity>

    @Before
    fun signedInNearTheStoreAtTheWelcomeScreen() {
        // Recorded before any activity starts, so the dashboard is launched with the app
        // information already marked as shown.
        SessionPreferences.setAppInformationShown(true, app)
        // What ConfigWorker stores from the remote config's mobilePay entry: version 2, Commander pumps and store
        mobilePayVersion = MobilePayVersion.V2; ziplineMerchantId = "7001"; storeRadius = 1f
        // Only the primary point-of-sale feature is enabled and available here; the last test
        // replaces this with a tertiary-only config to reach a different store.
        setSupportedPosConfig(SupportedPosConfig(primary = PosFeature(enabled = true, available = true)))
        // The device location the store picker works from; the picker is expected to head with the
        // Millbrook store from here.
        at(40.44, -79.99)
        loggedIn()
        val dashboard = Robolectric.buildActivity(MyDashboardScreen::class.java).setup().get()
        // The drawer item is fired straight on the menu without opening the drawer; it must start
        // a new activity rather than swap a fragment in the dashboard.
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_mobile_pay, 0)
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(MobilePayActivity::class.java.name, intent.component!!.className)
        // The captured intent is replayed into a fresh controller, so the activity gets exactly
        // the extras the dashboard put on it.
        pay = Robolectric.buildActivity(MobilePayActivity::class.java, intent).setup()
    }

    /** The activity starts itself (singleTop) for each next screen: hand it those intents until [done]. */
    private fun follow(what: String, done: () -> Boolean) = waitFor(what) {
        // Advances the main looper's clock by 50 ms so posted and delayed steps can run before the
        // started activities are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Only starts of MobilePayActivity are consumed; a start of any other activity stays
        // queued for the caller, which the receipts test relies on.
        while (shadowOf(pay.get()).peekNextStartedActivity()?.component?.className == MobilePayActivity::class.java.name) {
            // newIntent delivers the intent to the existing instance as onNewIntent, as singleTop
            // would, so its fragment manager and state carry over.
            pay.newIntent(shadowOf(pay.get()).nextStartedActivity)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The condition is checked only once no self-start is left queued.
        done()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> reach(screen: MobilePayAction): T {
        val fragments = pay.get().supportFragmentManager
        // Ready means resumed, not just added, so the caller can call requireView on the result.
        follow(screen.name) { fragments.findFragmentByTag(screen.action)?.isResumed == true }
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return fragments.findFragmentByTag(screen.action) as T
    }

    /** Pay, the store's "pay at pump", the pump in the picker, confirm, then the Zipline PIN on the pad. */
    private fun payAtPump(pump: Int, pin: String) {
        pay.get().findViewById<View>(R.id.pay).performClick()
        // single() fails the test unless the picker hosts exactly one child fragment.
        val store = reach<Fragment>(MobilePayAction.PICK_STORE_ACTION).childFragmentManager.fragments.single().requireView()
        assertTrue(store.findViewById<TextView>(R.id.header).text.startsWith("Corner Market Fuel Millbrook"))
        // The first transaction-type row is the one tapped; its button is what opens the pump
        // bottom sheet.
        store.findViewById<RecyclerView>(R.id.transactionTypes).row(0).findViewById<Button>(R.id.transactionType).performClick()
        // The pump list is read as the first child of the material bottom-sheet container, so this
        // depends on the sheet holding the RecyclerView at index 0.
        val pumps = (ShadowDialog.getLatestDialog() as BottomSheetDialog)
                .findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as RecyclerView
        // Lets the sheet's adapter lay out its rows before one is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The pump number is used as the row position, so the stub pump list must put pump n at
        // row n; payAtPump(4, ...) taps row 4 and the card later shows pump 4.
        pumps.row(pump).performClick()
        store.findViewById<View>(R.id.selected).performClick()
        val pad = reach<Fragment>(MobilePayAction.LOGIN_ACTION).requireView()
        // Key ids ordered by digit, so keys[d] is the key for digit d.
        val keys = listOf(R.id.PinPad0, R.id.PinPad1, R.id.PinPad2, R.id.PinPad3, R.id.PinPad4, R.id.PinPad5, R.id.PinPad6, R.id.PinPad7, R.id.PinPad8, R.id.PinPad9)
        // Each PIN character c picks index c - '0'; for "2468" that taps keys 2, 4, 6 and 8. A
        // non-digit would index outside the list and throw.
        pin.forEach { pad.findViewById<View>(keys[it - '0']).performClick() }
    }

    /**
     * Reads the stored payment sessions on an IO thread and blocks for the list; tests compare its
     * tokens with those sent to the servers.
     */
    private fun sessions() = getZiplineInstances().subscribeOn(Schedulers.io()).blockingGet()

    /**
     * Waits for the message screen and returns its text; used for server errors, card problems and
     * the empty-receipts notice.
     */
    private fun message() = reach<Fragment>(MobilePayAction.MESSAGE_ACTION).requireView().findViewById<TextView>(R.id.tv_message).text.toString()

    @Test
    fun payAtThePumpActivatesThePickedPumpAndShowsTheTransaction() {
        payAtPump(4, "2468")
        val done = reach<Fragment>(MobilePayAction.TRANSACTION_ACTION)
        val card = done.childFragmentManager.fragments.first().requireView()
        // The pump-number string formatted with "4" proves the picked pump reached the transaction
        // card.
        assertEquals(app.getString(R.string.pump_no_value, "4"), card.findViewById<TextView>(R.id.pumpNumber).text.toString())
        // After the flow, store 5102 must be cached under the name the picker showed.
        assertEquals("Corner Market Fuel Millbrook", getZiplineStore(5102)?.name)
        val login = LocalServers.lastRequest("GetAuthToken")!!.json()
        // The login request carries the signed-in user's email and the PIN exactly as typed.
        assertEquals("jane@example.com" to "2468", login["Email"].asString to login["PIN"].asString)
        val activation = LocalServers.lastRequest("ActivateStorePump")!!
        assertEquals(4, activation.json().getAsJsonObject("Store")["PumpNumber"].asInt)
        assertEquals("5102", activation.json().getAsJsonObject("Store")["StoreNumber"].asString)
        // The token used to activate the pump is the one saved in the only stored session.
        assertEquals(activation.json()["Token"].asString, sessions().single().token)
        assertTrue(activation.header("Authorization").startsWith("Basic "))
    }

    @Test
    fun transactionScreenShowsThePumpThenTheOffersOfTheStoresPlace() {
        payAtPump(6, "2468")
        val done = reach<Fragment>(MobilePayAction.TRANSACTION_ACTION)
        // Offers load after the pump card, so this waits until a deal card fragment has a view.
        waitFor("offers") { done.childFragmentManager.fragments.any { it is DealCardFragment && it.view != null } }
        // Deals are asked for by place id 102, while activation used store number 5102.
        assertEquals("102", LocalServers.lastRequest("/deals")!!.params["placeId"])
        val offer = done.childFragmentManager.fragments.first { it is DealCardFragment }.requireView()
        assertEquals(app.getString(R.string.pump_deals), offer.findViewById<TextView>(R.id.title).text.toString())
        // The pump card's Cancel gives the pump back to Zipline and returns to the welcome screen
        done.childFragmentManager.fragments.first().requireView().findViewById<View>(R.id.cancelPump).performClick()
        reach<Fragment>(MobilePayAction.WELCOME_SCREEN_ACTION)
        // Cancel sends the same token that the stored session holds.
        assertEquals(sessions().single().token, LocalServers.lastRequest("CancelCardTransaction")!!.json()["Token"].asString)
    }

    @Test
    fun receiptsShowTheEmptyMessageThenThePaidSessions() {
        pay.get().findViewById<View>(R.id.receipts).performClick()
        // With no session yet, receipts show the empty message instead of starting
        // ReceiptsActivity.
        assertEquals(app.getString(R.string.no_receipts_sentence_case), message())
        pay.get().onBackPressed()
        reach<Fragment>(MobilePayAction.WELCOME_SCREEN_ACTION)
        payAtPump(2, "2468")
        reach<Fragment>(MobilePayAction.TRANSACTION_ACTION)
        // Backing out of the transaction screen keeps the session, which is what gives the
        // receipts screen a row to show.
        pay.get().onBackPressed()
        reach<Fragment>(MobilePayAction.WELCOME_SCREEN_ACTION)
        pay.get().findViewById<View>(R.id.receipts).performClick()
        // Drains self-starts and stops once a start of another activity is queued.
        follow("receipts") { shadowOf(pay.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(pay.get()).nextStartedActivity
        assertEquals(ReceiptsActivity::class.java.name, intent.component!!.className)
        val receipts = Robolectric.buildActivity(ReceiptsActivity::class.java, intent).setup().get()
        val row = receipts.findViewById<RecyclerView>(R.id.receipts).row(0)
        // Collects every TextView text below a view depth-first, so the check does not depend on
        // the row's layout ids.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
        assertTrue(texts(row).toString(), "Corner Market Fuel Millbrook" in texts(row))
        // The results request must carry the stored session's token in its body.
        assertTrue(LocalServers.lastRequest("GetTransactionResultsEx")!!.body.contains(sessions().single().token))
    }

    @Test
    fun aPendingOrFailedPaymentCardSendsToItsDetailsAndAMissingOneToAddIt() {
        // Edits the shared stub server data in place: the cards array of the first consumer.
        val cards = LocalServers.data().getAsJsonArray("consumers")[0].asJsonObject.getAsJsonArray("cards")
        // single() requires exactly one payment card in the stub data.
        val card = cards.map { it.asJsonObject }.single { it["cardType"].asString == "zipline_payment_card" }
        // Request count before the loop, so the final check looks only at requests made in these
        // rounds.
        val before = LocalServers.requests().size
        try {
            // Each round sets the card's status or removes the card, taps pay, checks the message,
            // taps its action and checks which card screen starts.
            for ((status, text, screen) in listOf(Triple("PENDING", R.string.payment_card_pending, ModifyRewardCardActivity::class.java),
                    Triple("FAILED", R.string.payment_card_failed, ModifyRewardCardActivity::class.java),
                    Triple(null, R.string.add_payment_card, AddRewardCardActivity::class.java))) {
                // The removal round is last in the list; once removed, the card stays out until
                // the finally block.
                if (status != null) card.addProperty("status", status) else cards.remove(card)
                pay.get().findViewById<View>(R.id.pay).performClick()
                assertEquals(app.getString(text), message())
                reach<Fragment>(MobilePayAction.MESSAGE_ACTION).requireView().findViewById<View>(R.id.btn_action).performClick()
                val intent = shadowOf(pay.get()).nextStartedActivity
                assertEquals(screen.name, intent.component!!.className)
                // Even when the card is missing, the intent carries card data with the payment
                // card type.
                assertEquals("zipline_payment_card", intent.getParcelableExtra<CardData>("CARD_DATA")!!.cardType)
                pay.get().onBackPressed()
                reach<Fragment>(MobilePayAction.WELCOME_SCREEN_ACTION)
            }
            // No round reaches a store search: the card check ends the flow first.
            assertTrue(LocalServers.requests().drop(before).none { it.path.endsWith("FindStores") })
        } finally {
            // Puts back ACTIVE status and the card itself, so tests sharing the stub data see it
            // unchanged even after a failed assertion.
            card.addProperty("status", "ACTIVE"); if (!cards.contains(card)) cards.add(card)
        }
    }

    @Test
    fun aBusyPumpIsRefusedWithItsMessageAndAnMrdStoresPumpAsUnsupported() {
        payAtPump(3, "2468")
        // The server's busy message is shown word for word.
        assertEquals("Pump 3 is in use. Please choose another pump.", message())
        assertEquals(3, LocalServers.lastRequest("ActivateStorePump")!!.json().getAsJsonObject("Store")["PumpNumber"].asInt)
        // The message's action button returns to the welcome screen.
        reach<Fragment>(MobilePayAction.MESSAGE_ACTION).requireView().findViewById<View>(R.id.btn_action).performClick()
        reach<Fragment>(MobilePayAction.WELCOME_SCREEN_ACTION)
        // Only the MRD (tertiary) pumps offered: the MRD store, its pump type, no Zipline login and no activation
        setSupportedPosConfig(SupportedPosConfig(tertiary = PosFeature(enabled = true)))
        // Request count before the tertiary attempt, so the final check sees only its requests.
        val before = LocalServers.requests().size
        pay.get().findViewById<View>(R.id.pay).performClick()
        val store = reach<Fragment>(MobilePayAction.PICK_STORE_ACTION).childFragmentManager.fragments.single().requireView()
        // With only the tertiary feature enabled, the picker heads with a different store.
        assertTrue(store.findViewById<TextView>(R.id.header).text.startsWith("Corner Market Fuel Riverside"))
        store.findViewById<RecyclerView>(R.id.transactionTypes).row(0).findViewById<Button>(R.id.transactionType).performClick()
        store.findViewById<View>(R.id.selected).performClick()
        // The refusal is the generic error alert, matched on its message text.
        waitFor("refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.something_went_wrong_message) }
        // Neither a login nor an activation request was sent for this store.
        assertTrue(LocalServers.requests().drop(before).none { it.path.endsWith("GetAuthToken") || it.path.endsWith("ActivateStorePump") })
    }

    @Test
    fun aWrongPinIsRefusedWithTheServersMessage() {
        payAtPump(5, "1111")
        assertEquals("The PIN you entered is incorrect.", message())
        // A refused PIN leaves no stored session, yet the PIN was still sent as typed.
        assertTrue(sessions().isEmpty())
        assertEquals("1111", LocalServers.lastRequest("GetAuthToken")!!.json()["PIN"].asString)
    }
}
