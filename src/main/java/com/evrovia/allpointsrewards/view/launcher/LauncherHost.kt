/*
 * Hosts expose a LauncherPreferencesState, which callers read back through launcherState.
 */
package com.evrovia.allpointsrewards.view.launcher

interface LauncherHost {
    val featureBarMixin: LauncherPreferencesState
    val launcherState: LauncherPreferencesState get() = featureBarMixin
}
