/*
 * Binds one reward's details into a list row. The row supplies a layout and a view holder, and
 * binding fills an image/video pager, then picks which labels, progress widgets and claim button
 * to show based on rewardDetails.infoId. Pager items are built as Either values, Left for an image
 * URL and Right for a video id, and RewardImagePagerAdapter turns each one into an inflated page
 * whose picture Picasso loads. Tapping an enabled claim button requests the device location, runs
 * the radius check with it, and hands the result and location to rewardDetails.claimIt along with
 * an intent for ClaimActivity. The activity reached through hasLocationMixin supplies styles,
 * strings, the inflater and error handling throughout.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evrovia.allpointsrewards.core.lifecycle.ActivityDisposablesProvider
import com.evrovia.allpointsrewards.core.lifecycle.activity
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

/**
 * Each instance wraps one RewardDetails and the provider whose activity backs location requests,
 * styling and navigation; the inner view holder reads both directly.
 */
class RewardDetailsAdapter(
        val hasLocationMixin: ActivityDisposablesProvider,
        val rewardDetails: RewardDetails) : ListRow() {

    override fun getLayoutId() = R.layout.reward_details_list_item

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = RewardDetailsViewHolder(view)

    /**
     * Relies on the holder having come from createViewHolder above; a holder of any other type
     * would throw ClassCastException here.
     */
    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as RewardDetailsViewHolder).bindReward()
    }

    inner class RewardDetailsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * All child views are looked up once when the holder is created, so bindReward only
         * changes their state.
         */
        private val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        private val circlePageIndicator = view.findViewById<CirclePageIndicator>(R.id.circle_page_indicator)
        private val offerText = view.findViewById<TextView>(R.id.rewardOffer)
        private val nameText = view.findViewById<TextView>(R.id.rewardName)
        private val claimStatusText = view.findViewById<TextView>(R.id.rewardClaimText)
        private val outOfStockText = view.findViewById<TextView>(R.id.rewardOutOfMsg)
        private val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        private val progressText = view.findViewById<TextView>(R.id.progressText)
        private val claimButton = view.findViewById<Button>(R.id.btnRewardsDetailClaimIt)
        private val loyaltyText = view.findViewById<TextView>(R.id.loyaltyRewardText)
        private val expiresLabel = view.findViewById<TextView>(R.id.expires)
        private val expiresValue = view.findViewById<TextView>(R.id.expiresValue)
        private val earnedRewardIcon = view.findViewById<ImageView>(R.id.earnedRewardIcon)

        fun bindReward() {
            // Each content entry becomes Left(url) for type RewardImages or Right(videoUniqueId)
            // for RewardVideos, compared case-insensitively; other types, or a missing url or id,
            // map to null and are dropped by filterNotNull.
            val images = rewardDetails.rewardContents?.map { contents ->
                when {
                    contents?.contentType?.equals("RewardImages", ignoreCase = true) == true -> contents?.url?.let { url -> Either.left(url) }
                    contents?.contentType?.equals("RewardVideos", ignoreCase = true) == true -> contents?.videoUniqueId?.let { videoId -> Either.right(videoId) }
                    else -> null
                }
            }?.let {
                when {
                    // The rewardImageURL fallback applies only when rewardContents is an empty
                    // list; a null list skips this block and ends empty through orEmpty, and a
                    // list whose entries all mapped to null is not empty here, so it also ends
                    // empty after filtering.
                    it.isEmpty() && rewardDetails.rewardImageURL != null -> listOf(Either.left(rewardDetails.rewardImageURL))
                    else -> it
                }
            }?.filterNotNull().orEmpty()
            viewPager.adapter = RewardImagePagerAdapter(images)
            // With zero or one item the indicator gets null instead of the pager, so a single
            // image shows no page dots.
            circlePageIndicator.setViewPager(if (images.size > 1) viewPager else null)

            offerText.setTextOrHide(rewardDetails.rewardOffer)

            nameText.setTextOrHide(rewardDetails.rewardTitle)

            // infoId picks the layout: "1" and "2" show the claim button or loyalty text with
            // expiry, "3" shows earning progress, and any other value, including null, shows only
            // the status message.
            when (rewardDetails.infoId) {
                "1", "2" -> {
                    progressBar.setVisible(false)
                    progressText.setVisible(false)
                    // A null isClaimable counts as claimable, so only an explicit false reaches
                    // the loyalty or disabled-button branch.
                    if (rewardDetails.isClaimable != null && !rewardDetails.isClaimable) {
                        // Unclaimable loyalty rewards hide the button and show the status message
                        // as loyalty text; other unclaimable rewards show a disabled button
                        // carrying that message.
                        if (rewardDetails.isLoyaltyReward == true) {
                            claimButton.setVisible(false)
                            loyaltyText.setTextOrHide(rewardDetails.rewardStausMessage)
                        } else {
                            claimButton.visibility = View.VISIBLE
                            claimButton.isEnabled = false
                            // Text appearance, background and text colour are all switched to the
                            // disabled resources together.
                            claimButton.setTextAppearance(hasLocationMixin.activity, R.style.placedetail_check_in_disable_style)
                            claimButton.setBackgroundResource(R.drawable.claim_disable_btn_selector)
                            claimButton.setTextColor(ContextCompat.getColor(hasLocationMixin.activity, R.color.checkin_btn_disable_text))
                            claimButton.setTextOrHide(rewardDetails.rewardStausMessage)
                            loyaltyText.setVisible(false)
                        }
                    } else {
                        loyaltyText.setVisible(false)
                        claimButton.visibility = View.VISIBLE
                        claimButton.setTextAppearance(hasLocationMixin.activity, R.style.deal_detail_claimIt_Button)
                        claimButton.isEnabled = true
                        claimButton.setTextOrHide(rewardDetails.variableButtonText)
                        claimButton.setOnClickListener {
                            // Location is requested first; the radius check runs only once a
                            // location arrives, and the Pair carries that location forward so the
                            // success callback has both it and the claimability.
                            hasLocationMixin.requestLocation()
                                    .flatMap { location: Location ->
                                        checkIsDeviceWithinRadius(rewardDetails.rewardId!!,
                                                rewardDetails.latitude,
                                                rewardDetails.longitude,
                                                getDeviceId(hasLocationMixin.activity),
                                                "REWARD",
                                                location)
                                                .map { dealClaimability: DealClaimability -> Pair(dealClaimability, location) }
                                                .toMaybe()
                                    }
                                    .subscribe({ (claimable, location) ->
                                        rewardDetails.claimIt(
                                                hasLocationMixin.activity,
                                                Intent(hasLocationMixin.activity, ClaimActivity::class.java)
                                                        .putExtra("rewardDetails", rewardDetails)
                                                        .putExtra("location", location),
                                                true,
                                                claimable)
                                    }, { e ->
                                        val error = Option.of(e)
                                        // Failures from either the location request or the radius
                                        // check arrive here and are passed to the handler built
                                        // from the activity.
                                        val handleError = hasLocationMixin.activity.buildErrorHandler()
                                        error.orNull()?.let(handleError) ?: Option.none()
                                    })
                        }
                    }
                    // These run after either branch above. The loyalty text keeps the loyalty branch's choice.
                    claimStatusText.setVisible(false)
                    outOfStockText.setVisible(false)
                    if (rewardDetails.isLoyaltyReward != true) loyaltyText.setVisible(false)
                    expiresValue.setTextOrHide(rewardDetails.rewardExpiryDate)
                    // The label shows only when an expiry date is present and not blank, matching
                    // the value beside it.
                    expiresLabel.setVisible(rewardDetails.rewardExpiryDate.isNullOrBlank().not())
                    earnedRewardIcon.setVisible(true)
                }
                "3" -> {
                    //earning rewards
                    if (rewardDetails.earningCount != null && rewardDetails.pointsRequired != null) {
                        //earningCount out of pointsReq
                        outOfStockText.setVisible(false)

                        //setup progressText
                        val earningCount = rewardDetails.earningCount.toString()
                        // Example: earningCount 7 and pointsRequired 120 give the text "7/120",
                        // min 1 and max 1 + 3 + 1 = 5, so the first two annotations cover "7" and
                        // the last two cover "/120"; the ranges line up because the string is
                        // built from the same two values.
                        val pointsReq = rewardDetails.pointsRequired.toString()
                        val min = earningCount.length
                        val max = min + pointsReq.length + 1
                        val span = SpannableString("${rewardDetails.earningCount}/${rewardDetails .pointsRequired}")
                        span.setSpan(Annotation("color", "primary"), 0, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        span.setSpan(Annotation("weight", "bold"), 0, min, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Annotations only tag ranges with key/value pairs; these tags travel in
                        // the span to buildAnnotatedText below.
                        span.setSpan(Annotation("relativeSize", 0.6666666666666666.toString()), min, max, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        span.setSpan(Annotation("center", null), min, max, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        progressText.setVisible(true)
                        progressText.text = view.context.buildAnnotatedText(span)

                        progressBar.setVisible(true)
                        // Max is set before progress, so progress is measured against the new
                        // maximum; ProgressBar clamps progress to its range, so earnings above
                        // pointsRequired show a full bar.
                        progressBar.max = rewardDetails.pointsRequired
                        progressBar.progress = rewardDetails.earningCount
                    } else {
                        progressText.setVisible(false)
                        progressBar.setVisible(false)
                        // Without both counts, the progress widgets give way to the out-of
                        // message.
                        outOfStockText.setVisible(true)
                        outOfStockText.setTextOrHide(rewardDetails.outOfMessage)
                    }
                    // In both sub-cases the status message goes through setTextOrHide, while the
                    // claim button, loyalty text, expiry and earned icon are hidden.
                    claimStatusText.setTextOrHide(rewardDetails.rewardStausMessage)
                    claimButton.setVisible(false)
                    loyaltyText.setVisible(false)
                    expiresLabel.setVisible(false)
                    expiresValue.setVisible(false)
                    earnedRewardIcon.setVisible(false)
                }
                else -> {
                    // For any unrecognised infoId, every optional widget is hidden and only the
                    // status message is set.
                    claimStatusText.setTextOrHide(rewardDetails.rewardStausMessage)
                    outOfStockText.setVisible(false)
                    claimButton.setVisible(false)
                    loyaltyText.setVisible(false)
                    expiresLabel.setVisible(false)
                    expiresValue.setVisible(false)
                    earnedRewardIcon.setVisible(false)
                    progressBar.setVisible(false)
                    progressText.setVisible(false)
                }
            }

        }

        /**
         * Pages are built on demand from the Either list: Left values load as image URLs, while
         * Right values are video ids that get a play button and a preview image.
         */
        private inner class RewardImagePagerAdapter(private val images: List<Either<String, String>>) : PagerAdapter() {

            override fun getCount() = images.size

            override fun instantiateItem(collection: ViewGroup, i: Int): Any {
                val view = hasLocationMixin.activity.layoutInflater
                        .inflate(R.layout.fragment_reward_image, collection, false)
                // PagerAdapter requires instantiateItem to add the page to the container itself;
                // the returned view also serves as the page key, which is why isViewFromObject
                // compares by identity.
                collection.addView(view)
                val url = when (val it = images[i]) {
                    is Either.Left -> it.value
                    is Either.Right -> {
                        val youTubeId = it.value
                        val playButton = view.findViewById<View>(R.id.playButton)
                        playButton.visibility = View.VISIBLE
                        // Tapping play opens PlayerViewDemoActivity with the video id under the
                        // VideoUrl extra.
                        playButton.setOnClickListener {
                            val intent = Intent(hasLocationMixin.activity, PlayerViewDemoActivity::class.java)
                            intent.putExtra("VideoUrl", youTubeId)
                            hasLocationMixin.activity.startActivity(intent)
                        }
                        // The preview URL comes from the youtube_preview_image string resource
                        // formatted with the video id.
                        hasLocationMixin.activity.getString(R.string.youtube_preview_image, youTubeId)
                    }
                }
                Picasso.get().load(url.nullIfBlank())
                        .into(view.findViewById<ImageView>(R.id.reward_image))
                return view
            }

            override fun destroyItem(collection: ViewGroup, i: Int, view: Any) {
                // The cast assumes the root of fragment_reward_image is a RelativeLayout; any
                // other root would throw here.
                collection.removeView(view as RelativeLayout)
            }

            override fun isViewFromObject(view: View, obj: Any) = view === obj
        }
    }
}
