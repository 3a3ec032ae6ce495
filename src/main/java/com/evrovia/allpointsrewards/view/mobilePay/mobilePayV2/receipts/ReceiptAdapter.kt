/*
 * A RecyclerView adapter for receipt lines, each showing an item name and a formatted price. The
 * last row is drawn in medium-weight Montserrat, and the other rows use the typefaces their layout
 * was inflated with. createHolder stores the parent's context, and bindHolder later uses it to
 * load that font. RecyclerView always creates a holder before it binds one, so the context is set
 * in time.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.font.FontStyler
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.haskellCaseEachWord
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.giant.R

class ReceiptAdapter(private val receipts: List<ReceiptLineItem>) : RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder>() {

    /**
     * Set in createHolder. Reading it before any holder exists would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder = createHolder(parent, viewType)

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) = bindHolder(holder, position)

    fun createHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(this.context)
        val v = inflater.inflate(R.layout.receipt_line_item, parent, false)
        return ReceiptViewHolder(v)
    }

    fun bindHolder(holder: ReceiptViewHolder, position: Int) {
        val item = receipts[position]
        holder.apply {
            item.item.toLowerCase().capitalize()
            // The displayed name goes through haskellCaseEachWord, and the price is formatted with
            // the item's own currency type.
            itemText.text = haskellCaseEachWord(item.item)
            priceText.text = formatMoney(item.price, item.currencyType)
            // Only the final position matches: with three receipts that is position 2. An empty
            // list is never bound.
            if (position == receipts.size - 1) {
                val fontFamilySourceMontserrat = context.getString(R.string.font_name_source_montserrat)
                val typeface = FontStyler.resolveTypeface(context, fontFamilySourceMontserrat, context.resources.getInteger(R.integer.font_style_medium))
                itemText.typeface = typeface
                priceText.typeface = typeface
            } else {
                // Holders are recycled, so a holder that once showed the last row must get its
                // inflated typefaces back, or it would stay in the medium weight.
                itemText.typeface = inflatedItemTypeface
                priceText.typeface = inflatedPriceTypeface
            }
        }
    }

    override fun getItemCount(): Int = receipts.size

    /**
     * Holds the two text views of a row and their original typefaces.
     */
    class ReceiptViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemText: TextView = v.findViewById(R.id.item)
        val priceText: TextView = v.findViewById(R.id.price)
        /**
         * Read in the constructor, before any bind changes them, so these always hold the layout's
         * own typefaces.
         */
        val inflatedItemTypeface: Typeface? = itemText.typeface
        val inflatedPriceTypeface: Typeface? = priceText.typeface
    }
}
