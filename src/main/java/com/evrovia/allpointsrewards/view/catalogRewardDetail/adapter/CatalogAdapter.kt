/*
 * Each CatalogRewardAction is bound to a row by its position, reusing ListItemAdapter.ViewHolder
 * on the inflated list_item layout. The actions list is read directly on every bind and count, so
 * changes to it only show after the adapter is notified.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R

/**
 * Shows catalog reward actions in the list_item rows of [ListItemAdapter]; the distance, if any,
 * goes in the detail line.
 */
class CatalogAdapter(private val context: Context, private val actions: ArrayList<CatalogRewardAction>)
    : RecyclerView.Adapter<ListItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemAdapter.ViewHolder =
            ListItemAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false))

    override fun onBindViewHolder(holder: ListItemAdapter.ViewHolder, position: Int) {
        val action = actions[position]
        holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, action.iconId))
        holder.titleView.text = action.text
        // A null distance is written as an empty string, so a recycled row never keeps the
        // distance of the action it showed before.
        holder.detailView.text = action.distance ?: ""
        // The listener is replaced on every bind, so a recycled row runs only the action now at
        // its position.
        holder.listItemView.setOnClickListener { action.onClick() }
    }

    override fun getItemCount(): Int = actions.size
}
