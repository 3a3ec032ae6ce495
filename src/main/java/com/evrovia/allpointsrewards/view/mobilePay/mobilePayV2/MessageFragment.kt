/*
 * Shows a text message and, when a button label is supplied, an action button that calls back into
 * the host activity. onAttach binds the activity as MessageListener. onCreate reads the message
 * and buttonText arguments, and onViewCreated fills the views from them.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.allpointsrewards.CustomFontTextView
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.giant.R

class MessageFragment : Fragment() {
    private lateinit var messageCallback: MessageListener
    lateinit var message: String
    private var buttonText: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast, including when no activity is attached, is rethrown as a
        // ClassCastException that names the activity.
        try {
            messageCallback = activity as MessageListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement MessageListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing message shows as empty text. A missing buttonText leaves the action button as
        // the layout defines it.
        message = arguments?.getString("message") ?: ""
        buttonText = arguments?.getString("buttonText")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mobile_pay_message,
                                container,
                                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CustomFontTextView>(ViewIds.tv_message).text = message
        // Copied into a local so that the null check smart-casts it to String.
        val actionButtonText = buttonText
        if (actionButtonText != null) {
            requireView().findViewById<CustomFontButton>(ViewIds.btn_action).visibility =
                    View.VISIBLE
            requireView().findViewById<CustomFontButton>(ViewIds.btn_action).text =
                    actionButtonText
            // action is read from the listener on every click, so the lambda the activity holds at
            // that moment is the one invoked.
            requireView().findViewById<CustomFontButton>(ViewIds.btn_action).setOnClickListener {
                messageCallback.action()
            }
        }
    }

    companion object {
        /**
         * Initialize this fragment
         */
        fun newInstance(args: Bundle?): MessageFragment {
            return MessageFragment().apply {
                arguments = args
            }
        }
    }
}
