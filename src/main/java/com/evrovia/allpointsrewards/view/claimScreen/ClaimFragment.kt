/*
 * Shows a claimed offer with its image, title, barcodes, HTML text sections and a countdown, and
 * shows an expired dialog when the countdown ends. newInstance packs the claim into the argument
 * Bundle, onCreate reads the claim back, and onViewCreated binds the views, logs a Firebase
 * view-item event and starts the timer. The expired flag and the onFinish lambda are shared by the
 * timer's finish callback and onResume. Because of this, the dialog appears at expiry if the host
 * is resumed, and otherwise on the next resume. onDestroy cancels the timer.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.ClaimKeys
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.claimScreen.barcode.BarcodeListAdapter
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.formatLocalizedDate
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.parseUtcDate
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import java.util.concurrent.TimeUnit

class ClaimFragment : Fragment() {

    /**
     * Stays null when the arguments hold no claim. Every later use is null-safe, so the views are
     * then left empty.
     */
    private var claimData: ClaimData? = null
    private var countDownTimer: CountDownTimer? = null

    private lateinit var dealImage: ImageView
    private lateinit var dealTitle: TextView
    private lateinit var dealDescription: TextView
    private lateinit var recyclerView: RecyclerView

    private lateinit var timer: TextView
    /**
     * Only the timer's finish callback sets this to true. The onFinish lambda does nothing until
     * it is true.
     */
    private var expired = false

    private lateinit var cashierInstructions: TextView

    private lateinit var moreInfo: TextView
    private lateinit var moreInfoHeader: TextView

    private lateinit var finePrint: TextView
    private lateinit var finePrintHeader: TextView

    private lateinit var serverTime: TextView

    companion object Factory {
        /**
         * These argument keys must match the strings read in onCreate and onViewCreated. claimType
         * picks the analytics category.
         */
        fun newInstance(claimData: ClaimData, claimType: String?, claimId: String?, catalogId:String?): ClaimFragment {
            val fragment = ClaimFragment()
            val args = Bundle()
            args.putParcelable("claimData", claimData)
            args.putString("claimType", claimType)
            args.putString("claimId", claimId)
            args.putString("catalogId", catalogId)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        claimData = arguments?.getParcelable("claimData")
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, parent, savedInstanceState)
        return inflater.inflate(R.layout.fragment_claim, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dealImage = view.findViewById(R.id.dealImage)
        dealTitle = view.findViewById(R.id.dealTitle)
        dealDescription = view.findViewById(R.id.dealDescription)
        recyclerView = view.findViewById(R.id.recyclerView)
        timer = view.findViewById(R.id.timer)
        cashierInstructions = view.findViewById(R.id.cashierInstructions)
        moreInfo = view.findViewById(R.id.moreInfo)
        moreInfoHeader = view.findViewById(R.id.moreInfoHeader)
        finePrint = view.findViewById(R.id.finePrint)
        finePrintHeader = view.findViewById(R.id.finePrintHeader)
        serverTime = view.findViewById(R.id.serverTime)

        // Firebase Event
        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, arguments?.getString("claimId"))
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, claimData?.title)
        bundle.putString(ClaimKeys.itemDescriptionKey, claimData?.description)
        bundle.putString(ClaimKeys.claimTypeKey, NavigationKeys.instoreBarcodeKey)
        // catalogId is added to the event only when it is non-null.
        arguments?.getString("catalogId")?.let { bundle.putString(ClaimKeys.catalogIdKey, it) }

        val contentType = arguments?.getString("claimType")
        // Maps the claim type to an analytics category. A null or unknown type logs an empty
        // string.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, when (contentType) {
            EventValues.deal -> NavigationKeys.dealKey
            EventValues.gameDeal -> NavigationKeys.gameDealKey
            EventValues.sweepstakesDeal -> NavigationKeys.sweepstakesDealKey
            EventValues.reward -> NavigationKeys.rewardKey
            EventValues.catalogReward -> NavigationKeys.catalogRewardKey
            else -> ""
        })

        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.claimKey)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM,bundle)


        Picasso.get().load(claimData?.image?.url?.ensureHttps()?.let { it.nullIfBlank() })
            .into(dealImage)

        dealTitle.text = claimData?.title
        dealDescription.text = claimData?.description

        recyclerView.stopScroll()
        // Barcode items whose type BarcodeType.fromLabel does not recognise are dropped before
        // they reach the adapter. A null barcodeItems list reaches the adapter as null.
        recyclerView.adapter = BarcodeListAdapter(requireContext(), claimData?.barcodeItems?.filter { BarcodeType.fromLabel(it?.type) != null }?.toTypedArray())

        // Worked example: with the default of 5 minutes, this is 300000 + 1000 = 301000 ms. The
        // extra second makes the first tick, a few ms below 301000, truncate to 300 s and show
        // 05:00 rather than 04:59. The wake lock timeout below uses the same length.
        val claimTimerInMillis = TimeUnit.MINUTES.toMillis((claimData?.claimTimeMinutes ?: 5).toLong()) + TimeUnit.SECONDS.toMillis(1)

        (activity as? ClaimActivity)?.wakeLock?.acquire(claimTimerInMillis)

        // Ticks every 1000 ms, and each tick rewrites the countdown label.
        countDownTimer = object : CountDownTimer(claimTimerInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timer.text = formatTime(millisUntilFinished)
            }

            override fun onFinish() {
                // This must be set before onFinish is invoked below, or the lambda's expiry check
                // would skip the dialog.
                expired = true
                timer.text = formatTime(0)

                val claimAct = (activity as? ClaimActivity)
                claimAct?.onDestroyAction?.invoke()
                claimAct?.alertDialog?.dismiss()

                // Only show the expired dialog right away when the activity is in the foreground
                if (claimAct?.isResumed ?: false) {
                    // If the host is not resumed, nothing is shown now. onResume later calls the
                    // same lambda, which sees expired and shows the dialog.
                    this@ClaimFragment.onFinish.invoke()
                }
            }
        }.start()


        // Cashier instructions have no header view, so an empty value hides only the text.
        HtmlTextBinder.bindHtml(cashierInstructions, null, claimData?.cashierInstructions)


        HtmlTextBinder.bindHtml(moreInfo, moreInfoHeader, claimData?.details?.moreInfo)
        HtmlTextBinder.bindHtml(finePrint, finePrintHeader, claimData?.details?.finePrint)


        serverTime.text = run {
            // When serverTime is null, or the parse step yields null, the label text is set to
            // null instead of the claimed-on string.
            val formattedDate = claimData?.serverTime?.let(::parseUtcDate)?.let { requireContext().formatLocalizedDate("EEEE, MMM d h:mm a", it) }
            if (formattedDate != null)
                getString(R.string.claimed_on, formattedDate)
            else
                null
        }
    }

    /**
     * Truncates to whole seconds. For example, 65999 ms becomes 65 s and shows "01:05", and 0
     * shows "00:00".
     */
    fun formatTime(timerInMs: Long): String {
        return DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(timerInMs))
    }

    // Shows the expired dialog once, then replaces itself with a no-op
    var onFinish: () -> Unit = {
        if (expired) {
            // If the fragment has no activity, no dialog appears. The lambda is still replaced, so
            // the dialog will not show later either.
            activity?.let { activity ->
                AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.coupon_expired))
                        .setMessage(activity.getString(R.string.expired_dialog_message))
                        .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> activity.finish() }
                        .setCancelable(false).create().show()
            }
            onFinish = {}
        }
    }

    /**
     * Before expiry this call does nothing. After an expiry that happened in the background, the
     * first resume shows the dialog.
     */
    override fun onResume() {
        super.onResume()
        onFinish.invoke()
    }

    override fun onDestroy() {
        // Cancelling stops a later finish callback from touching this fragment's views and host
        // after destruction.
        countDownTimer?.cancel()
        super.onDestroy()
    }


    /**
     * Binds optional HTML into a text view, and hides the view and its label when there is nothing
     * to show.
     */
    private object HtmlTextBinder{
        fun bindHtml(textView: TextView, label: TextView?, text: String?){
            // A null or whitespace-only value hides both views. label is nullable for sections
            // without a header.
            if (text.isNullOrBlank()){
                label?.visibility = View.GONE
                textView.visibility = View.GONE
            }else{
                // Lets links inside the rendered HTML be tapped.
                textView.movementMethod = LinkMovementMethod.getInstance()
                // API 24 and above take a flags argument, where 0 is the legacy mode. Older
                // versions use the deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    textView.text = Html.fromHtml(text, 0)
                }else{
                    @Suppress("DEPRECATION")
                    textView.text = Html.fromHtml(text)
                }
            }
        }
    }
}
