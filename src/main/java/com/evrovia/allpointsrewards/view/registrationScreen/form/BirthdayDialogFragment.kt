/*
 * Builds a date-picker alert dialog for choosing a birthday. The picker starts at the date already
 * typed in the hosting activity's input_birthday field, or at today's date when that field is
 * blank. It cannot go past the date sixteen years before today. Pressing the positive button
 * passes the picked date to the activity, but only if the activity implements BirthdayListener.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.form

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evrovia.giant.R
import java.util.GregorianCalendar

/**
 * Alert dialog fragment which allows the user to select a birthday.
 */
class BirthdayDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity?.layoutInflater?.inflate(R.layout.date_picker, null) as DatePicker

        val input = activity?.findViewById<EditText>(R.id.input_birthday)
        val strInput = input?.text.toString()

        val calendar = GregorianCalendar.getInstance()
        // Typed text is parsed with the locale's medium date format, so the field must hold text
        // in that format. The month is zero-based, so March 5 yields month 2, which is what
        // DatePicker expects.
        val (year, month, day) = if (strInput.isNotBlank()) {
            val inputCalendar = GregorianCalendar()
            inputCalendar.time = DateFormat.getMediumDateFormat(activity).parse(strInput)
            Triple(inputCalendar.get(GregorianCalendar.YEAR), inputCalendar.get(GregorianCalendar.MONTH), inputCalendar.get(GregorianCalendar.DAY_OF_MONTH))
        } else if (calendar != null) {
            Triple(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH))
        } else {
            Triple(1900, 0, 1)
        }
        view.updateDate(year, month, day)
        // Latest selectable birthday is 16 years before today
        calendar.set(GregorianCalendar.YEAR, calendar.get(GregorianCalendar.YEAR) - 16)
        // The starting date was taken from calendar before its year was reduced by 16, so the
        // picker still starts at today while the limit is sixteen years back.
        view.maxDate = calendar.timeInMillis

        val birthdayDialog = AlertDialog.Builder(activity!!).apply {
            setTitle(getString(R.string.select_birthday))
            // DatePicker and GregorianCalendar both use zero-based months, so the picker's values
            // are passed straight to the calendar. A host without BirthdayListener gets no
            // callback.
            setPositiveButton(getString(R.string.set)) { _, _ ->
                (activity as? BirthdayListener)?.onBirthdaySelected(GregorianCalendar(view.year, view.month, view.dayOfMonth))
            }
            // A null listener means Cancel only dismisses the dialog.
            setNegativeButton(getString(R.string.cancel), null)
            setView(view)
        }
        return birthdayDialog.create()
    }
}
