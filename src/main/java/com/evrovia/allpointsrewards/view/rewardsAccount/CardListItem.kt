/*
 * A recycler row that shows one reward card: its image, its description and a subtitle, icon and
 * tint chosen by CardStatus, plus a click that opens the add or modify flow. Holders are reused
 * across rows, so each bind clears the previous image, subtitle, icon and click listener before
 * setting them for this card.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class CardListItem(val context: Context, private val cardData: CardData) : ListRow() {
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = CardViewHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as CardViewHolder

        // With no image URL, the pending Picasso request is cancelled so that a late load from the
        // holder's previous card cannot fill this row.
        if (!cardData.mediaUrl.isNullOrBlank()) {
            Picasso.get().load(cardData.mediaUrl.ensureHttps().nullIfBlank()).into(holder.cardImage)
        } else {
            Picasso.get().cancelRequest(holder.cardImage)
            holder.cardImage.setImageDrawable(null)
        }

        holder.title.text = cardData.description

        // A status type that is missing or unknown yields null, so the subtitle, icon and click
        // listener are all left cleared for that row.
        holder.linkedText.text = null
        holder.statusIcon.setImageDrawable(null)
        holder.view.setOnClickListener(null)
        CardStatus.fromName(cardData.status?.type)
                ?.let { cardStatus ->
                    val tinting = ContextCompat.getColor(context, cardStatus.colorRes)

                    holder.linkedText.setTextColor(tinting)
                    holder.linkedText.text = context.getString(cardStatus.subtitleRes)

                    // The drawable is wrapped and mutated before tinting so that the tint stays on
                    // this copy and does not change the state shared with other rows that use the
                    // same icon.
                    ContextCompat.getDrawable(context, cardStatus.iconRes)
                            ?.let { DrawableCompat.wrap(it) }
                            ?.also { DrawableCompat.setTint(it.mutate(), tinting) }
                            ?.let { holder.statusIcon.setImageDrawable(it) }

                    // An unlinked card (NONE) opens the add flow; ACTIVE, FAILED and PENDING open
                    // the modify flow. The when covers every CardStatus value.
                    holder.view.setOnClickListener {
                        when (cardStatus) {
                            CardStatus.NONE -> startAddRewardCard(context, cardData)
                            CardStatus.ACTIVE,
                            CardStatus.FAILED,
                            CardStatus.PENDING -> startModifyRewardCard(context, cardData)
                        }
                    }
                }
    }

    override fun getLayoutId(): Int = R.layout.rewards_account_list_item

    /**
     * Looks up the four views once per holder, so each rebind only sets their content.
     */
    class CardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val cardImage: ImageView = view.findViewById(R.id.cardImage)
        val title: TextView = view.findViewById(R.id.cardTitle)
        val linkedText: TextView = view.findViewById(R.id.linkedText)
        val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
    }
}
