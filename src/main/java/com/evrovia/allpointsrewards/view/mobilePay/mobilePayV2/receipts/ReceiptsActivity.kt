/*
 * A full-screen list of receipts, started for a result with the ReceiptItem list in the "receipts"
 * intent extra. onCreate sets up the toolbar, logo, window insets and app bar outline, then fills
 * the RecyclerView through ReceiptListAdapter. A scroll listener raises the app bar elevation from
 * 0 to 4dp when the list leaves its top and lowers it again when the list returns. Leaving with
 * back sets RESULT_OK and plays a fade-out exit.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.evrovia.allpointsrewards.core.config.featureLogo
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.toPx
import com.evrovia.allpointsrewards.view.isLollipopOrLater
import com.evrovia.allpointsrewards.view.loadTintedDrawable
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.launcher.NavigationHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyRootInsets
import com.evrovia.allpointsrewards.view.setTextOrHide
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_receipts_v2.*

class ReceiptsActivity : BaseActivity(), NavigationHost {
    companion object {
        /**
         * Taken once per process from the companion object's hashCode, so the value can differ
         * between runs. Callers must compare result codes against getRequestCode, not a fixed
         * number.
         */
        private val requestCode = hashCode() % 0xffff

        fun getRequestCode(): Int {
            return ReceiptsActivity.requestCode
        }

        /**
         * The extra key "receipts" must match the one onCreate reads. The list is copied into an
         * ArrayList because putParcelableArrayListExtra takes that type.
         */
        fun createIntent(context: Context, receipts: List<ReceiptItem>): Intent {
            return Intent(context, ReceiptsActivity::class.java).apply {
                putParcelableArrayListExtra("receipts", ArrayList(receipts))
            }
        }

        /**
         * On Lollipop and later the enter animation is empty (0), and on older versions
         * pay_receipts_fade_in is used.
         */
        fun start(activity: Activity, receipts: List<ReceiptItem>) {
            activity.startActivityForResult(
                createIntent(activity, receipts),
                getRequestCode(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat.makeCustomAnimation(activity, 0, 0).toBundle()
                } else {
                    ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.pay_receipts_fade_in, 0).toBundle()
                }
            )
        }
    }

    // Required by NavigationHost. It is lateinit, so onCreate assigns it before setupToolbar and
    // before any other use.
    override lateinit var toolbarMixin: ToolbarMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipts_v2)
        toolbarMixin = ToolbarMixin(this)
        setupToolbar()
        // A blank featureLogo is turned into null by nullIfBlank before it is handed to Picasso.
        Picasso.get()
                .load(featureLogo.nullIfBlank())
                .into(logo)
        root_layout.applyRootInsets()
        // toolbar
        toolbar.navigationIcon = R.drawable.ic_arrow_back.loadTintedDrawable(R.color.white)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        if (isLollipopOrLater()) {
            // The top system inset becomes top padding on the coordinator, so the content sits
            // below the status bar. The insets are returned unconsumed, so they still reach other
            // views.
            ViewCompat.setOnApplyWindowInsetsListener(root_layout) { _, insets ->
                coordinator_layout.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                insets
            }
            // Gives the app bar an outline, so the elevation set during scrolling casts a shadow.
            appbar.outlineProvider = ReceiptsOutlineProvider()
        }
        toolbar_title.setTextOrHide(getString(R.string.receipts_title))
        fadeOutLogo(logo)
        receipts.setHasFixedSize(true)
        receipts.adapter = ReceiptListAdapter(this, receipts, intent.getParcelableArrayListExtra("receipts"))
        // These flags record which elevation was last animated, so each direction animates once
        // per change instead of on every scroll event.
        var scrolledDown = false
        var scrolledUp = true
        receipts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true once the list has left its top. Scrolling down
                // 1px then animates 0→4dp once, and returning to the top animates 4→0dp once.
                if (recyclerView.canScrollVertically(-1)) {
                    if (!scrolledDown) {
                        animateToolbar(this@ReceiptsActivity, 0f, 4f, appbar)
                        scrolledDown = true
                        scrolledUp = false
                    }
                } else {
                    if (!scrolledUp) {
                        animateToolbar(this@ReceiptsActivity, 4f, 0f, appbar)
                        scrolledDown = false
                        scrolledUp = true
                    }
                }
            }
        })
    }

    // The animator runs in dp, and each frame converts the current value to pixels with toPx
    // before setting the elevation. The duration comes from the mobile_pay_short_animation
    // resource.
    private fun animateToolbar(context: Context, elevationFrom: Float, elevationTo: Float, toolbar: AppBarLayout) {
        val elevationUpAnimator = ValueAnimator.ofFloat(elevationFrom, elevationTo)
        elevationUpAnimator.duration = context.resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
        elevationUpAnimator.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue
            (animatedValue as? Float)?.let {
                ViewCompat.setElevation(toolbar, it.toPx())
            }
        }
        elevationUpAnimator.start()
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so RESULT_OK reaches
        // the caller.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
        // Called after finishing, so the fade-out replaces the default exit animation.
        overridePendingTransition(0, R.anim.pay_receipts_fade_out)
    }

    // On Lollipop and later the logo fades to transparent and only then becomes GONE, so it stops
    // taking up space. Older versions hide it at once.
    private fun fadeOutLogo(view: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val animation = AlphaAnimation(1f, 0f)
            animation.interpolator = AccelerateInterpolator()
            animation.duration = view.context.resources.getInteger(R.integer.mobile_pay_short_animation).toLong()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.GONE
                }
            })
            view.startAnimation(animation)
        } else {
            view.visibility = View.GONE
        }
    }

    // Outline of the app bar, used for its elevation shadow
    private class ReceiptsOutlineProvider : ViewOutlineProvider() {
        /**
         * The outline has square corners and covers the view's full width and height.
         */
        override fun getOutline(view: View, outline: Outline) {
            outline.setRect(0, 0, view.width, view.height)
        }
    }
}
