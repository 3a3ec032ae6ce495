/*
 * Shows a list row with an icon, a title and a detail line, and runs a given action when the row
 * is tapped. The list first calls createViewHolder on the inflated layout, then calls
 * bindViewHolder, which casts the holder back to its own type.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R

class ActionItemAdapter(
    private val context: Context,
    @DrawableRes private val iconId: Int,
    private val titleText: String,
    private val subText: String,
    val action: () -> Unit
) : ListRow() {
    internal class ActionItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val title: TextView = view.findViewById(R.id.title)
        val detail: TextView = view.findViewById(R.id.detail)
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ActionItemHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws if this row is bound to a holder that this row did not create.
        holder as ActionItemHolder
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, iconId))
        holder.title.text = titleText
        holder.detail.text = subText
        // Rebinding replaces the earlier listener, so a recycled view runs only this row's action.
        holder.view.setOnClickListener { action() }
    }

    override fun getLayoutId() = R.layout.list_item
}
