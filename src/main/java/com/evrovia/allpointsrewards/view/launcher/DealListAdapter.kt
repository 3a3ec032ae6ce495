/*
 * Renders one deal in a list: a favorite star, two lines of text, a logo loaded by Picasso and an
 * optional distance. Tapping the row opens DealDetailScreen for that deal. DealListViewHolder only
 * looks up the views, and bindViewHolder fills all of them from the single dealDetails passed to
 * this row.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.convertMilesToKilometers
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class DealListAdapter(
    val context: Context,
    private val dealDetails: DealDetailsResponse
) : ListRow() {

    override fun getLayoutId(): Int {
        return R.layout.deal_list_item
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return DealListViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as DealListViewHolder).apply {
            val isFavorite = dealDetails.isFavorite
            // Only an explicit true shows the star; false and null both hide it.
            favoriteView.visibility = if (isFavorite == true) View.VISIBLE else View.GONE
            // The view named for the deal name actually shows featureBox.
            dealNameView.text = dealDetails.featureBox
            // The value line is set only when featureBox is non-empty and dealName is present;
            // otherwise the view is cleared.
            if (dealDetails.featureBox?.length ?: 0 > 0 && dealDetails.dealName != null)
                dealValueView.text = dealDetails.dealName
            else
                dealValueView.text = ""
            Picasso.get()
                        .load(dealDetails.imageUrl.nullIfBlank())
                        .into(logoView)

            // "-1" marks an unknown distance
            if (!TextUtils.isEmpty(dealDetails.distance) && dealDetails.distance != "-1") {
                distanceView.visibility = View.VISIBLE
                val miles = dealDetails.distance + " mi"
                distanceView.text = miles.convertMilesToKilometers(context)
            } else distanceView.visibility = View.GONE

            itemView.setOnClickListener {
                // The deal id is sent under the "dealId" extra and may be null.
                context.startActivity(Intent(context, DealDetailScreen::class.java).putExtra("dealId", dealDetails.dealId))
            }
        }
    }

    class DealListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val dealNameView = view.findViewById<TextView>(R.id.txtDealName)
        val dealValueView = view.findViewById<TextView>(R.id.txtDealValueDescrption)
        val distanceView = view.findViewById<TextView>(R.id.txtDistanceFormDeal)
        val logoView = view.findViewById<ImageView>(R.id.imgvDealLogo)
        val favoriteView = view.findViewById<ImageView>(R.id.imgFavoriteStar)
    }
}
