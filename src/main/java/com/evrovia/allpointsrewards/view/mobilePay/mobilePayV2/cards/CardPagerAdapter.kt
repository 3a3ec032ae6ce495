/*
 * Turns a list of PayItem values into pager fragments once, up front, and serves them by position.
 * updateCards appends fragments for further items and then tells the pager its data changed.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class CardPagerAdapter(fm: FragmentManager, cards: List<PayItem>, private val key: String) : FragmentStatePagerAdapter(fm) {

    private var fragments = cards.map { it.toFragment() }

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    /**
     * The when has no else branch, so each new PayItem subtype needs a branch here before this
     * compiles.
     */
    private fun PayItem.toFragment(): Fragment = when (this) {
        is StoreCard -> PayStoreFragment.newInstance(this)
        is CancelCardItem -> PumpCardFragment.create(this, key)
        is DealCard -> DealCardFragment.newInstance(this)
        is BarcodeCard -> BarcodeFragment.create(this)
        is PayMessage -> TokenCardFragment.newInstance(this)
    }

    fun updateCards(cards: List<PayItem>) {
        // Existing fragments keep their positions and new ones go after them, so the page count
        // only grows. For example, 3 cards plus 2 more gives 5 pages.
        fragments = arrayOf(fragments, cards.map { it.toFragment() }).filterNotNull().flatten()

        notifyDataSetChanged()
    }
}
