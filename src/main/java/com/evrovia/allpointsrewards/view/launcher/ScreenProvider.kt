package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a GeofencePlaceTransitionsTags through screenState.
 */
interface ScreenProvider {
    val screenState: GeofencePlaceTransitionsTags
}
