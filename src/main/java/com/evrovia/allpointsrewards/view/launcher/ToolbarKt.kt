/*
 * Finds the activity's toolbar, gives it a tinted back arrow and an empty title, and installs it
 * as the support action bar with up navigation. The caller's block then adjusts that bar.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.giant.R

private val MenuHost.activity get() = menu.activity

var MenuHost.toolbar: Toolbar
    get() = menu.toolbar
    private set(value) { menu.toolbar = value }

/**
 * The extension compiles to the same JVM signature, so this overload needs another JVM name.
 */
@JvmName("setupToolbarOf") fun setupToolbar(host: MenuHost, block: ActionBar.() -> Unit = {}) = host.setupToolbar(block)

fun MenuHost.setupToolbar(block: ActionBar.() -> Unit = {}) {
    toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
    toolbar.navigationIcon = activity.getTintedDrawable(R.drawable.ic_arrow_back, R.color.white)
    toolbar.title = ""
    activity.setSupportActionBar(toolbar)
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    activity.supportActionBar?.block()
}
