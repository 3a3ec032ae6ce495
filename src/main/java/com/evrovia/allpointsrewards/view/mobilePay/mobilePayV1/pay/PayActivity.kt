/*
 * Screen for paying at the pump or in the store. newIntent puts a Location value in the intent,
 * and onCreate reads it back to title the toolbar and build the card list. For PUMP the list is
 * nearby stores, payment card, pump card and a continue card; for STORE the pump card is left out.
 * PayCardAdapter receives that list with the toolbar title, the location and the standard-timeout
 * service. A result that comes back with request code 0 passes the chosen pump and card to the
 * adapter.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposables
import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.handlePermissionResult
import com.evrovia.allpointsrewards.core.lifecycle.handleSettingsResult
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.giant.R

class PayActivity : BaseActivity(), ActivityDisposablesProvider, HasConnectivity, NavigationHost {
    lateinit var ziplineService: ZiplineService
    /**
     * Built from ziplineLongNetwork's Retrofit rather than ziplineNetwork's.
     */
    lateinit var ziplineService60SecondTimeout: ZiplineService
    lateinit var location: Location
    lateinit var adapter: PayCardAdapter
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var locationMixin: ActivityDisposables
    override lateinit var connectivityMixin: ConnectivityHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pay)

        toolbarMixin = ToolbarHolder(this)
        locationMixin = ActivityDisposables(this)
        connectivityMixin = ConnectivityHost(this)
        ziplineService = (application as AllPointRewardsApplication).ziplineNetwork.retrofit.create(ZiplineService::class.java)
        ziplineService60SecondTimeout = (application as AllPointRewardsApplication).ziplineLongNetwork.retrofit.create(ZiplineService::class.java)

        // The cast throws if the extra is missing or of another type, so the activity must be
        // started through newIntent.
        location = intent.getSerializableExtra("extraLocation") as Location

        setupToolbar {
            title = if (location == Location.PUMP) {
                getString(R.string.pay_at_the_pump)
            } else {
                getString(R.string.pay_in_the_store)
            }
        }

        findViewById<Toolbar>(com.evrovia.giant.R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        // Read after setupToolbar has run; a missing toolbar or title gives an empty string.
        val toolbarTitle = findViewById<Toolbar>(com.evrovia.giant.R.id.toolbar)?.title?.toString() ?: ""

        adapter = when (location) {
            Location.PUMP -> {
                val payItem = listOf<CompletableItem>(
                    NearbyStoresCard(),
                    PaymentCard(R.drawable.mobile_pay_card, getString(R.string.mobile_pay_card_name)),
                    PumpCard()
                )
                // A new NearbyStoresCard has no stores and the PumpCard has no number, so both are
                // incomplete, areAllComplete returns false, and the continue card starts disabled.
                val continueCard = ContinueCard(payItem.areAllComplete())
                // flatten joins the completable cards and the continue card into one list, with
                // the continue card last.
                val allItems = listOf(payItem, listOf(continueCard)).flatten()
                PayCardAdapter(this, this, toolbarTitle, location, ziplineService, allItems)
            }
            Location.STORE -> {
                val payItem = listOf<CompletableItem>(
                    NearbyStoresCard(),
                    PaymentCard(R.drawable.mobile_pay_card, getString(R.string.mobile_pay_card_name))
                )
                // Here only the empty stores card is incomplete, and that alone keeps the continue
                // card disabled.
                val continueCard = ContinueCard(payItem.areAllComplete())
                val allItems = listOf(payItem, listOf(continueCard)).flatten()
                PayCardAdapter(this, this, toolbarTitle, location, ziplineService, allItems)
            }
        }

        findViewById<RecyclerView>(com.evrovia.giant.R.id.pay).adapter = adapter
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so it also happens when the user comes back to this screen, not
        // only on first launch.
        adapter.clearPumpEntries()
    }

    override fun onStop() {
        super.onStop()

        // Dismisses a dialog shown under the tag payDialog when the screen stops; the as? cast
        // gives null when there is no such fragment or it is not a DialogFragment.
        val dialog = supportFragmentManager.findFragmentByTag("payDialog") as? DialogFragment
        dialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to handleSettingsResult first, whatever its request code.
        handleSettingsResult(requestCode, resultCode, data)

        // Only request code 0 with RESULT_OK is acted on; if the data intent or an extra is
        // missing, that argument becomes 0.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            adapter.updatePumpSelection(data?.getIntExtra("locationPickResult", 0) ?: 0, data?.getIntExtra("extraLocationCardPick", 0) ?: 0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission result is forwarded after the platform handler has run.
        handlePermissionResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * An enum is Serializable, so the Location is stored under extraLocation, the key onCreate
         * reads back with getSerializableExtra.
         */
        fun newIntent(context: Context, location: Location): Intent =
            Intent(context, PayActivity::class.java).putExtra("extraLocation", location)

        /**
         * Picks both the toolbar title and the set of cards that onCreate builds.
         */
        enum class Location {
            PUMP,
            STORE
        }
    }
}
