/*
 * Shows a list of receipts as cards in a RecyclerView, where a tap toggles each card between a
 * short summary and its full details. Binding copies a ReceiptItem's fields into a cached
 * ReceiptViewHolder and attaches a nested ReceiptAdapter when line items exist. The expanded flag
 * lives on the ReceiptItem, so every rebind restores it. On API 21 and up, bound cards slide up
 * from below the screen until the first slide-in finishes, which clears shouldAnimate for all
 * later binds.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.animation.Animator
import android.animation.TimeInterpolator
import android.annotation.TargetApi
import android.app.Activity
import android.content.res.Resources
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

class ReceiptListAdapter(
    private val activity: Activity,
    private val recyclerView: RecyclerView,
    private val receipts: List<ReceiptItem>
) : RecyclerView.Adapter<ReceiptListAdapter.ReceiptViewHolder>() {

    /**
     * Shared by every holder: any item's finished slide-in sets this false, after which new binds
     * show cards in place; a cancelled animation leaves it true.
     */
    private var shouldAnimate = true
    /**
     * Uses the whole display height from the system resources, not the activity window.
     */
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()
    /**
     * Stays null below API 21, where animateItemIn is never called.
     */
    private var interpolator: Interpolator? = null
    /**
     * In milliseconds; toLong turns it into 750.
     */
    private val animationDuration = 750.0

    init {
        if (Build.VERSION.SDK_INT >= 21) {
            interpolator = AnimationUtils.loadInterpolator(activity, android.R.interpolator.linear_out_slow_in)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder =
        inflateHolder(parent, viewType)

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        bindReceipt(holder, position)
    }

    private fun inflateHolder(parent: ViewGroup, i: Int): ReceiptViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.receipt_list_item_v2, parent, false)
        return ReceiptViewHolder(view)
    }

    private fun bindReceipt(holder: ReceiptViewHolder, position: Int) {
        val receipt = receipts[position]
        holder.placeName.text = receipt.placeName
        holder.placeAddress.text = receipt.placeAddress
        // If parsing gives null, the text is set to null, which a TextView shows as empty; the
        // total below behaves the same way.
        holder.receiptDateTime.text = parseZiplineDateTimeFormat(receipt.dateTime)?.let {
            activity.formatLocalizedDate("MMM d, yyyy h:mm a", it)
        }
        holder.receiptTotal.text = receipt.total?.let { total ->
            formatMoney(total, receipt.currencyType)
        }
        holder.receiptText.text = receipt.receiptText
        // When the list is missing, the adapter is cleared so a recycled holder does not keep
        // showing the previous receipt's items.
        receipt.receiptLineItems?.let { lineItems ->
            holder.bar.visibility = View.VISIBLE
            holder.receiptLineItems.visibility = View.VISIBLE
            holder.receiptLineItems.adapter = ReceiptAdapter(lineItems)
        } ?: run {
            holder.bar.visibility = View.GONE
            holder.receiptLineItems.visibility = View.GONE
            holder.receiptLineItems.adapter = null
        }

        if (receipt.isExpanded) {
            holder.details.visibility = View.VISIBLE
            holder.expansionToggle.setImageResource(R.drawable.symbolicons_caret_up_16)
        } else {
            holder.details.visibility = View.GONE
            holder.expansionToggle.setImageResource(R.drawable.symbolicons_caret_down_16)
        }
        holder.itemView.isActivated = receipt.isExpanded
        // The click flips the model's flag, starts a delayed transition so the visibility change
        // animates, then asks for a rebind of the position captured here.
        holder.itemView.setOnClickListener {
            receipt.isExpanded = !receipt.isExpanded
            // The root of receipt_list_item_v2 must be a ViewGroup, or this cast throws on tap.
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            notifyItemChanged(position)
        }
        if (shouldAnimate && Build.VERSION.SDK_INT >= 21) {
            animateItemIn(holder.receiptCard, position)
        }
    }

    @TargetApi(21)
    private fun animateItemIn(group: ViewGroup, i: Int) {
        // The start offset grows with the square of the position: with a 2000 px screen, item 0
        // starts 2000 px down and item 2 starts 2000 + 2000 × 0.45 × 4 = 5600 px down. Because the
        // duration is shared, lower items travel faster.
        group.translationY = (screenHeight + screenHeight * .45 * i * i).toFloat()
        group.alpha = 1.0000000238418578.toFloat()
        group.animate()
            .translationY(0f)
            .alpha(1f)
            .setInterpolator(interpolator as? TimeInterpolator)
            .setDuration(animationDuration.toLong())
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                // Ending any single item's animation stops the slide-in for every item bound after
                // it.
                override fun onAnimationEnd(animator: Animator) {
                    shouldAnimate = false
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            .start()
    }

    override fun getItemCount(): Int = receipts.size

    /**
     * Looks up each child view once, when the holder is inflated, so binding only assigns values.
     */
    class ReceiptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val receiptCard: CardView = itemView.findViewById(R.id.receiptCard)
        val placeName: TextView = itemView.findViewById(R.id.placeName)
        val placeAddress: TextView = itemView.findViewById(R.id.placeAddress)
        val receiptDateTime: TextView = itemView.findViewById(R.id.receiptDateTime)
        val receiptTotal: TextView = itemView.findViewById(R.id.receiptTotal)
        val expansionToggle: ImageView = itemView.findViewById(R.id.expansionToggle)
        val details: View = itemView.findViewById(R.id.details)
        val receiptText: TextView = itemView.findViewById(R.id.receiptText)
        val bar: View = itemView.findViewById(R.id.bar)
        val receiptLineItems: RecyclerView = itemView.findViewById(R.id.receiptLineItems)
    }
}
