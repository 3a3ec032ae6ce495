package com.evrovia.allpointsrewards.view.registrationScreen.form

import java.util.GregorianCalendar

/**
 * Callback for when a birthday has been selected by the user.
 */
interface BirthdayListener {
    /**
     * The calendar's month is zero-based, and its time fields are zero when it comes from
     * BirthdayDialogFragment.
     */
    fun onBirthdaySelected(birthday: GregorianCalendar)
}
