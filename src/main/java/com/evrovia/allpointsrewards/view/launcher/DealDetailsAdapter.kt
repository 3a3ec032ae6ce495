/*
 * Renders the deal-details row: a swipeable media pager, the deal name and value text, quantity or
 * end date, and a claim button whose state, together with the toolbar title, depends on the kind
 * of deal. bindDeal builds the pager items from dealContents and fills the text fields. It then
 * picks one of three branches: sweepstakes, child-game deal, or regular coupon. Last, it wires the
 * claim click. For sweepstakes the click opens a web view; otherwise it gets a location, runs a
 * radius check and passes the resulting DealClaimability to claimIt with a ClaimActivity intent.
 * All holders share the enclosing row's activity, toolbarMixin and dealDetails.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.reactivex.Maybe
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.getDeviceId
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterSkipIntent
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

class DealDetailsAdapter(

    val activity: Activity,
    val toolbarMixin: ToolbarMixin,
    val dealDetails: DealDetailsResponse
): ListRow() {

    override fun getLayoutId(): Int {
        return R.layout.deal_details_list_item
    }

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return DealDetailsViewHolder(view)
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as DealDetailsViewHolder).bindDeal()
    }

    /**
     * Inner class, so it can read activity, toolbarMixin and dealDetails from the enclosing row;
     * each view is looked up once, when the holder is created.
     */
    inner class DealDetailsViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val claimButton = view.findViewById<Button>(R.id.btnClaimIt)
        private val valueDescriptionView = view.findViewById<TextView>(R.id.txtDealValueDescrption)
        private val dealNameView = view.findViewById<TextView>(R.id.txtDealName)
        private val quantityView = view.findViewById<TextView>(R.id.quantityValueTV)
        private val noCouponView = view.findViewById<TextView>(R.id.noCouponTV)
        private val endingDateView = view.findViewById<TextView>(R.id.endingDate)
        private val quantityContainer = view.findViewById<LinearLayout>(R.id.quantityContainer)
        private val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        private val pageIndicator = view.findViewById<CirclePageIndicator>(R.id.circle_page_indicator)

        fun bindDeal() {
            // Images become Left(url) and videos become Right(videoUniqueId), with contentType
            // matched ignoring case. Null entries, other types and missing url or id are dropped,
            // and a null dealContents gives an empty list. Example: [DealImages "a", dealvideos
            // "v", Banner] gives [Left("a"), Right("v")].
            val items: List<Either<String, String>> = dealDetails.dealContents?.mapNotNull {
                when {
                    it?.contentType.equals("DealImages", ignoreCase = true) -> it?.url?.let(Either.Companion::left)
                    it?.contentType.equals("DealVideos", ignoreCase = true) -> it?.videoUniqueId?.let(Either.Companion::right)
                    else -> null
                }
            } ?: emptyList()

            viewPager.adapter = ImagePagerAdapter(items)
            // The indicator is attached only when there are two or more items; with zero or one
            // item it gets null, so no dots are bound to the pager.
            pageIndicator.setViewPager(if (items.size > 1) viewPager else null)

            dealNameView.text = dealDetails.displayName
            valueDescriptionView.text = dealDetails.featureBox
            // "-1" marks an unlimited quantity
            quantityView.text = if(dealDetails.available == null || dealDetails.available == "-1") {
                activity.getString(R.string.unlimited)
            } else {
                dealDetails.available
            }
            claimButton.text = dealDetails.variableButtonText
            // The order of the checks matters: a sweepstakes deal never reaches the child-game
            // check, and the claimability check runs only for deals that are neither.
            if (isSweepsDeal(dealDetails)) {
                if (dealDetails.isOptedForSweeps == true) {
                    noCouponView.visibility = View.VISIBLE
                    // The cast requires noCouponView's parent to be a LinearLayout; any other
                    // parent throws ClassCastException.
                    val layoutParams = noCouponView.layoutParams as LinearLayout.LayoutParams
                    // 8 dp is converted to pixels with the screen density, e.g. a density of 2.0
                    // gives 16 px.
                    layoutParams.topMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8.0F,
                        activity.resources.displayMetrics
                    ).toInt()
                    layoutParams.bottomMargin = 0
                    noCouponView.layoutParams = layoutParams
                    // For opted-in sweepstakes the button's text is moved into noCouponView, and
                    // the button itself is hidden on the next line.
                    noCouponView.text = dealDetails.variableButtonText
                    claimButton.visibility = View.GONE
                } else {
                    noCouponView.visibility = View.GONE
                    // Sets the enabled state and visibility explicitly, because other branches in
                    // this method can disable or hide the button.
                    claimButton.isEnabled = true
                    claimButton.visibility = View.VISIBLE
                }
                endingDateView.text = dealDetails.endDate
                // Sweepstakes show the end date in place of the quantity row.
                quantityContainer.visibility = View.GONE
                endingDateView.visibility = View.VISIBLE
                toolbarMixin.toolbar.title = activity.getString(R.string.sweepstakes)
            } else if (activity.isChildGameDeal()) {
                if (dealDetails.hasClaimButton == true) {
                    showClaimButton()
                } else {
                    showSpecialOffer(true)
                }
            } else {
                // Only an explicit false goes into this branch; a null isClaimable, like true,
                // goes to showClaimButton.
                if (dealDetails.isClaimable == false) {
                    // Disable Claim button
                    if(isClaimableDeal(dealDetails)){

                        claimButton.isEnabled = false
                        // setTextAppearance(int) exists from API 23; older devices need the
                        // overload that takes a Context.
                        if (Build.VERSION.SDK_INT >= 23) {
                            claimButton.setTextAppearance(
                                R.style.placedetail_check_in_disable_style
                            )
                        } else {
                            claimButton.setTextAppearance(
                                activity,
                                R.style.placedetail_check_in_disable_style
                            )
                        }

                        claimButton.setBackgroundResource(R.drawable.claim_disable_btn_selector)
                        claimButton.visibility = View.VISIBLE
                        noCouponView.visibility = View.GONE
                        toolbarMixin.toolbar.title = activity.getString(R.string.coupon)
                    }else{

                        // A deal that cannot be claimed and is not a claimable kind gets the
                        // store-special message in place of a button.
                        showSpecialOffer(false)

                    }

                } else {
                    showClaimButton()
                }
            }
            // The listener is set in every branch, including those that hide the button.
            claimButton.setOnClickListener {
                if (isSweepsDeal(dealDetails)) {
                    // A null redirectionUrl is passed to the web view as an empty string.
                    val intent = activity.getRegisterSkipIntent(WebViewActivity
                        .buildUrlIntent(activity, dealDetails.redirectionUrl ?:"", ""))
                    activity.startActivity(intent)
                } else {
                    (activity as HasLocationMixin).requestLocation()
                        .flatMap(io.reactivex.functions.Function<Location, Maybe<DealClaimability>> {
                            // dealId!! throws NullPointerException when the deal has no id. The
                            // radius check gets the deal's coordinates, the device id and the
                            // current location, with entity type "DEAL".
                            checkIsDeviceWithinRadius(
                                entityId = dealDetails.dealId!!,
                                latitude = dealDetails.latitude,
                                longitude = dealDetails.longitude,
                                deviceId = getDeviceId(activity),
                                entityType = "DEAL",
                                location = it).toMaybe()
                        })
                        .subscribe(
                            io.reactivex.functions.Consumer<DealClaimability> {
                                // claimIt receives the ClaimActivity intent carrying the whole
                                // deal and an offer-type name, the login flag (false when
                                // loginRequired is null), and the claimability from the radius
                                // check.
                                dealDetails.claimIt(
                                    activity,
                                    Intent(activity, ClaimActivity::class.java)
                                        .putExtra("DealDetailsResponse", dealDetails)
                                        .putExtra("offerType", getMixpanelDealName(
                                            activity,
                                            dealDetails
                                        )),

                                    dealDetails.loginRequired ?: false,
                                    it)
                            },
                            io.reactivex.functions.Consumer<Throwable> {
                                // Any failure, whether from the location request or from the
                                // radius check, is passed to the activity's error handler.
                                val error = Option.toOption(it)
                                val onClaimError = activity.buildErrorHandler()

                                error.getOrNull()?.let(onClaimError) ?: Option.none()

                            })
                }
            }
        }

        /**
         * Puts the button into its normal enabled, claimable look and sets the toolbar to the
         * coupon title; it also hides the end date, which the sweepstakes branch shows.
         */
        private fun showClaimButton() {
            claimButton.isEnabled =
                true
            noCouponView.visibility =
                View.GONE
            claimButton.visibility =
                View.VISIBLE
            if (Build.VERSION.SDK_INT >= 23) {
                claimButton.setTextAppearance(
                    R.style.deal_detail_claimIt_Button
                )
            } else {
                claimButton.setTextAppearance(
                    activity,
                    R.style.deal_detail_claimIt_Button
                )
            }
            endingDateView.visibility =
                View.GONE
            toolbarMixin.toolbar.title = activity.getString(R.string.coupon)
        }

        /**
         * The flag selects both the toolbar title and the message: special promotion with the
         * special text for child-game deals, otherwise store special with the no-coupon text. The
         * quantity row, end date and button are hidden in both cases.
         */
        private fun showSpecialOffer(
            isChildGame: Boolean
        ) {
            toolbarMixin.toolbar.title = if (isChildGame) activity.getString(
                R.string.special_promotion) else activity.getString(R.string.store_special)
            noCouponView.visibility =
                View.VISIBLE
            noCouponView.setText(
                if (isChildGame) R.string.special_text
                else R.string.no_coupon_text
            )
            quantityContainer.visibility =
                View.GONE
            endingDateView.visibility =
                View.GONE
            claimButton.visibility =
                View.GONE
        }

        /**
         * Each page inflates its own image layout. Left items load their URL directly; Right items
         * show a play button and load a preview image built from the video id.
         */
        inner class ImagePagerAdapter(
            private val items: List<Either<String, String>>
        ): PagerAdapter() {

            override fun getCount() = items.size

            /**
             * The page key is the inflated view itself, because instantiateItem returns that view.
             */
            override fun isViewFromObject(
                view: View,
                obj: Any
            ) = view === obj

            override fun instantiateItem(
                collection: ViewGroup,
                i: Int
            ): Any {
                val view = activity.layoutInflater.inflate(
                    R.layout.fragment_reward_image,
                    collection,
                    false
                )
                // The page is added to the container before it is returned, as PagerAdapter
                // requires when the view is the page key.
                collection.addView(view)
                val url = when (val image = items[i]) {
                    is Either.Left -> image.value
                    is Either.Right -> {
                        val videoId = image.value
                        view.findViewById<View>(R.id.playButton).apply {
                            visibility = View.VISIBLE
                            setOnClickListener(
                                PlayVideoClickListener(videoId)
                            )
                        }
                        // The preview URL comes from formatting the string resource with the video
                        // id.
                        activity.getString(R.string.youtube_preview_image, videoId)
                    }
                }
                // The URL goes through nullIfBlank before Picasso loads it into the page's image
                // view.
                Picasso.get().load(url.nullIfBlank())
                            .into(
                                view.findViewById<ImageView>(R.id.reward_image))

                return view
            }

            override fun destroyItem(
                collection: ViewGroup,
                i: Int,
                obj: Any
            ) {
                // The cast requires the root of fragment_reward_image to be a RelativeLayout.
                collection.removeView(obj as RelativeLayout)
            }

            inner class PlayVideoClickListener(private val videoUrl: String): View.OnClickListener {

                override fun onClick(v: View) {
                    // The video id is sent under the "VideoUrl" extra.
                    activity.startActivity(Intent(activity, PlayerViewDemoActivity::class.java).putExtra("VideoUrl", videoUrl))
                }
            }
        }
    }
}
