/*
 * Shows one payment token card from a PayMessage. newInstance puts the message into the fragment's
 * arguments, onCreate reads it back, and onViewCreated fills in the title and message. It then
 * adds one styled text box to the token container for each character of the token string. If the
 * arguments hold no message, or the fragment has no context, the inflated layout is left as it is.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.core.font.FontStyler
import com.evrovia.allpointsrewards.view.toPx
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pager_token.view.*

class TokenCardFragment : Fragment() {
    // Null when the fragment was built without newInstance; every later step is then skipped.
    private var token: PayMessage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading from arguments rather than a constructor value means the message also comes back
        // when the framework recreates the fragment, because it restores the arguments Bundle.
        token = arguments?.getParcelable(KEY_TOKEN)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_token, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        token?.let { token ->
            context?.let { context ->
                requireView().title.setText(token.title)
                requireView().message.text = token.message
                // Characters are appended in order, one view each, whatever they are: a token
                // "4821" gives four 32dp boxes. Every onCreateView inflates a fresh container, so
                // boxes from an earlier view are never added twice.
                for (c in token.token) {
                    requireView().token.addView(createTokenDigit(context, c))
                }
            }
        }
    }

    // Builds the box for a single character: white, bold Montserrat text on the
    // token_number_container background, centred horizontally.
    private fun createTokenDigit(context: Context, c: Char): AppCompatTextView {
        return AppCompatTextView(context).apply {
            text = "$c"
            setTextColor(ContextCompat.getColor(context, R.color.white))
            // Sized in dip, so the text size does not follow the user's font scale setting.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            gravity = Gravity.CENTER_HORIZONTAL
            val fontFamilySourceMontserrat = context.getString(R.string.font_name_source_montserrat)
            typeface = FontStyler.resolveTypeface(context, fontFamilySourceMontserrat, context.resources.getInteger(R.integer.font_style_bold))
            background = ContextCompat.getDrawable(context, R.drawable.token_number_container)
            // The width is fixed at 32dp converted to pixels and the height wraps the text. These
            // are LinearLayout params, so they take effect inside a LinearLayout parent.
            val layoutParams = LinearLayout.LayoutParams(32.toPx(), LinearLayout.LayoutParams.WRAP_CONTENT)
            // Each side gets 2dp, so neighbouring boxes sit 4dp apart.
            layoutParams.setMargins(2.toPx(), 2.toPx(), 2.toPx(), 2.toPx())

            setLayoutParams(layoutParams)
        }
    }

    companion object {

        /**
         * newInstance writes under this key and onCreate reads it, so both must use the same
         * value.
         */
        private const val KEY_TOKEN = "tokenCard"

        /**
         * Use this instead of the constructor, so the message lands in the arguments that onCreate
         * reads.
         */
        fun newInstance(token: PayMessage): TokenCardFragment {
            return TokenCardFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_TOKEN, token)
                }
            }
        }
    }
}
