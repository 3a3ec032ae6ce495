/*
 * Lists PlaceDetailsResponse entries in a RecyclerView, with one extra footer row after them.
 * Positions 0 through size-1 inflate the item layout passed to the constructor, forced to full
 * width and 102dp tall, and are bound from the matching place into a PlaceViewHolder. The last
 * position inflates a fixed footer layout into a PlainViewHolder and binds nothing. Each bound
 * item stores its position in its view tag and sends clicks to the adapter, which passes the view
 * and that position to the listener set through setOnItemClickListener.
 */
package com.evrovia.allpointsrewards.view.places

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.share.ShareUtils
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.convertMilesToKilometers
import com.evrovia.allpointsrewards.view.holder.PlaceViewHolder
import com.evrovia.allpointsrewards.view.holder.PlainViewHolder
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.whenPriceFormatted
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import java.net.URI
import java.net.URL

class PlaceAdapter(
        private val context: Context,
        private val layoutId: Int,
        private val placeDetails: List<PlaceDetailsResponse>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * The +1 is the footer. With three places the count is 4, and position 3 is the footer.
     */
    override fun getItemCount(): Int = placeDetails.count() + 1

    /**
     * Function onCreateViewHolder
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type
     * to represent an item.
     * This new RecyclerView.ViewHolder must be constructed with a new View that can represent the
     * items of the given type. You can either create a new View manually or inflate it
     * from an XML layout file.
     * The new ViewHolder will be used to display items of the adapter using onBindViewHolder(RecyclerView.ViewHolder, int).
     * Since it will be re-used to display different items in the data set, it is a good idea to cache references
     * to sub views of the View to avoid unnecessary findViewById(int) calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, and any value other than VIEW_TYPE_ITEM gets the
        // footer layout.
        val holder: RecyclerView.ViewHolder = if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // This replaces whatever size the layout declared, so every item row has the same
            // height.
            applyItemLayoutParams(view)

            PlaceViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycle_footer_view, parent, false)
            PlainViewHolder(view)
        }

        return holder
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders are left untouched.
        if (holder is PlaceViewHolder) {

            holder.nameText?.text = placeDetails[position].placeName

            // Leading and trailing characters at or below a space are trimmed. A null address1
            // stays null.
            var address1: String? = if (placeDetails[position].address1 != null) {
                placeDetails[position].address1!!.trim { it <= ' ' }
            } else {
                placeDetails[position].address1
            }

            // With address1 "12 Main St" and city "Springfield", the line reads "12 Main St,
            // Springfield". With a null address1 it shows only the city, and with an empty or null
            // city it shows only address1.
            holder.addressText?.text = if (!TextUtils.isEmpty(placeDetails[position].city)) {
                if (address1 == null) placeDetails[position].city else "$address1, ${placeDetails[position].city}"
            } else {
                address1
            }

            // A null isFavorite counts as not favorite. INVISIBLE keeps the star's space, so the
            // row layout does not shift.
            if (placeDetails[position]?.isFavorite != null && placeDetails[position]?.isFavorite!!) {
                holder.favoriteStar?.visibility = View.VISIBLE
            } else {
                holder.favoriteStar?.visibility = View.INVISIBLE
            }

            //  -- LOGO
            Picasso.get().load("".nullIfBlank())
                    .into(holder.logoImage)
            if (placeDetails[position].imageName != null &&
                    !placeDetails[position].imageName!!.isBlank()) {
                try {
                    // Rebuilding through the multi-argument URI constructor quotes illegal
                    // characters, such as spaces in the path. A malformed URL is logged, and no
                    // image is shown.
                    val url = URL(placeDetails[position].imageName)
                    // Each part of the parsed URL, including its original scheme and port, is
                    // passed to the multi-argument URI constructor. For example, the path
                    // "/logos/my shop.png" comes out as "/logos/my%20shop.png".
                    val httpsURL = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref).toURL()
                    Picasso.get().load(httpsURL.toString().nullIfBlank())
                            .into(holder.logoImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A non-blank fuelPrice goes to bindFuelPrice. Otherwise the price text and its layout
            // hide but keep their space, while the dollar text is removed from the layout.
            if (placeDetails[position].fuelPrice != null
                    && !placeDetails[position].fuelPrice!!.isBlank()) {
                bindFuelPrice(placeDetails[position], holder)
            } else {
                holder.fuelPriceText?.visibility = View.INVISIBLE
                holder.dollarText?.visibility = View.GONE
                holder.fuelPriceLayout?.visibility = View.INVISIBLE
            }

            // A brand icon is shown when one is given. Without one, the bundled default icon
            // appears, but only when there is a price. With neither, the icon and flipper hide but
            // keep their space.
            if (placeDetails[position].fuelBrandIcon != null
                    && !placeDetails[position].fuelBrandIcon!!.isBlank()) {
                Picasso.get().load(placeDetails[position].fuelBrandIcon.nullIfBlank())
                        .into(holder.fuelIcon)
                holder.fuelIcon?.visibility = View.VISIBLE
                holder.fuelFlipper?.visibility = View.VISIBLE
            } else {
                if (placeDetails[position].fuelPrice != null &&
                        !placeDetails[position].fuelPrice!!.isBlank()) {
                    Picasso.get().load("".nullIfBlank())
                            .into(holder.fuelIcon)
                    holder.fuelIcon?.setImageResource(R.drawable.ic_default_list_fuel)
                    holder.fuelIcon?.visibility = View.VISIBLE
                    holder.fuelFlipper?.visibility = View.VISIBLE
                } else {
                    holder.fuelIcon?.visibility = View.INVISIBLE
                    holder.fuelFlipper?.visibility = View.INVISIBLE
                }

            }

            if (placeDetails[position].distance != null) {
                // The value "-1" marks an unknown distance and is shown as blank.
                if (placeDetails[position].distance!!.equals("-1", true)) {
                    holder.distanceText?.text = ""
                } else {
                    // The raw distance gets the mi_other string appended, for example "2.5"
                    // followed by that unit, and the whole text is passed to
                    // convertMilesToKilometers.
                    holder.distanceText?.text =
                            "${placeDetails[position].distance} ${context.getString(R.string.mi_other)}".convertMilesToKilometers(context)
                }
            } else {
                holder.distanceText?.text = ""
            }
            holder.distanceText?.visibility = View.VISIBLE

            // onClick reads the position back from this tag. It is set again on every bind, so a
            // recycled view reports its current position.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener(this)
        }
    }

    /**
     * The dollar text is removed in both branches, so fuelPriceText is the only view that carries
     * the price.
     */
    private fun bindFuelPrice(response: PlaceDetailsResponse, placeHolder: PlaceViewHolder) {
        // If the price cannot be formatted, the price area becomes invisible.
        whenPriceFormatted(response.fuelPrice,
                { price ->
                    placeHolder.fuelPriceText?.text = price
                    placeHolder.fuelPriceText?.visibility = View.VISIBLE
                    placeHolder.dollarText?.visibility = View.GONE
                    placeHolder.fuelPriceLayout?.visibility = View.VISIBLE
                }, {
                    placeHolder.fuelPriceText?.visibility = View.INVISIBLE
                    placeHolder.dollarText?.visibility = View.GONE
                    placeHolder.fuelPriceLayout?.visibility = View.INVISIBLE
                })
    }

    /**
     * The footer sits at index placeDetails.count(), one past the last place.
     */
    private fun isFooterPosition(position: Int) = position == placeDetails.count()

    override fun getItemViewType(position: Int): Int {
        return if (isFooterPosition(position)) {
            VIEW_TYPE_FOOTER
        } else VIEW_TYPE_ITEM
    }

    /**
     * This stays null until setOnItemClickListener is called, and clicks before then do nothing.
     */
    private var onItemClickListener: ((View, Int) -> Unit)? = null

    fun setOnItemClickListener(onItemClickListener: ((View, Int) -> Unit)) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onClick(v: View) {
        onItemClickListener?.invoke(v, v.tag as Int)
    }

    private fun applyItemLayoutParams(view: View?) {
        // Width matches the parent, and height is the result of ShareUtils.dpToPixels for 102
        // truncated to an Int.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ShareUtils.dpToPixels(102f, context).toInt())

        view?.layoutParams = params
    }

    companion object {
        /**
         * These values only need to differ from each other, since getItemViewType returns one of
         * the two and onCreateViewHolder compares against VIEW_TYPE_ITEM.
         */
        private const val VIEW_TYPE_ITEM = 2
        private const val VIEW_TYPE_FOOTER = 3
    }
}
