/*
 * Each launcher item style names the layout inflated for items of that style.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.annotation.LayoutRes
import com.evrovia.giant.R

internal enum class ItemStyle(@LayoutRes val layoutRes: Int) {
    SIMPLE(R.layout.dashboard_action_bar_simple_item),
    COUNTER(R.layout.dashboard_action_bar_counter_item)
}
