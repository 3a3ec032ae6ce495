/*
 * Lets the user pick one store from a list passed in the intent, returning the choice to the
 * screen that launched it for a result. start packs the list, the current pick and a card index
 * into extras, and onCreate unpacks them into the adapter. On back, the adapter's pick is compared
 * with the starting one: a change returns the new index with the card index echoed back, otherwise
 * the result is canceled.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.selectLocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.NearbyStore
import com.evrovia.giant.R
import java.util.ArrayList

class SelectLocationActivity : BaseActivity(), MenuHost {
    lateinit var adapter: LocationAdapter
    override lateinit var toolbarMixin: ToolbarMixin

    /**
     * Holds the starting pick so onBackPressed can tell whether the user changed it.
     */
    private var selectedPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_location)

        toolbarMixin = ToolbarMixin(this)
        setupToolbar {
            title = getString(R.string.select_location)
        }

        // Routes the toolbar's navigation button through onBackPressed so the result is set the
        // same way as the system back.
        findViewById<Toolbar>(com.evrovia.giant.R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Non-NearbyStore elements are dropped; a missing extra gives an empty list.
        val locations = intent?.getParcelableArrayExtra("extraLocationList")?.filterIsInstance<NearbyStore>() ?: listOf()
        // A missing extra defaults to the first store.
        selectedPosition = intent?.getIntExtra("extraLocationPick", 0) ?: 0
        adapter = LocationAdapter(locations, selectedPosition)

        // Inside run, adapter names the RecyclerView's property, so the qualified this is needed
        // to reach the activity's field.
        findViewById<RecyclerView>(com.evrovia.giant.R.id.locations).run {
            adapter = this@SelectLocationActivity.adapter
        }
    }

    override fun onBackPressed() {
        // Example: opened with pick 1 and the user taps row 3, giving RESULT_OK with
        // locationPickResult 3; tapping back to 1 before leaving gives RESULT_CANCELED.
        if (selectedPosition != adapter.selectedPosition) {
            // The card index is passed back unchanged so the caller knows which card the pick
            // belongs to.
            setResult(Activity.RESULT_OK, Intent().putExtra("locationPickResult", adapter.selectedPosition)
                .putExtra("extraLocationCardPick", intent?.getIntExtra("extraLocationCardPick", 0)))
        } else setResult(Activity.RESULT_CANCELED)

        // The result is set first because super.onBackPressed finishes the activity.
        super.onBackPressed()
    }

    companion object {
        fun start(
            activity: Activity,
            location: ArrayList<NearbyStore>,
            pickPosition: Int,
            cardPosition: Int,
            requestCode: Int
        ) {
            activity.startActivityForResult(Intent(activity, SelectLocationActivity::class.java).apply {
                // Sent as an array so onCreate can read it with getParcelableArrayExtra under the
                // same key.
                putExtra("extraLocationList", location.toTypedArray())
                putExtra("extraLocationPick", pickPosition)
                putExtra("extraLocationCardPick", cardPosition)
            }, requestCode)
        }
    }
}
