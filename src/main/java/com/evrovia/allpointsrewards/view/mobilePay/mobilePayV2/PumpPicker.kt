package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.app.Activity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Shows pumps 1 to pumpCount under a header, selectedPump highlighted. A tap on another pump reports
 * its number and closes the sheet.
 */
fun Activity.showPumpPicker(pumpCount: Int, selectedPump: Int, onSelected: (Int) -> Unit) {
    val dialog = BottomSheetDialog(this)
    dialog.setContentView(RecyclerView(this).apply {
        layoutManager = GridLayoutManager(context, 4).apply {
            // The header row spans the full width.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (position == 0) 4 else 1
            }
        }
        adapter = PumpNumberAdapter(pumpCount, selectedPump) {
            onSelected(it)
            dialog.dismiss()
        }
    })
    dialog.show()
}
