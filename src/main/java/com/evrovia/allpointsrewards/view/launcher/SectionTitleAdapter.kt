/*
 * Shows a list row with a single section title. bindViewHolder writes the title into its layout's
 * text view through the holder that createViewHolder made.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R

class SectionTitleAdapter(private val title: String) : ListRow() {
    class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.txtDealCategoryName_rewardgroup)
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return TitleHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws if this row is handed a holder from another row type.
        holder as TitleHolder
        holder.titleView.text = title
    }

    override fun getLayoutId(): Int {
        return R.layout.listitem_reward_seeallreward
    }
}
