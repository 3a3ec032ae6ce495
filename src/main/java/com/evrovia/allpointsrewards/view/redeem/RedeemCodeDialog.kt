/*
 * Shows a dialog where the user types a code and redeems it through MixpanelService. A text
 * watcher enables the redeem button, and button clicks and the keyboard Done action feed one Rx
 * stream. That stream swaps the button for a loader, gets the consumer GUID from the hosting
 * activity, posts the code, and on success dismisses itself and shows a confirmation alert. Errors
 * restore the button and are shown on the field or passed to the activity's handlers, and the
 * stream then resubscribes so later attempts still work. The subscription lives until
 * onDestroyView disposes it.
 */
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

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.jakewharton.rxbinding2.view.RxView

import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.error.handleLocationError
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivityMixin
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.giant.R

import com.google.android.material.textfield.TextInputLayout

import retrofit2.HttpException

class RedeemCodeDialog : DialogFragment() {
    /**
     * Created on first access, which happens inside the redeem stream, from the application's
     * mixpanelNetwork Retrofit instance.
     */
    private val mixpanelService: MixpanelService by lazy { AllPointRewardsApplication.instance.mixpanelNetwork.retrofit.create(MixpanelService::class.java) }
    /**
     * Holds the redeem stream subscription so onDestroyView can dispose it.
     */
    private var disposable: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_redeem_code, null)
        val text = view.findViewById<EditText>(R.id.input_code)
        val button = view.findViewById<Button>(R.id.redeem)
        val loader = view.findViewById<ProgressBar>(R.id.loader)
        val layoutCode = view.findViewById<TextInputLayout>(R.id.input_layout_code)
        val cancel = view.findViewById<Button>(R.id.cancel)
        // Carries Done-key presses into the same stream as button clicks.
        val subject = PublishSubject.create<Unit>()
        // Blocks extra triggers while a request runs; set in doOnNext, cleared in doOnError, and
        // captured by the lambdas below.
        var inProgress = false

        cancel.setOnClickListener {
            dialog!!.dismiss()
        }

        text.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done only submits when the button is enabled, meaning the trimmed text is
                // non-empty; returning true marks Done as handled either way.
                if (button.isEnabled) {
                    subject.onNext(Unit)
                }
                return@OnEditorActionListener true
            }
            false
        })

        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Valid means non-empty after trimming: "  " gives false, " A1 " gives true, and
                // null text is invalid.
                val valid = s?.trim()?.takeUnless { it.isEmpty() } != null
                val color = when {
                    valid -> R.color.toolbar
                    else -> R.color.black_37
                }
                button.isEnabled = valid
                button.animateTextColor(color, android.R.integer.config_shortAnimTime)
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        val buttonClicks = RxView.clicks(button).map { Unit }
        // Both triggers share one pipeline, so the inProgress filter covers clicks and Done alike.
        disposable = Observable.merge(buttonClicks, subject)
                .filter(Predicate { !inProgress })
                .doOnNext(Consumer {
                    inProgress = true
                    layoutCode.error = null
                    // Shows the loader and hides the button for the duration of the request.
                    crossfadeViews(loader, button)
                }).flatMapSingle(Function {
                    (requireActivity() as HasConnectivityMixin).consumerGuid().toSingle()
                }).flatMap(Function { mixpanelId ->
                    val retailer = getString(R.string.app_retailer_value)
                    // Read when the request is built, so it is the current trimmed text, not a
                    // value captured earlier.
                    val code = text.text.toString().trim()

                    mixpanelService.redeemCode(retailer, mixpanelId, code)
                            .compose(applyConnectivityRetry(this)).toObservable()
                }).doOnError(Consumer {
                    // After this block, retry() resubscribes to the merged triggers, so an error
                    // resets state and the next click or Done starts a fresh attempt instead of
                    // ending the stream.
                    inProgress = false
                    crossfadeViews(button, loader)
                    // A 404 is treated as an unknown code and shown inline on the input layout.
                    if (it is HttpException && it.code() == 404) {
                        layoutCode.error = getString(R.string.code_not_valid)
                    } else {
                        // The error goes to the general handler first, then to the location handler
                        val option = Option.of(it)
                        val handleLocationError = requireActivity().buildErrorHandler()
                        // If the first handler returns none, the second handler is never called
                        // and the error stops here.
                        val handleLocationErrorValue = option.getOrNull()?.let(handleLocationError) ?: Option.none()
                        val errorHandler = requireActivity().handleLocationError(
                                null, {}
                        )

                        handleLocationErrorValue.getOrNull()?.let(errorHandler) ?: Option.none<Throwable>()

                    }
                })
                .retry()
                .subscribe(Consumer {
                    // Success closes the redeem dialog and opens a separate confirmation alert
                    // with an OK button.
                    dialog!!.dismiss()

                    AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.code_redeemed_with_exclamation)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show()
                })
        return AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.redeem_code))
                .setView(view)
                .create()
    }

    /**
     * Fades showView in from alpha 0 and hideView out over the system short animation time, then
     * sets hideView INVISIBLE so it keeps its layout space.
     */
    private fun crossfadeViews(showView: View, hideView: View) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        showView.alpha = 0f
        showView.visibility = View.VISIBLE

        // Clearing the listener stops a pending end listener from an earlier fade-out of this same
        // view from hiding it again after it is shown.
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
        // Stops the redeem stream so no further requests or dialog calls run after the view is
        // gone.
        disposable?.dispose()
    }
}
