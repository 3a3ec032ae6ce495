/*
 * Shows a list of ListItem rows in a RecyclerView, with one inflated list_item layout per holder.
 * onCreateViewHolder inflates a row and its holder keeps that row's views. onBindViewHolder then
 * fills those views from the item at the given position, and getItemCount gives the list size that
 * limits those positions.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R

class ListItemAdapter(context: Context, items: ArrayList<ListItem>) : RecyclerView.Adapter<ListItemAdapter.ViewHolder>() {

    private val mContext = context
    private val mItems = items



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with false takes the RecyclerView's layout params without attaching the
        // row, because RecyclerView adds the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]

        holder.iconView.setImageDrawable(ContextCompat.getDrawable(mContext, item.imageResource))

        holder.titleView.text = item.title
        holder.detailView.text = item.detail

        // The listener is set on every bind because holders are reused for other items. With a
        // null action the row is still clickable, but a tap does nothing.
        holder.listItemView.setOnClickListener { item.clickListener?.let { it() } }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val listItemView = v.findViewById(R.id.listItem) as LinearLayout
        val iconView = v.findViewById(R.id.icon) as ImageView
        val titleView = v.findViewById(R.id.title) as TextView
        val detailView = v.findViewById(R.id.detail) as TextView

    }

}
