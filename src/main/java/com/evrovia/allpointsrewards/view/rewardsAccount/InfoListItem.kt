/*
 * A fixed row that shows a title and a description given when it is built; its holder looks up the
 * two text views once, and each bind copies the strings into them.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R

class InfoListItem(private val title: String,
                   private val description: String) : ListRow() {
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = InfoViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast only holds for holders built by this row's createViewHolder; any other holder
        // type throws ClassCastException.
        holder as InfoViewHolder

        holder.titleView.text = title
        holder.descriptionView.text = description
    }

    override fun getLayoutId(): Int = R.layout.info_list_item

    class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val descriptionView: TextView = view.findViewById(R.id.description)
    }
}
