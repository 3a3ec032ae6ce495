/*
 * Builds one pager page per media entry. Each page is inflated, added to the container and
 * returned as its own key, so isViewFromObject matches by equality and destroyItem removes that
 * same view. Images load from their URL. Videos reveal a play button that starts the player
 * activity and show a preview image derived from the media's remote key.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.evrovia.allpointsrewards.model.CatalogRewardMedia
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.launcher.PlayerViewDemoActivity
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class RewardImagePagerAdapter(private val context: Context,
                              private val media: Array<CatalogRewardMedia>) : PagerAdapter() {
    override fun getCount(): Int = media.size

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching, so the page is added exactly once, on the next line, and can
        // be returned as the key.
        val layout = inflater.inflate(R.layout.fragment_reward_image, collection, false)
        collection.addView(layout)
        val mediaItem = media[position]
        val imageUrl = when (mediaItem.type) {
            "image" -> mediaItem.url.ensureHttps()
            "video" -> {
                layout.findViewById<View>(R.id.playButton).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        val intent = Intent(context, PlayerViewDemoActivity::class.java)
                        intent.putExtra("VideoUrl", mediaItem.remoteKey)
                        context.startActivity(intent)
                    }
                }
                // The preview address comes from a format string filled with the remote key.
                // Unknown types yield an empty string, which passes through nullIfBlank before
                // loading.
                context.getString(R.string.youtube_preview_image, mediaItem.remoteKey)
            }
            else -> ""
        }
        Picasso.get().load(imageUrl.nullIfBlank()).into(layout.findViewById<ImageView>(R.id.reward_image))
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
