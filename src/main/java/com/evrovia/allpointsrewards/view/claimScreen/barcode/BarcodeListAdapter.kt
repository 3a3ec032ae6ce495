/*
 * Shows a claim's barcode items in a RecyclerView, choosing one of two row layouts from each
 * item's type label. getItemViewType maps the label through BarcodeType.fromLabel to an ordinal,
 * onCreateViewHolder turns that ordinal back into a BarcodeType to inflate either a barcode row or
 * a PLU row, and onBindViewHolder repeats the same label lookup, so the holder it casts matches
 * the one created for that position. Barcode rows hand drawing to BarcodeBitmapTask, with a
 * failure callback that switches the row to its no-barcode state.
 */
package com.evrovia.allpointsrewards.view.claimScreen.barcode

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrovia.allpointsrewards.model.ClaimBarcodeItem
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.giant.R

/**
 * A null items array acts as an empty list; the array is only read by position here.
 */
class BarcodeListAdapter(
        private val context: Context,
        private val items: Array<ClaimBarcodeItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class BarcodeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val barcodeImage: ImageView = v.findViewById(R.id.barcode)
        val noBarcodeMessage: TextView = v.findViewById(R.id.noBarcodeMessage)
        val barcodeNumberView: TextView = v.findViewById(R.id.barcodeNumber)
        val barcodeDescriptionView: TextView = v.findViewById(R.id.barcodeDescription)
    }

    class PluViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val barcodeNumberView: TextView = v.findViewById(R.id.barcodeNumber)
        val barcodeDescriptionView: TextView = v.findViewById(R.id.barcodeDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are BarcodeType ordinals; an out-of-range type, including the -1 that
        // getItemViewType returns for an unknown label, gives null and reaches the thrown
        // exception.
        return when (BarcodeType.values().getOrNull(viewType)) {
            BarcodeType.UPC, BarcodeType.EAN13, BarcodeType.GS1, BarcodeType.GTIN13 -> {
                val v: View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.barcode_list_item, parent, false)
                BarcodeViewHolder(v)
            }

            BarcodeType.PLU -> {
                val v: View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.plu_list_item, parent, false)
                PluViewHolder(v)
            }

            else -> throw NullPointerException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Nothing is bound when the array or the element at this position is null.
        items?.get(position)?.apply {
            when (val barcodeType = BarcodeType.fromLabel(type)) {
                // Both visibilities are reset on every bind because a recycled row may still hold
                // the state set by an earlier failure callback.
                BarcodeType.UPC, BarcodeType.EAN13, BarcodeType.GS1, BarcodeType.GTIN13 -> {
                    (holder as BarcodeViewHolder).let { barcodeViewHolder ->
                        barcodeViewHolder.noBarcodeMessage.visibility = View.GONE
                        barcodeViewHolder.barcodeNumberView.visibility = View.VISIBLE
                        // A null value is passed as an empty string; the fallback task gets
                        // onFailure = null, so its own failure requests no further fallback.
                        BarcodeBitmapTask(
                                barcodeViewHolder.barcodeImage,
                                Color.BLACK,
                                barcodeType,
                                value ?: "",
                                onFailure = {
                                    // Draws a faint placeholder barcode and shows the no-barcode message instead of the number
                                    BarcodeBitmapTask(
                                            barcodeViewHolder.barcodeImage,
                                            Color.parseColor("#0D000000"),
                                            barcodeType,
                                            "0000000000000",
                                            onFailure = null).execute()
                                    barcodeViewHolder.noBarcodeMessage.visibility = View.VISIBLE
                                    barcodeViewHolder.barcodeNumberView.visibility = View.GONE
                                })
                                .execute()
                        // Shows humanReadableValue when it is non-null, otherwise the raw value;
                        // for example, a null humanReadableValue with value 123 shows 123.
                        barcodeViewHolder.barcodeNumberView.text = humanReadableValue ?: value
                        barcodeViewHolder.barcodeDescriptionView.text = description
                    }
                }

                BarcodeType.PLU -> {
                    (holder as PluViewHolder).let { barcodeViewHolder ->
                        barcodeViewHolder.barcodeDescriptionView.text = description
                        // The PLU value is formatted into the plu_string resource as text and is
                        // not drawn as a barcode.
                        barcodeViewHolder.barcodeNumberView.text = holder.itemView.context.getString(R.string.plu_string, value)
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Zero when items is null.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Gives -1 when the item, its type or the label lookup is null.
        return BarcodeType.fromLabel(items?.getOrNull(position)?.type)?.ordinal ?: -1
    }
}
