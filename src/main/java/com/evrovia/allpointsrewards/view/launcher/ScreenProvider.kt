package com.evrovia.allpointsrewards.view.launcher

/**
 * Implementers expose a LauncherFavoritePresenter through favoriteToolbarMixin.
 */
interface ScreenProvider {
    val favoriteToolbarMixin: LauncherFavoritePresenter
    fun getScreenState(): LauncherFavoritePresenter = favoriteToolbarMixin
}
