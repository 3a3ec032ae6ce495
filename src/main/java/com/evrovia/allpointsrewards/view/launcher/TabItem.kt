/*
 * One pager tab: its title, fragment factory and on-view hook.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.fragment.app.Fragment

class TabItem(
        val title: String, val factory: () -> Fragment, val onViewed: () -> Unit)
