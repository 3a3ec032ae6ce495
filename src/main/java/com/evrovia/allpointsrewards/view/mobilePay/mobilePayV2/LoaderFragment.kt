/*
 * Shows a loader layout and, once the view exists, schedules an optional text animation after a
 * delay taken from the fragment arguments. onCreate reads the text and the delay. onViewCreated
 * starts a one-shot RxJava timer, and TextFadeConsumer handles its emission on the main thread.
 * onStop disposes that timer, so a pending emission is not delivered once the fragment stops.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class LoaderFragment : Fragment() {
    private var loaderText: String? = null
    /**
     * Read from the loaderTextDelayInMs argument; stays 0 when the fragment was given no
     * arguments.
     */
    private var delayMs: Long = 0
    private var disposable: Disposable? = null

    companion object {

        // Creates a loader fragment with the given arguments
        fun newInstance(args: Bundle?): LoaderFragment {
            val fragment = LoaderFragment()
            fragment.arguments = args
            // Return the fragment
            return fragment
        }
    }

    /**
     * Does nothing for null text. Otherwise it emits once after the given delay, for example 500
     * ms, and hands the emission to TextFadeConsumer, with any error dropped by
     * ErrorIgnoringConsumer.
     */
    fun showLoaderText(text: String?, startAnimationAfterDelayMS: Long) {
        if (text != null) {
            disposable = Observable.just(Unit).delay(startAnimationAfterDelayMS,
                                                     TimeUnit.MILLISECONDS).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(TextFadeConsumer(text,
                                                                               this,
                                                                               startAnimationAfterDelayMS),
                                                              ErrorIgnoringConsumer)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loaderText = arguments?.getString("loaderText")
        delayMs = arguments?.getLong("loaderTextDelayInMs") ?: 0L
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mobile_pay_loader,
                                container,
                                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started here rather than in onCreate because TextFadeConsumer looks up a view inside the
        // inflated layout.
        showLoaderText(loaderText,
                       delayMs)
    }


    override fun onStop() {
        super.onStop()
        disposable?.dispose()
    }
}
