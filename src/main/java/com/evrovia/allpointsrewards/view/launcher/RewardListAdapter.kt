/*
 * Binds one RewardDetails to an all_rewards_item row. It loads the image URL, passed through
 * ensureHttps, with Picasso and sets the offer and title text. A tap chooses the destination by
 * reward subtype: "BTE Catalog Reward" opens RewardDetailActivity with just the id. Any other
 * subtype opens MyRewardsDetailsScreen with the id, info id, source name, consumer id, claim flag,
 * offer and earned id.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

/**
 * List row showing a reward's image, title and offer; a tap opens the reward's details.
 */
class RewardListAdapter(
    private val activity: Activity,
    private val sourceName: String?,
    private val rewardDetails: RewardDetails
) : ListRow() {
    /**
     * Views are looked up once per holder, so rebinding a recycled row only sets values.
     */
    class RewardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.reward_title)
        val offerView: TextView = itemView.findViewById(R.id.reward_offer)
        val imageView: ImageView = itemView.findViewById(R.id.reward_image)
    }

    override fun getLayoutId() = R.layout.all_rewards_item

    override fun createViewHolder(view: View) = RewardViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as RewardViewHolder).apply {
            Picasso.get().load(rewardDetails.rewardImageURL.ensureHttps()).into(imageView)
            offerView.text = rewardDetails.rewardOffer
            titleView.text = rewardDetails.rewardTitle
            // The listener is replaced on every bind, so a recycled row always opens the reward it
            // currently shows.
            holder.itemView.setOnClickListener {
                // A null rewardId makes the tap do nothing.
                rewardDetails.rewardId?.let {
                  val intent = if (rewardDetails.rewardSubType == "BTE Catalog Reward")
                        // For example, subtype "BTE Catalog Reward" gives the catalog detail
                        // intent, and any other value, null included, gives the
                        // MyRewardsDetailsScreen intent.
                        RewardDetailActivity.createIntent(activity, it)
                  else MyRewardsDetailsScreen.createIntent(
                        activity,
                        it,
                        rewardDetails.infoId.toString(),
                        sourceName,
                      loyaltyConsumerId = rewardDetails.loyaltyConsumerId,
                        isClaimable = rewardDetails.isClaimable,
                        rewardOffer = rewardDetails.rewardOffer,
                        rewardEarnedId = rewardDetails.rewardEarnedId
                    )
                    activity.startActivity(intent)
                }
            }
        }

    }
}
