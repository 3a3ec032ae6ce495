/*
 * Adds a search menu item to any SessionHost and runs one place search at a time through it.
 * Selecting the item starts PlacesSearchActivity and stores its request code in the shared
 * session. The matching result passes the chosen title and reference to the session callback.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.giant.R

private val SessionHost.activity get() = session.activity
private val SessionHost.callback get() = session.callback
private var SessionHost.requestCode: Int? get() = session.requestCode
set(value) { session.requestCode = value }

fun SessionHost.inflateSearchMenu(menu: Menu) {
    activity.menuInflater.inflate(R.menu.search_menu, menu)
}

fun SessionHost.onSearchItemSelected(item: MenuItem): Boolean {
    return when(item.itemId) {
        R.id.action_search -> {
            // Only one search screen may be pending at a time.
            if (requestCode == null) {
                requestCode = PlacesSearchActivity.start(activity)
            }
            true
        }
        else -> false
    }
}

fun SessionHost.onSearchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (this.requestCode?.equals(requestCode) == true) {
        if (resultCode == Activity.RESULT_OK) {
            callback(data!!.stringExtra("title")!!, data.stringExtra("reference")!!)
        }
        // The code is cleared for cancelled results too, so the next tap can open search again; a
        // result with another request code leaves it pending.
        this.requestCode = null
    }
}
