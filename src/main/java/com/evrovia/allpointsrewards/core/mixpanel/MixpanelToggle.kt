/*
 * A process-wide mutable flag, on by default, held in a singleton object.
 */
package com.evrovia.allpointsrewards.core.mixpanel

object MixpanelToggle {
    var enabled = true
}
