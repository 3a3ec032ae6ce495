package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a GeofencePlaceTransitionsTags through screenState.
 */
interface ScreenProvider {
    val favoriteToolbarMixin: LauncherFavoritePresenter
    fun getScreenState(): LauncherFavoritePresenter = favoriteToolbarMixin
}
