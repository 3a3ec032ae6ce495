/*
 * Shows one loyalty program summary as a list row, and tapping the row opens the reward list for
 * that retailer. The summary is fixed by the constructor. Each bind copies its image, count, name
 * and RFID into the holder and replaces the click listener, so a recycled holder never keeps a
 * previous row's data.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.setTextOrHide
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class RewardProgramAdapter(private val activity: Activity,
                           private val rewardSummary: RewardSummary) : ListRow() {
    override fun getLayoutId(): Int = R.layout.reward_program_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder =
            RewardProgramHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as RewardProgramHolder

        // Picasso accepts a null path but rejects an empty one, so a blank URL is turned into null
        // before loading.
        Picasso.get().load(rewardSummary.tagImageURL.nullIfBlank()).into(holder.tagImage)

        val earnedRewardCount = rewardSummary.earnedRewardCount
        // A count of 3 shows "3"; a count of zero or less passes an empty string instead.
        holder.rewardCount.setTextOrHide(
                if (earnedRewardCount > 0) earnedRewardCount.toString() else "")

        holder.retailerName.text = rewardSummary.retailerName
        holder.loyaltyRfid.text = rewardSummary.loyaltyRFID

        // The intent carries only the retailer id, under the key "RetailerId".
        holder.itemView.setOnClickListener {
            activity.startActivity(
                    Intent(activity, RewardListActivity::class.java)
                            .putExtra("RetailerId", rewardSummary.retailerId))
        }
    }

    class RewardProgramHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tagImage: ImageView = itemView.findViewById(R.id.tag_image)
        val rewardCount: TextView = itemView.findViewById(R.id.reward_count)
        val retailerName: TextView = itemView.findViewById(R.id.retailer_name)
        val loyaltyRfid: TextView = itemView.findViewById(R.id.loyalty_rfid)
    }
}
