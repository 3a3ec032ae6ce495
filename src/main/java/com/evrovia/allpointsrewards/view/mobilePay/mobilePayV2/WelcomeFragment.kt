/*
 * Shows the mobile pay welcome screen and hands its three taps to the hosting activity through
 * WelcomeListener. The listener is taken from the activity in onAttach, so the host must implement
 * it. Pay and receipts call keepBackStack before their action, while terms calls only
 * onTermsClicked.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_welcome.*

/**
 * The first mobile pay screen: pay, receipts and the terms.
 */
class WelcomeFragment : Fragment() {
    private lateinit var listener: WelcomeListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Casting the activity throws ClassCastException if the host does not implement
        // WelcomeListener. The click handlers below rely on this field being set.
        listener = activity as WelcomeListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pay.setOnClickListener {
            listener.keepBackStack()
            listener.onPay()
        }
        receipts.setOnClickListener {
            listener.keepBackStack()
            listener.onViewReceipts()
        }
        terms.setOnClickListener { listener.onTermsClicked() }
    }

    companion object {
        fun newInstance() = WelcomeFragment()
    }
}
