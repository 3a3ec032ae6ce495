/*
 * Renders one BarcodeCard taken from its arguments, with the title, message and readable value as
 * text and the value as an image drawn into the barcode view. A QR card goes to GenerateQRBitmap
 * and any other type to BarcodeBitmapTask. Both get the same color and failure callback.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeBitmapTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pager_barcode.view.*

/**
 * Shows one barcode card: a QR code, or a one-row barcode for the other types.
 */
class BarcodeFragment : Fragment() {
    private var card: BarcodeCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        card = arguments?.getParcelable(KEY_CARD)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_pager_barcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a card in the arguments, the inflated layout stays as it is.
        val card = card ?: return
        view.title.text = card.title
        view.message.text = card.message
        view.barcodeValue.text = card.humanReadableValue.orEmpty()
        val color = ContextCompat.getColor(view.context, R.color.black_87)
        // On failure the readable value line is replaced with the error text, so a card that
        // cannot be drawn still says so.
        val onFailure = { view.barcodeValue.text = getString(R.string.error_displaying_barcode) }
        if (card.type == BarcodeType.QR) {
            GenerateQRBitmap(view.barcode, color, card.value, errorHandler = onFailure).execute()
        } else {
            BarcodeBitmapTask(view.barcode, color, card.type, card.value, onFailure = onFailure).execute()
        }
    }

    companion object {
        private const val KEY_CARD = "barcodeCard"

        /**
         * Passing the card in arguments rather than in a field lets the fragment get it back when
         * the system recreates it.
         */
        fun create(card: BarcodeCard) = BarcodeFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_CARD, card) }
        }
    }
}
