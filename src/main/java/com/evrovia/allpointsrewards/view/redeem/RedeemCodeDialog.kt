package com.evrovia.allpointsrewards.view.redeem

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import b.b.d.f_2
import b.b.d.g
import b.b.d.j
import b.b.j.b_2
import b.b.q

import com.evrovia.allpointsrewards.error.ErrorHandlers
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.toOption
import com.evrovia.allpointsrewards.view.observableUtil.HasConnectivityMixin
import com.evrovia.allpointsrewards.view.observableUtil.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.observableUtil.userGuid
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.giant.R

import com.google.android.material.textfield.TextInputLayout

import f.i

class RedeemCodeDialog : DialogFragment() {
    private val mixpanelService: MixpanelService by lazy { AllPointRewardsApplication.instance.mixpanelNetwork.a().a(MixpanelService::class.java) }
    /**
     * Holds the chain built in onCreateDialog until onDestroyView.
     */
    private var disposable: b.b.b.b_2? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_redeem_code, null)
        val text = view.findViewById<EditText>(R.id.input_code)
        val button = view.findViewById<Button>(R.id.redeem)
        val loader = view.findViewById<ProgressBar>(R.id.loader)
        val layoutCode = view.findViewById<TextInputLayout>(R.id.input_layout_code)
        val cancel = view.findViewById<Button>(R.id.cancel)
        val subject = b_2.m<Unit>()
        // Set when a redeem starts and cleared only on failure. On success the dialog closes
        // instead, so any later clicks or Done presses are never acted on.
        var inProgress = false

        cancel.setOnClickListener {
            dialog!!.dismiss()
        }

        text.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done sends only when the button is enabled, which means the text is not blank.
                // Returning true consumes Done even when nothing is sent.
                if (button.isEnabled) {
                    subject.b(Unit)
                }
                return@OnEditorActionListener true
            }
            false
        })

        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank or whitespace-only input counts as invalid. For example, "  " disables the
                // button and " A1 " enables it.
                val valid = s?.trim()?.takeUnless { it.isEmpty() } != null
                val color = when {
                    valid -> R.color.toolbar
                    else -> R.color.black_37
                }
                button.isEnabled = valid
                animateTextColor(button, color, android.R.integer.config_shortAnimTime)
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        val buttonClicks = com.b.a.b.a_2.a(button).e(com.b.a.a.c_2.a)
        disposable = q.b(buttonClicks, subject)
                .c(j { !inProgress })
                .c(f_2 {
                    inProgress = true
                    layoutCode.error = null
                    crossfadeViews(loader, button)
                }).b(g {
                    // The hosting activity must implement HasConnectivityMixin, or this cast
                    // throws.
                    userGuid(requireActivity() as HasConnectivityMixin).b()
                }).b(g { mixpanelId ->
                    val retailer = getString(R.string.app_retailer_value)
                    // Trimmed to match the validity check, so surrounding spaces never reach the
                    // request.
                    val code = text.text.toString().trim()

                    mixpanelService.redeemCode(retailer, mixpanelId, code)
                            .a(applyConnectivityRetry(this)).e()
                }).b(f_2 {
                    inProgress = false
                    crossfadeViews(button, loader)
                    // A 404 means the code was not recognised and is shown under the input. Every
                    // other error goes to the shared handlers.
                    if (it is i && it.a() == 404) {
                        layoutCode.error = getString(R.string.code_not_valid)
                    } else {
                        // The error goes to the general handler first, then to the location handler
                        val option = Option.of(it)
                        val handleLocationError = ErrorHandlers.buildErrorHandler<Any>()
                        val handleLocationErrorValue = toOption(option)?.let(handleLocationError) ?: Option.none()
                        val errorHandler = ErrorHandlers.handleLocationError(
                                requireActivity()
                        )

                        toOption(handleLocationErrorValue)?.let(errorHandler) ?: Option.none()

                    }
                })
                .h()
                .e(f_2 {
                    // This dialog is dismissed before the confirmation dialog is built.
                    dialog!!.dismiss()

                    AlertDialog.Builder(requireActivity())
                            .a(R.string.code_redeemed_with_exclamation)
                            .a(getString(R.string.ok), null)
                            .c()
                })
        return AlertDialog.Builder(requireActivity())
                .a(getString(R.string.redeem_code))
                .b(view)
                .b()
    }

    /**
     * The hidden view becomes INVISIBLE rather than GONE, so it keeps its space and the layout
     * does not jump.
     */
    private fun crossfadeViews(showView: View, hideView: View) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        showView.alpha = 0f
        showView.visibility = View.VISIBLE

        // Clearing the listener drops any end-listener left from an earlier hide. Otherwise that
        // listener would make this view invisible again when the fade-in ends.
        showView.animate()
                .alpha(1f)
                .setDuration(shortAnimTime)
                .setListener(null)
        hideView.animate()
                .alpha(0f)
                .setDuration(shortAnimTime)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        hideView.visibility = View.INVISIBLE
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.a()
    }
}
