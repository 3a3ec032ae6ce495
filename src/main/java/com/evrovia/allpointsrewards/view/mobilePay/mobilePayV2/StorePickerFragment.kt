/*
 * Shows the stores passed in its arguments as a pager of store cards and forwards the user's
 * choice to the hosting activity. onAttach requires the activity to be both a PickStoreListener
 * and a CardPageController, and onCreate reads the store array and ziplineKey from the arguments.
 * onViewCreated then maps each Store to a StoreCard and hands the cards to setupCardPager. When a
 * card reports a selection through onStoreCardSelected, the matching Store is looked up by ID and
 * sent to the activity together with the transaction type and pump number.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Pos
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.posName
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CardActionListener
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CardPageController
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.setupCardPager
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.StoreCard
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pick_store.*

class StorePickerFragment : Fragment(), CardActionListener {
    // Both callbacks are set in onAttach, so they exist before any card selection or detach can
    // use them.
    private lateinit var pickStoreCallback: PickStoreListener
    private lateinit var selectPumpCallback: CardPageController
    private var stores: List<Store>? = null
    // Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
    lateinit var ziplineKey: String

    companion object {
        /**
         * The bundle is read under the keys "stores", a Parcelable array, and "ziplineKey", a
         * String.
         */
        fun newInstance(bundle: Bundle): StorePickerFragment {
            val fragment = StorePickerFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast is rethrown as a ClassCastException whose message names the activity.
        try {
            pickStoreCallback = activity as PickStoreListener
        } catch (e: Exception) {
            throw ClassCastException(activity.toString() + " must implement PickStoreListener")
        }

        try {
            selectPumpCallback = activity as CardPageController
        } catch (e: Exception) {
            throw ClassCastException(activity.toString() + " must implement PickPumpListener")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // filterIsInstance drops any array element that is not a Store; if the key is absent,
        // stores stays null and no cards are built.
        stores = arguments?.getParcelableArray("stores")?.filterIsInstance<Store>()
        ziplineKey = arguments?.getString("ziplineKey") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_mobile_pay_pick_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A card is enabled only when the store's posName is Pos.COMMANDER; addressLine2 joins
        // city, state and zip, so "Springfield", "PA", "12345" becomes "Springfield, PA 12345".
        val storeCards: List<StoreCard> =
            stores?.map {
                StoreCard(
                    title = getString(R.string.confirm_location),
                    id = it.storeID,
                    name = it.storeName,
                    addressLine1 = it.street,
                    addressLine2 = "${it.city}, ${it.state} ${it.zip}",
                    latitude = it.latitude,
                    longitude = it.longitude,
                    enabled = it.posName == Pos.COMMANDER,
                    supportedTransactionTypes = it.payTypes
                )
            } ?: emptyList()
        setupCardPager(pager, childFragmentManager, storeCards, ziplineKey)
    }

    override fun onStoreCardSelected(
        storeCard: StoreCard,
        type: PayTransactionType,
        pumpNumber: Int?
    ) {
        // If stores is null or no store has the card's ID, this returns without calling the
        // activity; if several stores share an ID, the first one is used.
        val store = stores?.find { it.storeID == storeCard.id } ?: return
        pickStoreCallback.onStorePicked(store, type, pumpNumber)
    }

    override fun onDetach() {
        // The activity's page-selected listener is replaced with an empty lambda before the
        // fragment detaches.
        selectPumpCallback.setOnPageSelectedListener { }
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
