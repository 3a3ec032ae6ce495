/*
 * Wires the activity's ViewPager and TabLayout to a list of TabItems, creating tab fragments on
 * demand and calling each tab's onViewed when it is selected. setupTabs must run before
 * applyAdapter, since it fills the lateinit tab list, pager and listener. savePosition records the
 * current page so the next applyAdapter can return to it.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evrovia.giant.R

typealias TabActivityMixin = TabsController

public class TabsController(private val activity: AppCompatActivity) {
    private lateinit var tabFragments: List<TabItem>
    public lateinit var pager: ViewPager
    private lateinit var viewPagerOnPageChangeListener: ViewPager.OnPageChangeListener
    public var pendingPosition: Int? = null

    public fun setupTabs(myTabFragments: List<TabItem>) {
        tabFragments = myTabFragments
        pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        val tabs: TabLayout = activity.findViewById<TabLayout>(R.id.tabs)!!

        tabs.setupWithViewPager(pager)
        // Keeps up to two pages on each side of the current one alive instead of destroying them.
        pager.offscreenPageLimit = 2
        viewPagerOnPageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                    position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                tabFragments[position].onViewed()
            }
            override fun onPageScrollStateChanged(state: Int) {}
        }
        pager.addOnPageChangeListener(viewPagerOnPageChangeListener)
    }

    public fun applyAdapter() {
        pager.adapter = object : FragmentPagerAdapter(
                activity.supportFragmentManager) {
            override fun getItem(position: Int): Fragment =
                    tabFragments.getOrNull(position)?.let { tabItem ->
                        tabItem.factory()
                    }!!
            override fun getPageTitle(position: Int): CharSequence? =
                    tabFragments.getOrNull(position)?.let { tabItem ->
                        tabItem.title
                    }
            override fun getCount(): Int = tabFragments.size
        }
        // The listener only reports page changes, so the page shown when the adapter is attached
        // gets its onViewed call here.
        viewPagerOnPageChangeListener.onPageSelected(pager.currentItem)
        // pendingPosition is never cleared, so every later applyAdapter moves to the same saved
        // page.
        pendingPosition?.run { pager.setCurrentItem(this) }
    }

    public fun savePosition() {
        pendingPosition = pager.currentItem
    }
}
