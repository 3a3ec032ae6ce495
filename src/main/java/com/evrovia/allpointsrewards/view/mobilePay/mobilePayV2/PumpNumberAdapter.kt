/*
 * Shows a header row followed by one button per pump and tracks which pump is selected.
 * getItemViewType marks only position 0 as the header, so onCreateViewHolder and onBindViewHolder
 * build and fill every other position as a pump button. A click on a button that is not already
 * selected stores its number in selectedPump, rebinds every row so that only that button shows as
 * selected, and then reports the number through pumpNumberSelected.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R

/**
 * selectedPump starts at the caller's value and then changes on each new click; if it matches no
 * number from 1 to pumpCount, no button shows as selected until the first click.
 */
class PumpNumberAdapter(
    private val pumpCount: Int,
    private var selectedPump: Int,
    private val pumpNumberSelected: (Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val HEADER = 0
        private const val BUTTON = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.choose_pump_header, parent, false)
                HeaderViewHolder(view)
            }
            BUTTON -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.pump_number, parent, false)
                PumpViewHolder(view)
            }
            else -> null!!
        }
    }

    /**
     * The holders are cast with as?, so a holder of the wrong class is skipped and not bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            HEADER -> bindHeader(holder as? HeaderViewHolder)
            BUTTON -> bindPumpButton(holder as? PumpViewHolder, position)
        }
    }

    private fun bindHeader(holder: HeaderViewHolder?) {
        holder?.apply {
            headerText.text = itemView.context.getString(R.string.select_pump_number_with_colon)
        }
    }

    private fun bindPumpButton(holder: PumpViewHolder?, pumpNumber: Int) {
        holder?.apply {
            // the header takes position 0, so a position is also its pump number
            if (selectedPump == pumpNumber) {
                pumpButton.isSelected = true
                pumpButton.setTextColor(ContextCompat.getColor(pumpButton.context, R.color.white))

            } else {
                pumpButton.isSelected = false
                pumpButton.setTextColor(ContextCompat.getColor(pumpButton.context, R.color.black_54))

            }
            pumpButton.text = pumpNumber.toString()
            // The listener compares against selectedPump when the click happens, not when the row
            // was bound, so tapping the button that is already selected does nothing and
            // pumpNumberSelected fires only on a change.
            pumpButton.setOnClickListener {
                if (selectedPump != pumpNumber) {
                    selectedPump = pumpNumber
                    // A full rebind is needed so that the previously selected button is redrawn
                    // unselected; selectedPump must be updated first, or the rebind would show the
                    // old choice.
                    notifyDataSetChanged()
                    pumpNumberSelected.invoke(pumpNumber)
                }
            }
        }
    }

    /**
     * One row more than the number of pumps, for the header; for example, pumpCount 8 gives 9
     * rows, and positions 1 to 8 show pumps 1 to 8.
     */
    override fun getItemCount() = pumpCount +1

    override fun getItemViewType(position: Int) = if (position == 0) HEADER else BUTTON

    class PumpViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val pumpButton: Button = v.findViewById(R.id.pump_number)
    }

    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerText: TextView = v.findViewById(R.id.pump_header)
    }
}
