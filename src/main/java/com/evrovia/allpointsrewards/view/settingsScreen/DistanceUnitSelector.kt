/*
 * Turns the picked distance entry into the metric preference: position 1 turns metric on, and any
 * other position turns it off.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View
import com.evrovia.allpointsrewards.view.setMetricSelected

internal object DistanceUnitSelector : Function2<View, Entry, Unit> {
    override fun invoke(s: View, t: Entry) {
        setMetricSelected(t.position == 1)
    }
}
