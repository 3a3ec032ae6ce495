/*
 * Shows a list of ListRow objects and gives each distinct row class its own view type.
 * getItemViewType hands out types lazily, in order of first appearance, and remembers the first
 * row of each class. onCreateViewHolder asks that remembered row for the layout and holder.
 * Binding always goes to the row at the bound position.
 */
package com.evrovia.allpointsrewards.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class RowAdapter(private val rows: List<ListRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var viewTypeCount = 0
    private val typeByClass = linkedMapOf<Class<*>, Int>()
    private val rowByType = linkedMapOf<Int, ListRow>()

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * For rows whose classes run A, B, A, the types come out 0, 1, 0, and the row at position 0 is
     * the template for type 0.
     */
    override fun getItemViewType(i: Int): Int {
        val row = rows[i]
        val rowClass = row::class.java
        var viewType: Int? = typeByClass[rowClass]

        if (viewType == null) {
            viewType = viewTypeCount++
            typeByClass[javaClass] = viewType
            rowByType[viewType] = row
            typeByClass[rowClass] = viewType
        }
        return viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // This depends on getItemViewType having already produced this type. An unknown type gives
        // null here, and the !! then throws.
        val row = rowByType[viewType]

        return row!!.createViewHolder(
                LayoutInflater.from(parent.context).inflate(row.getLayoutId(), parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        rows[i].bindViewHolder(holder)
    }
}
