/*
 * A header takes position 0 only when transactionInfo is present, and every later position maps to
 * a deal by subtracting headerCount. A tap on a heart flips that Deal's own isFavorite in place,
 * swaps the icon and then passes the deal id and its new state to favoriteToggle. The flip is made
 * on the deal object itself, so a later rebind of the row shows the new state.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

/**
 * Row 0 shows the authorized pump when transactionInfo is present; every other row is a deal whose
 * heart toggles its favourite state through favoriteToggle.
 */
class DealsAdapter(
    private val context: Context,
    private val transactionInfo: CancelCardTransaction?,
    private val deals: List<Deal>,
    private val favoriteToggle: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Either 0 or 1. For example, with transaction info and 3 deals the count is 4, and positions
     * 1 to 3 show deals 0 to 2.
     */
    private val headerCount = if (transactionInfo != null) 1 else 0

    override fun getItemCount() = headerCount + deals.size

    /**
     * The view type depends only on the position, so it stays in step with the header offset.
     */
    override fun getItemViewType(position: Int) = if (position < headerCount) HEADER else DEAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Any type other than HEADER gets a deal row.
            HEADER -> HeaderViewHolder(inflater.inflate(R.layout.transaction_complete_header, parent, false))
            else -> DealViewHolder(inflater.inflate(R.layout.transaction_deal_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> transactionInfo?.let {
                // The pump number is turned into a string to fill the format argument.
                holder.title.text = context.getString(R.string.pump_no_value, it.Store.PumpNumber.toString())
                holder.message.text = context.getString(R.string.pump_is_end_line_authorized)
            }
            is DealViewHolder -> {
                // Without a header, position 0 shows deals[0]; with a header, deals[0] shows at
                // position 1.
                val deal = deals[position - headerCount]
                holder.title.text = deal.title
                // A deal with no images, or with a blank first image, passes null to Picasso.
                Picasso.get().load(deal.images.firstOrNull().nullIfBlank()).into(holder.image)
                holder.heart.setImageResource(heartIcon(deal.isFavorite))
                // The listener is set again on every bind and captures this deal, so a recycled
                // row toggles the deal it now shows.
                holder.heart.setOnClickListener {
                    // The state is flipped before the callback, so the icon and the callback both
                    // use the new value.
                    deal.isFavorite = !deal.isFavorite
                    holder.heart.setImageResource(heartIcon(deal.isFavorite))
                    favoriteToggle(deal.id, deal.isFavorite)
                }
            }
        }
    }

    /**
     * A favourite deal gets the filled heart; any other deal gets the outlined one.
     */
    private fun heartIcon(isFavorite: Boolean) =
            if (isFavorite) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border

    /**
     * The views are looked up once, when the holder is created, and reused on each bind.
     */
    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val message: TextView = v.findViewById(R.id.message)
    }

    class DealViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.dealImage)
        val title: TextView = v.findViewById(R.id.dealTitle)
        val heart: ImageView = v.findViewById(R.id.heart)
    }

    companion object {
        /**
         * These values tie getItemViewType to onCreateViewHolder.
         */
        private const val HEADER = 0
        private const val DEAL = 1
    }
}
