/*
 * Binds a list of receipt line items into RecyclerView rows, each showing a word-cased name and a
 * price formatted with its currency. The final row is drawn in a medium font. Every other row gets
 * back the typefaces its holder captured when the view was first inflated, so a recycled view does
 * not carry that emphasis to the wrong position.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.receipts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.haskellCaseEachWord
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.giant.R

class ReceiptAdapter(private val list: List<ReceiptLineItem>)
    : RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder>() {
    /**
     * Set in onCreateViewHolder and read in onBindViewHolder for the font lookup, which works
     * because RecyclerView creates a holder before it binds one.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context)
            .inflate(R.layout.receipt_line_item, parent, false)
        return ReceiptViewHolder(v)
    }

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        val item = list[position]
        // The result of this conversion is not used; the name is shown as formatted below.
        item.item.toLowerCase().capitalize()
        holder.itemNameView.text = haskellCaseEachWord(item.item)
        holder.priceView.text = formatMoney(item.price, item.currencyType)

        // The last position is the emphasized row. The else branch is needed because a recycled
        // holder may have been bound to that row earlier and would otherwise keep the medium font.
        if (position == list.size - 1) {
            holder.itemNameView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            holder.priceView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        } else {
            holder.itemNameView.typeface = holder.defaultItemNameTypeface
            holder.priceView.typeface = holder.defaultPriceTypeface
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ReceiptViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemNameView: TextView = itemView.findViewById(R.id.item)
        val priceView: TextView = itemView.findViewById(R.id.price)
        /**
         * Captured at inflation, before any binding changes the font, so the original typefaces
         * can be restored on later binds.
         */
        val defaultItemNameTypeface = itemNameView.typeface
        val defaultPriceTypeface = priceView.typeface
    }
}
