/*
 * Extension functions on ScreenProvider route options-menu events into its screen state. The menu
 * being built and taps on the favorite item are pushed into subjects, configs are forwarded, and
 * teardown clears the shared disposables. The two top-level values build the Either that carries a
 * screen's favorite setup.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.evrovia.allpointsrewards.core.session.LoginId
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

val defaultFavoriteConfig: Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit> = EitherDefaults.unit

/**
 * The Left side holds the current favorite flag, then the request that marks as favorite, then the
 * one that unmarks; the presenter treats any string these emit as an error message.
 */
fun createFavoriteConfig(
    isFavorite: Boolean,
    isFavoriteObservable: (LoginId) -> Observable<String>,
    isNotFavoriteObservable: (LoginId) -> Observable<String>
): Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit> =
    Either.left(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable))

private fun ScreenProvider.menuSubject(): PublishSubject<Menu> = getScreenState().menuSubject

private fun ScreenProvider.favoriteClicks(): PublishSubject<Unit> = getScreenState().favoriteClickSubject

private fun ScreenProvider.menuDisposables(): CompositeDisposable = getScreenState().disposables

fun ScreenProvider.inflateFavoriteMenu(menu: Menu) {
    menuSubject().onNext(menu)
}

fun ScreenProvider.onFavoriteItemSelected(item: MenuItem): Boolean {
    // Returns true only for the favorite item, so every other item is left for the caller to
    // handle.
    return if (item.itemId == R.id.action_favorite) {
        favoriteClicks().onNext(Unit)
        true
    } else {
        false
    }
}

fun ScreenProvider.disposeFavorites() {
    // clear() disposes every subscription but leaves the container usable for later additions.
    menuDisposables().clear()
}

fun ScreenProvider.setFavoriteConfig(
    config: Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit>
) {
    getScreenState().setFavoriteConfig(config)
}
