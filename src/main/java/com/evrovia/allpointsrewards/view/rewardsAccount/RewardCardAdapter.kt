/*
 * Supplies one list row for a reward card, using the mobile_id_list_item layout. It wraps the row
 * view in a plain holder, and binding makes a tap open MobileIdActivity with this row's card data.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R

/**
 * Reward Card item adapter.
 *
 * @property context The context.
 * @property cardData The card data.
 */
class RewardCardAdapter(
    val context: Context,
    private val cardData: CardData
) : ListRow() {

    class CardViewHolder(val cardView: View) : RecyclerView.ViewHolder(cardView)

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return CardViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws ClassCastException if the holder was not made by createViewHolder.
        val cardViewHolder = holder as CardViewHolder
        cardViewHolder.cardView.setOnClickListener {
            MobileIdActivity.start(context, cardData)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.mobile_id_list_item
    }
}
