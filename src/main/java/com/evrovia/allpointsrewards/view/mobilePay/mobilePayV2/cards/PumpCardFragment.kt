/*
 * Shows the pump card and sends its cancel request. The card item and key come from the arguments
 * set by create. A tap on cancel calls cancelCardTransaction off the main thread and handles the
 * answer on the main thread. The subscription is held until onDestroyView disposes it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.ZiplineServiceProvider
import com.evrovia.giant.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_mobile_pay_pager_pump.view.*

/**
 * Shows the authorized pump. Cancel sends the card's CancelCardTransaction with the Zipline key and
 * goes back once Zipline accepts it; a refusal shows Zipline's message on the card.
 */
class PumpCardFragment : Fragment() {
    private var item: CancelCardItem? = null
    private var key: String = ""
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = arguments?.getParcelable(KEY_ITEM)
        key = arguments?.getString(KEY_ZIPLINE) ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_pump, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val item = item ?: return
        view.title.text = item.title
        // The pump line shows the item's retryCount through the pump_no_value string, so a
        // retryCount of 3 fills that string with "3".
        view.pumpNumber.text = getString(R.string.pump_no_value, item.retryCount.toString())
        view.message.text = item.message
        view.cancelPump.setOnClickListener {
            // Disabling the button until an answer arrives keeps a second tap from sending another
            // cancel while one is in flight.
            view.cancelPump.isEnabled = false
            disposable = ZiplineServiceProvider().cancelCardTransaction(key, item.cancelPump)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // An Error.ID of 0 counts as accepted and closes the screen through the
                        // activity's back handling. Any other ID shows the returned message and
                        // allows another try.
                        if (it.Error.ID == 0) activity?.onBackPressed()
                        else {
                            view.message.text = it.Error.message
                            view.cancelPump.isEnabled = true
                        }
                    }, {
                        // A failed call is logged and shows the generic error text, and the button
                        // is enabled again.
                        logThrowable(it)
                        view.message.text = getString(R.string.zipline_error)
                        view.cancelPump.isEnabled = true
                    })
        }
    }

    override fun onDestroyView() {
        // Disposing here stops a late answer from writing into views that no longer exist.
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val KEY_ITEM = "cancelCardItem"
        private const val KEY_ZIPLINE = "ziplineKey"

        fun create(item: CancelCardItem, key: String) = PumpCardFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_ITEM, item)
                putString(KEY_ZIPLINE, key)
            }
        }
    }
}
