/*
 * Renders one reward as a list row and opens its detail screen on tap. The row holds the activity,
 * retailer id and reward, and fills a RewardItemViewHolder whose views are looked up once when the
 * holder is created. Binding sets the image, texts, earned badge and caption color from the
 * reward's earn status. It also attaches a click listener that picks the detail activity by reward
 * type.
 */
package com.evrovia.allpointsrewards.view.deals

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.RewardItem
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.setTextOrHide
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

/**
 * Reward item adapter.
 *
 * @property activity to launch Reward Detail
 * @property rewardItem to bind as part of [ListRow].
 */

class RewardItemAdapter(
        private val activity: Activity,
        private val programRetailerId: String,
        private val rewardItem: RewardItem
) : ListRow() {

    override fun getLayoutId() = R.layout.myreward_list_item

    /**
     * Create view holder for reuse
     */
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = RewardItemViewHolder(view)

    /**
     * Bind view holder to bind views
     */
    override fun bindViewHolder(viewHolder: RecyclerView.ViewHolder) = with(viewHolder as RewardItemViewHolder) {
        // Loading on each bind replaces whatever image a recycled holder last showed.
        Picasso.get().load(rewardItem.rewardImage.nullIfBlank()).into(rewardImage)

        rewardOffer.text = rewardItem.rewardOffer
        rewardTitle.text = rewardItem.rewardTitle

        // Only earn status "1" or "2" counts as earning. For example, "2" shows the earned badge
        // and colors the caption with list_caption, while "0" or any other value hides the badge
        // and uses reward_earning_text.
        val isEarning = (rewardItem.earnStatus == "2" || rewardItem.earnStatus =="1")

        rewardEarnedImage.visibility = if (isEarning) View.VISIBLE else View.GONE

        rewardCaption.setTextOrHide(rewardItem.earnStatusMessage)
        rewardCaption.setTextColor(
                (ContextCompat.getColor(
                        activity,
                        if (isEarning) R.color.list_caption else R.color.reward_earning_text
                ))
        )

        viewHolder.itemView.setOnClickListener {
            // Catalog rewards, matched by this exact type name, open RewardDetailActivity with
            // only the reward id. Every other type opens MyRewardsDetailsScreen with the earn
            // status, retailer id, consumer id, offer and earned-reward id as extras.
            val intent = if(rewardItem.rewardTypeName == "BTE Catalog Reward")
                Intent(activity, RewardDetailActivity::class.java)
                        .putExtra("rewardId", rewardItem.rewardId)
            else
                Intent(activity, MyRewardsDetailsScreen::class.java)
                        .putExtra("rewardId",rewardItem.rewardId)
                        .putExtra("InfoID",rewardItem.earnStatus)
                        .putExtra("AppRetailerId",programRetailerId)
                        .putExtra("LoyaltyConsumerId",rewardItem.loyaltyConsumerId)
                        .putExtra("rewardOffer",rewardItem.rewardOffer)
                        .putExtra("RewardEarnedId",rewardItem.earnedRewardId)

            activity.startActivity(intent)
        }
    }

    /**
     * Finds the row's views once per holder so repeated binds reuse them.
     */
    class RewardItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rewardEarnedImage: ImageView = view.findViewById(R.id.reward_earned_image)
        val rewardImage: ImageView = view.findViewById(R.id.reward_image)
        val rewardOffer: TextView = view.findViewById(R.id.reward_offer)
        val rewardTitle: TextView = view.findViewById(R.id.reward_title)
        val rewardCaption: TextView = view.findViewById(R.id.reward_caption)

    }
}
