/*
 * Lets callers observe page selection and set the current page, both as nullable page numbers.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

interface CardPageController {
    fun setOnPageSelectedListener(block : (Int?) -> Unit)
    fun setCurrentPage(page : Int?)
}
