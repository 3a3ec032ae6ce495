/*
 * A RecyclerView adapter that shows one button per transaction type and lets the user select a
 * single one. Selection is kept in each TransactionItem's mutable isSelected flag, not in the
 * adapter. A click rewrites every flag, redraws all rows, and then reports the chosen type through
 * onItemClick. onBindViewHolder turns each flag into the button's selected state and text colour.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.giant.R

/**
 * The list is used as given, so the selection flags are changed in the caller's own item objects.
 */
class TransactionTypeAdapter(private val items: List<TransactionItem>, private val onItemClick: (PayTransactionType) -> Unit)
    : RecyclerView.Adapter<TransactionTypeAdapter.TransactionTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionTypeViewHolder = createHolder(parent, viewType)

    override fun onBindViewHolder(holder: TransactionTypeViewHolder, position: Int) {
        val item = items[position]
        holder.button.text = item.transactionType.text
        // Both branches set both properties, so a recycled holder never keeps the previous row's
        // look.
        if (item.isSelected) {
            holder.button.isSelected = true
            holder.button.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
        } else {
            holder.button.isSelected = false
            holder.button.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.toolbar))
        }
        // The position is captured at bind time. Each selection calls notifyDataSetChanged, which
        // rebinds every row, so the captured positions stay current.
        holder.button.setOnClickListener { selectItem(position) }
    }

    override fun getItemCount(): Int = items.size

    fun createHolder(parent: ViewGroup, viewType: Int): TransactionTypeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.transaction_type_list_item, parent, false)
        return TransactionTypeViewHolder(v)
    }

    /**
     * Exactly one item ends up selected: clicking index 2 of four items gives false, false, true,
     * false. The rows are redrawn before the callback runs.
     */
    private fun selectItem(index: Int) {
        items.forEachIndexed { itemIndex, item -> item.isSelected = itemIndex == index }
        notifyDataSetChanged()
        onItemClick(items[index].transactionType)
    }

    class TransactionTypeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val button: Button = v.findViewById(R.id.transactionType)
    }
}
