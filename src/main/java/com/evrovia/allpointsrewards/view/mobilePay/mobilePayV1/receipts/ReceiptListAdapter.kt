/*
 * Binds each ReceiptItem to a receipt card showing place, date, total and a nested line-item list
 * in a details section that toggles on tap. The expanded flag lives on the ReceiptItem, so a tap
 * flips it and rebinds that row, and each bind reads it back. On Lollipop and later, binds also
 * slide and fade the card in, less so as time passes since the first animated bind.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.transition.TransitionManager
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.parseZiplineDateTimeFormat
import com.evrovia.allpointsrewards.view.formatLocalizedDate
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.giant.R
import kotlin.math.max

class ReceiptListAdapter(
    private val activity: Activity,
    private val recyclerView: RecyclerView,
    private val list : List<ReceiptItem>) :
        RecyclerView.Adapter<ReceiptListAdapter.ReceiptViewHolder>() {

    /**
     * True only until the first getItemCount call; guards the one-time no-receipts fade.
     */
    private var isFirstLoad : Boolean = true
    /**
     * Set on the first animated bind and not cleared in this class, so all later rows time against
     * it.
     */
    private var lastAnimationTime : Long? = null
    private var offsetY : Float =
        activity.resources.getDimensionPixelSize(R.dimen.offset_y).toFloat()
    private val animationDuration = 750.0
    private var interpolator : Interpolator? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(activity, android.R.interpolator.linear_out_slow_in)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ReceiptViewHolder {
        return createReceiptViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        bindReceipt(holder, position)
    }

    fun createReceiptViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItemView = layoutInflater.inflate(R.layout.receipt_list_item, parent, false)
        return ReceiptViewHolder(listItemView)
    }

    fun bindReceipt(holder: ReceiptViewHolder, position: Int) {
        val receipt : ReceiptItem = list[position]
        holder.placeName.text = receipt.placeName
        holder.placeAddress.text = receipt.placeAddress
        // A dateTime that fails to parse leaves the text null, so no date shows; the total works
        // the same way.
        holder.receiptDateTime.text =
                parseZiplineDateTimeFormat(receipt.dateTime)?.let { dateTime ->
                    activity.formatLocalizedDate("MMM d, yyyy h:mm a", dateTime)
                }
        holder.receiptTotal.text = receipt.total?.let {total ->
            formatMoney(total, receipt.currencyType)
        }

        val itemsAdapter = holder.receiptLineItems
        holder.receiptText.text = receipt.receiptText

        // Null line items clear the nested adapter, so a recycled holder never keeps the previous
        // receipt's rows.
        itemsAdapter.adapter = receipt.receiptLineItems?.let {
            ReceiptAdapter(it)
        }

        holder.details.visibility = if (receipt.isExpanded) View.VISIBLE else View.GONE
        holder.expansionToggle.setImageResource(if (receipt.isExpanded) R.drawable.ic_keyboard_arrow_up else R.drawable.ic_keyboard_arrow_down)
        holder.itemView.isActivated = receipt.isExpanded

        // Flips the stored flag and rebinds this row using the position captured at bind time; the
        // cast requires the item layout's root to be a ViewGroup.
        holder.itemView.setOnClickListener {
            receipt.isExpanded = !receipt.isExpanded
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            notifyItemChanged(position)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animateItemEntrance(holder.receiptCard, position)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun animateItemEntrance(v: ViewGroup, position: Int) {
        val animationStartMillis = lastAnimationTime ?: let {
            val t = System.currentTimeMillis(); lastAnimationTime = t; t
        }

        val sinceAnimationStart = System.currentTimeMillis().toDouble() - animationStartMillis.toDouble()
        // Fraction of the 750 ms window still left, floored at 0: 300 ms after the first bind
        // gives (750 - 300) / 750 = 0.6, and anything from 750 ms on gives 0 and skips the
        // animation.
        val sinceAnimationStartFactor = max((animationDuration - sinceAnimationStart) / animationDuration, 0.0)

        //skip animation if sufficient time has passed
        if (sinceAnimationStartFactor == 0.0)
            return

        // Start offset grows with the square of the position and shrinks with the factor: offsetY
        // 10 px at position 2 and factor 1 gives 10 × 0.45 × 4 + 10 = 28 px.
        v.translationY = ((offsetY * 0.45 * position * position + offsetY) * sinceAnimationStartFactor).toFloat()
        // Start alpha runs from 1.0 at factor 1 down toward 0.85 as the factor nears 0.
        v.alpha = (0.85f + 0.15 * sinceAnimationStartFactor).toFloat()

        // Runs for the remaining share of the window, e.g. 450 ms at factor 0.6, so later rows
        // settle sooner.
        v.animate()
                .translationY(0f)
                .alpha(1f)
                .setInterpolator(interpolator)
                .setDuration((animationDuration * sinceAnimationStartFactor).toLong())
                .start()
    }


    override fun getItemCount(): Int {
            // The fade fires only on the first call and only if the list is empty then; a missing
            // noReceipts view is skipped.
            if (isFirstLoad && list.isEmpty()) {
            activity.findViewById<View>(R.id.noReceipts)?.let {noReceipts ->
                noReceipts.animate()
                        ?.setDuration(activity.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                        ?.alpha(1f)
                        ?.start()
            }
        }
        isFirstLoad = false
        return list.size
    }

    class ReceiptViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val receiptCard = v.findViewById(R.id.receiptCard) as CardView
        val placeName = v.findViewById(R.id.placeName) as TextView
        val placeAddress = v.findViewById(R.id.placeAddress) as TextView
        val receiptDateTime = v.findViewById(R.id.receiptDateTime) as TextView
        val receiptTotal = v.findViewById(R.id.receiptTotal) as TextView
        val expansionToggle = v.findViewById(R.id.expansionToggle) as ImageView
        val details = v.findViewById<View>(R.id.details)
        val receiptText = v.findViewById(R.id.receiptText) as TextView
        val receiptLineItems = v.findViewById(R.id.receiptLineItems) as RecyclerView
    }
}
