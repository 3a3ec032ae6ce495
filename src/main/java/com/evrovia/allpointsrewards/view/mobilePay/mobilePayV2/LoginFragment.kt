/*
 * Collects a four-digit PIN from an on-screen pad and submits it, with the email argument, to the
 * host activity through LoginListener. The digit and delete buttons edit the pin property, whose
 * setter redraws the four indicator views. When a fourth digit arrives, onPinDigit calls the
 * listener. If an error argument is present, the indicator row shakes and the device vibrates once
 * the view is created.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.CustomFontButton
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.giant.R

class LoginFragment : Fragment() {
    lateinit var callback: LoginListener
    lateinit var email: String
    private var error: String? = null

    /**
     * The setter updates the indicators before storing the value and calls requireView, so
     * assigning pin before the view exists throws IllegalStateException.
     */
    var pin: String = ""
        set(value) {
            updateIndicators(value.length)
            field = value
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any failure of the cast, including when no activity is attached, is rethrown as a
        // ClassCastException that names the activity.
        try {
            callback = activity as LoginListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement LoginListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing email becomes an empty string. A missing error stays null, which skips the
        // shake and the vibration below.
        email = arguments?.getString("email") ?: ""
        error = arguments?.getString("error")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mobile_pay_login,
                                container,
                                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All ten digit pads share onPinDigit, which appends each button's text as the digit.
        listOf<CustomFontButton>(requireView().findViewById<CustomFontButton>(ViewIds.PinPad0), requireView().findViewById<CustomFontButton>(ViewIds.PinPad1), requireView().findViewById<CustomFontButton>(ViewIds.PinPad2),
                                 requireView().findViewById<CustomFontButton>(ViewIds.PinPad3), requireView().findViewById<CustomFontButton>(ViewIds.PinPad4), requireView().findViewById<CustomFontButton>(ViewIds.PinPad5),
                requireView().findViewById<CustomFontButton>(ViewIds.PinPad6),
                                             requireView().findViewById<CustomFontButton>(ViewIds.PinPad7), requireView().findViewById<CustomFontButton>(ViewIds.PinPad8), requireView().findViewById<CustomFontButton>(ViewIds.PinPad9))
                .forEach { button -> button.setOnClickListener { onPinDigit(
                        it) } }

        requireView().findViewById<FrameLayout>(ViewIds.PinPadDelete).setOnClickListener {
            // A press on an empty PIN is ignored; otherwise one character is removed and the
            // indicators shrink with it.
            if (pin.isNotEmpty()) pin = pin.dropLast(1)
        }

        error?.let {
            // Shake the PIN indicators and vibrate to signal the error
            SpringAnimation(requireView().findViewById<LinearLayout>(ViewIds.indicators),
                            DynamicAnimation.TRANSLATION_X,
                            0f).apply {
                // The spring rests at 0 and starts at 0 with velocity 5000, so the row swings
                // sideways and returns to its place. The high-bounce damping ratio lets it
                // oscillate before settling.
                setSpring(SpringForce(0f).apply {
                    setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY)
                    setStiffness(1200f)
                })
                setStartVelocity(5000f)
                setStartValue(0f)
            }.start()
            // API 26 and later use a 100 ms one-shot effect at amplitude 255, the top of the
            // allowed range. Older versions fall back to the deprecated call that takes only a
            // duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                        .vibrate(
                        VibrationEffect.createOneShot(100L,
                                                      255))
            } else {
                @Suppress("DEPRECATION")
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100L)
            }
        }
    }

    private fun onPinDigit(view: View) {
        val digit =
                (view as Button).text
        // Only lengths 0 to 3 accept a digit, so pin never exceeds four characters. For example,
        // after 1, 2 and 3, pressing 4 makes 1234, which is submitted with rememberMe false.
        when (pin.length) {
            in 0..3 -> pin += digit
        }
        if (pin.length == 4) callback.onLoginSubmit(email,
                                                    pin,
                                                    false)
    }

    private fun updateIndicators(pinLength: Int) {
        // Selects the first pinLength indicators and deselects the rest; a length of 2 selects
        // indicator1 and indicator2.
        listOf<ImageView>(requireView().findViewById<ImageView>(ViewIds.indicator1), requireView().findViewById<ImageView>(ViewIds.indicator2), requireView().findViewById<ImageView>(ViewIds.indicator3),
                          requireView().findViewById<ImageView>(ViewIds.indicator4)).forEachIndexed { i, indicator ->
            indicator.isSelected = i < pinLength
        }
    }

    companion object {
        /**
         * Initialize this fragment
         */
        fun newInstance(args: Bundle?): LoginFragment {
            return LoginFragment().apply {
                arguments = args
            }
        }
    }
}
