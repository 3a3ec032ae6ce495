/*
 * Shows one store as a card and lets the user choose a transaction type and, for pump
 * transactions, a pump number, then hands the choice on. The store card arrives as a parcelable
 * argument from newInstance, and onAttach resolves two callbacks. onViewCreated fills the header,
 * the map and the type list, and wires calculatePumpUi as the adapter's selection callback.
 * selectedTransactionType and selectedPumpNumber hold the choice between these steps.
 * showPumpPicker writes into the same state through a page listener before the confirm button
 * reports it to the listener fragment.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.reveal
import com.evrovia.giant.R
import java.text.NumberFormat

class PayStoreFragment : Fragment() {

    private lateinit var selectedStoreCardCallback: CardActionListener
    private lateinit var selectPumpCallback: CardPageController
    private var storeCard: StoreCard? = null
    private var selectedTransactionType: PayTransactionType? = null
    private var selectedPumpNumber: Int? = null

    private lateinit var transactionTypeList: List<TransactionItem>

    companion object {
        // The density is truncated to an Int before the range test. For example, a density of 2.75
        // becomes 2, which is in 0..480, so the offset is 0.0007.
        private val latOffset = AllPointRewardsApplication.instance.resources.displayMetrics.density.toInt().let {
            if (it in 0..480) 0.0007 else 0.001
        }

        // The store goes into the arguments bundle under "storeCard", and onCreate reads it back
        // from there.
        fun newInstance(store: StoreCard): PayStoreFragment {
            val payStoreFragment = PayStoreFragment()
            payStoreFragment.arguments = Bundle().also {
                it.putParcelable("storeCard", store) }
            return payStoreFragment
        }
    }

    /**
     * Both callbacks must be set here, before any button click uses them. A missing or wrong-typed
     * fragment or activity makes the cast fail, and that failure is rethrown as
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        var fragment: Fragment? = null
        activity?.supportFragmentManager?.apply {
            fragment = findFragmentByTag(MobilePayActivity.MobilePayTypes.MobilePayAction.PICK_STORE_ACTION.action)
        }
        try {
            selectedStoreCardCallback = fragment as CardActionListener
        } catch (e: Exception) {
            throw ClassCastException("${fragment} must implement SelectedStoreCardListener")
        }
        try {
            selectPumpCallback = activity as CardPageController
        } catch (e: Exception) {
            throw ClassCastException("${activity} must implement PickPumpListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeCard = arguments?.getParcelable("storeCard")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a store card or a context nothing is bound, so the view stays as inflated with
        // no listeners.
        val storeCard = storeCard ?: return
        val context = context ?: return
        requireView().findViewById<CustomFontTextView>(ViewIds.title).apply {
            text = storeCard.title
        }
        requireView().findViewById<CustomFontTextView>(ViewIds.header).apply {
            text = context.getString(
                R.string.string_end_line_string_end_line_string,
                storeCard.name, storeCard.addressLine1, storeCard.addressLine2
            )
        }
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap ->
            googleMap.uiSettings.isMapToolbarEnabled = false
            googleMap.uiSettings.isZoomControlsEnabled = false
            // A no-op click listener replaces any other handling of taps on the map.
            googleMap.setOnMapClickListener(GoogleMap.OnMapClickListener { })
            // The camera centre sits latOffset north of the store, so the marker placed at the
            // exact store position appears below the middle of the map.
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        storeCard.latitude + latOffset,
                        storeCard.longitude
                    ), 15F
                )
            )
            googleMap.addMarker(
                com.google.android.gms.maps.model.MarkerOptions()
                    .position(LatLng(storeCard.latitude, storeCard.longitude))
            )
            // The map holder is revealed only once tiles have loaded.
            googleMap.setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback {
                requireView().findViewById<FrameLayout>(ViewIds.mapHolder).reveal()
            })
        }

        // The holder's height is known only after layout. The listener removes itself after its
        // first call, so the shim is resized once, for example to 300 px for a 900 px holder.
        requireView().findViewById<FrameLayout>(ViewIds.mapHolder).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    requireView().findViewById<View>(ViewIds.schim).apply {
                        layoutParams.height = requireView().findViewById<FrameLayout>(ViewIds.mapHolder).height / 3
                        requestLayout()
                    }
                    requireView().findViewById<FrameLayout>(ViewIds.mapHolder).viewTreeObserver.removeOnGlobalLayoutListener(
                        this
                    )
                }
            })

        requireView().findViewById<RecyclerView>(ViewIds.transactionTypes).apply {
            setHasFixedSize(true)
        }

        // This is the adapter's selection callback, and it is also replayed when the view is
        // rebuilt. A pump transaction at an enabled store shows the pump button. The confirm
        // button is then enabled only if a pump was already chosen; otherwise the picker opens.
        // Any other case hides the pump button and enables confirm.
        val calculatePumpUi: (PayTransactionType) -> Unit = { type ->
            selectedTransactionType = type
            if (storeCard.enabled && type == PayTransactionType.PUMP) {
                requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).let {
                    if (it.visibility == View.INVISIBLE) {
                        // The button becomes visible when the fade-in starts, so the animation is
                        // seen.
                        it.startAnimation(
                            AlphaAnimation(0F, 1F)
                                .apply {
                                    duration = resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
                                    setAnimationListener(object : Animation.AnimationListener {
                                        override fun onAnimationStart(animation: Animation) {
                                            requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).visibility = View.VISIBLE
                                        }

                                        override fun onAnimationEnd(animation: Animation) {
                                        }

                                        override fun onAnimationRepeat(animation: Animation) {
                                        }
                                    })
                                }
                        )
                    }
                }
                // If a pump was already chosen, for example when the type is picked again, confirm
                // is enabled with no new pick.
                selectedPumpNumber?.let { pumpNumber ->
                    requireView().findViewById<CustomFontButton>(ViewIds.selected).apply {
                        isEnabled = true
                        animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
                    }
                } ?: run {
                    requireView().findViewById<CustomFontButton>(ViewIds.selected).apply {
                        isEnabled = false
                        animateTextColor(R.color.black_37, R.integer.mobile_pay_short_animation)
                    }
                    showPumpPicker()
                }
            } else {
                requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).let {
                    if (it.visibility == View.VISIBLE) {
                        it.startAnimation(
                            AlphaAnimation(1F, 0F)
                                .apply {
                                    duration = resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
                                    setAnimationListener(object : Animation.AnimationListener {
                                        override fun onAnimationStart(animation: Animation) {
                                        }

                                        // The view is hidden only when the fade-out ends, so the
                                        // fade stays visible. After that, the INVISIBLE check
                                        // above allows a later fade-in.
                                        override fun onAnimationEnd(animation: Animation) {
                                            requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).visibility = View.INVISIBLE
                                        }

                                        override fun onAnimationRepeat(animation: Animation) {
                                        }
                                    })
                                }
                        )
                    }
                }
                requireView().findViewById<CustomFontButton>(ViewIds.selected).apply {
                    isEnabled = true
                    animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
                }
            }
        }

        // The list is set only by an earlier onViewCreated of this same instance. In that case the
        // selected item's UI state is reapplied to the new views. The first time, the list is
        // built from the store's supported types with nothing selected.
        if (this::transactionTypeList.isInitialized) {
            val selected = transactionTypeList.firstOrNull { it.isSelected }
            if (selected != null) {
                calculatePumpUi(selected.transactionType)
            }
        } else {
            transactionTypeList = storeCard.supportedTransactionTypes.map { TransactionItem(it, false) }
        }
        requireView().findViewById<RecyclerView>(ViewIds.transactionTypes).apply {
            adapter = TransactionTypeAdapter(transactionTypeList, calculatePumpUi)
        }
        requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).apply {
            setOnClickListener {
                showPumpPicker()
            }
        }
        // A click before any type is chosen does nothing. The pump number passed on may be null
        // for non-pump types.
        requireView().findViewById<CustomFontButton>(ViewIds.selected).apply {
            setOnClickListener {
                selectedTransactionType?.let {
                    selectedStoreCardCallback.onStoreCardSelected(storeCard, it, selectedPumpNumber)
                }
            }
        }
        // A kept pump choice is shown again on the rebuilt button.
        selectedPumpNumber?.let {
            requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).apply {
                text = getString(R.string.pump_no_value, it)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showPumpPicker() {
        selectPumpCallback.setOnPageSelectedListener {
            selectedPumpNumber = it
            requireView().findViewById<CustomFontButton>(ViewIds.pumpSelection).apply {
                text = getString(R.string.pump_number, NumberFormat.getInstance().format(it))
            }
            requireView().findViewById<CustomFontButton>(ViewIds.selected).apply {
                isEnabled = true
                animateTextColor(R.color.toolbar, R.integer.mobile_pay_short_animation)
            }
        }
        // A null is passed when no pump has been chosen yet.
        selectPumpCallback.setCurrentPage(selectedPumpNumber)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
