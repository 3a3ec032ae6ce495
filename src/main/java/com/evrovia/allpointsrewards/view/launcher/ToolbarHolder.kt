/*
 * Holds the activity and its toolbar, which stays unset until toolbar setup runs.
 */
package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

typealias ToolbarMixin = ToolbarHolder

class ToolbarHolder(val activity: AppCompatActivity) {
    lateinit var toolbar: Toolbar
}
