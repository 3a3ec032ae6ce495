/*
 * Shows one DealCard as a page: its title, its first image loaded with Picasso, and a heart that
 * reflects and changes the deal's favorite state. newInstance puts the card in the arguments,
 * onCreate reads it back, and onViewCreated binds the views. A single tap on the image only ever
 * marks the deal as a favorite and plays a large heart animation. Tapping the heart toggles the
 * state either way. Every change is written to deal.isFavorite, then sent through
 * PostFavoriteForOfferIntentService, then redrawn with heartIconFor.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class DealCardFragment : Fragment(){

    /**
     * Stays null until onCreate reads it from the arguments. If it is missing, onViewCreated
     * leaves the inflated layout unbound.
     */
    private var dealCard : DealCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dealCard = arguments?.getParcelable<DealCard>(EXTRA_DEAL_CARD)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_deal_card_mobile_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns early when there is no card or the fragment has no activity, so the title, image
        // and heart are not filled in.
        val card = dealCard ?: return
        val deal = card.deal
        val activity = activity ?: return
        view.findViewById<CustomFontTextView>(ViewIds.title).text = card.title
        view.findViewById<AspectRatioImageView>(ViewIds.cardImage).apply {
            // first() throws if the deal has no images.
            Picasso.get().load(deal.images.first().nullIfBlank()).into(this)
            val gestureDetector = GestureDetectorCompat(activity, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true on the down event makes the detector's result claim the gesture,
                // so the view keeps delivering the events that lead to onSingleTapUp.
                override fun onDown(event: MotionEvent): Boolean {
                    return true
                }

                override fun onSingleTapUp(event: MotionEvent): Boolean {
                    // The image tap never removes a favorite. When the deal is already a favorite,
                    // nothing is posted and only the animation runs.
                    if (!deal.isFavorite) {
                        deal.isFavorite = true

                        postFavorite(activity, deal.id, deal.isFavorite)

                        val favorite = requireView().findViewById<ImageView>(ViewIds.heart)
                        favorite.setImageDrawable(heartIconFor(activity, deal.isFavorite))
                    }
                    // The big heart plays on every single tap, whether or not the state changed.
                    animateHeart(true)


                    return true
                }
            })

            // Every touch on the image goes to the gesture detector, and its return value decides
            // whether the event is consumed.
            setOnTouchListener(GestureTouchListener(gestureDetector))
        }
        requireView().findViewById<ImageView>(ViewIds.heart).apply {
            setImageDrawable(heartIconFor(activity, deal.isFavorite))
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Unlike the image tap, the heart button flips the state both ways and posts
                    // the new value each time, with only the small heart animation.
                    deal.isFavorite = !deal.isFavorite
                    postFavorite(activity, deal.id, deal.isFavorite)

                    val favorite = requireView().findViewById<ImageView>(ViewIds.heart)
                    favorite.setImageDrawable(heartIconFor(activity, deal.isFavorite))
                    animateHeart(false)
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun postFavorite(context: Context, offerId: Int, isFavorite: Boolean) {
        // The offer id is sent as its decimal string, for example 42 becomes "42".
        PostFavoriteForOfferIntentService.start(context, offerId.toString(), isFavorite)
    }

    /**
     * Picks the filled icon for a favorite and the outline icon otherwise, then tints it red or
     * gray. Returns null if the drawable cannot be loaded.
     */
    private fun heartIconFor(activity: Activity, isFavorite: Boolean) : Drawable? {
        return ContextCompat.getDrawable(activity, when (isFavorite) {
            true -> R.drawable.ic_favorite_black_24dp
            false -> R.drawable.ic_favorite_border
        })?.let {
            DrawableCompat.wrap(it)?.apply {
                // mutate() gives this drawable its own state, so the tint does not carry over to
                // other uses of the same resource.
                DrawableCompat.setTint(mutate(), when (isFavorite) {
                    true -> ContextCompat.getColor(activity, R.color.red_500)
                    false -> ContextCompat.getColor(activity,R.color.gray_500)
                })
            }
        }
    }

    /**
     * The small heart_tap animation always runs on the heart icon. When isBig is true, the
     * bigHeart view is also shown, animated with big_heart_tap, and made invisible again when that
     * animation ends.
     */
    private fun animateHeart(isBig: Boolean) {
        if(isBig) {
            // The label lets the inner apply block below start this Animation instead of referring
            // to the ImageView receiver.
            AnimationUtils.loadAnimation(activity, R.anim.big_heart_tap).apply bigHeartAnimation@{
                setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        requireView().findViewById<ImageView>(ViewIds.bigHeart).apply {
                            visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationStart(animation: Animation) {}

                })
                requireView().findViewById<ImageView>(ViewIds.bigHeart).apply {
                    visibility = View.VISIBLE
                    startAnimation(this@bigHeartAnimation)
                }
            }
        }

        AnimationUtils.loadAnimation(activity, R.anim.heart_tap).apply {
            requireView().findViewById<ImageView>(ViewIds.heart).startAnimation(this)
        }
    }


    /**
     * Forwards every touch event on the view to the gesture detector and returns whether the
     * detector handled it.
     */
    private class GestureTouchListener(val detector: GestureDetectorCompat) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return detector.onTouchEvent(event)
        }
    }

    companion object {
        /**
         * newInstance and onCreate must use this same key, or dealCard stays null.
         */
        private const val EXTRA_DEAL_CARD = "dealCard"

        fun newInstance(deal: DealCard) = DealCardFragment().apply {
            arguments = Bundle().apply {
                putParcelable(EXTRA_DEAL_CARD, deal)
            }
        }
    }
}
