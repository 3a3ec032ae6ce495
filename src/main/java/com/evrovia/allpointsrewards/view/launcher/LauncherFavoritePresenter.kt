/*
 * Drives a favorite toggle in an activity's options menu from a stream of favorite configs.
 * setFavoriteConfig feeds configSubject, which three chains in init consume. The first invalidates
 * the options menu when the favorite state changes. The second pairs each menu pushed into
 * menuSubject with the latest config to inflate and style the heart item. The third turns each
 * push on favoriteClickSubject into the toggle request and feeds the result back through
 * setFavoriteConfig, so the first two chains update the icon; all three subscriptions live in
 * disposables.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.core.session.LoginId
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.option.toOption
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

class LauncherFavoritePresenter(
    private val registrationObservableMixin: ActivityHost
) {

    /**
     * Emits only to current subscribers; all are attached in init, so every config set after
     * construction reaches the three chains.
     */
    private val configSubject = PublishSubject.create<
            Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit>
            >()
    fun setFavoriteConfig(
        config: Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit>
    ) {
        // Both branches emit a config with the same content; a Left is rebuilt as a fresh Left
        // holding the same three values.
        when (config) {
            is Either.Left -> {
                val (isFavorite, isFavoriteObservable, isNotFavoriteObservable) = config.value
                configSubject.onNext(Either.left(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable)))
            }
            is Either.Right -> configSubject.onNext(config)
        }
    }

    val menuSubject = PublishSubject.create<Menu>()
    val favoriteClickSubject = PublishSubject.create<Unit>()
    val disposables = CompositeDisposable()

    /**
     * Maps each config to a state code (1 favorite, 2 not favorite, 3 no favorite setup) so
     * distinctUntilChanged passes only real state changes; e.g. configs true, true, false
     * invalidate the menu twice, not three times.
     */
    init {
        disposables.add(
            configSubject
                .map { config ->
                    when (config) {
                        is Either.Left -> if (config.value.first) 1 else 2
                        is Either.Right -> 3
                    }
                }
                .distinctUntilChanged()
                .subscribe(
                    { getActivity(registrationObservableMixin).invalidateOptionsMenu() },
                    {}
                )
        )

        // withLatestFrom drops any menu pushed before the first config, so no favorite item is
        // inflated until a config exists.
        val menuObservable = menuSubject.withLatestFrom(configSubject, BiFunction { menu: Menu, config: Either<Triple<Boolean, (LoginId) -> Observable<String>, (LoginId) -> Observable<String>>, Unit> ->
            Pair(menu, config)
        })

        disposables.add(
            menuObservable
                .flatMap { pair ->
                    val (menu, config) = pair
                    // A Right config emits nothing, leaving the menu without a favorite item.
                    when (config) {
                        is Either.Left -> Observable.just(Pair(menu, config.value.first))
                        is Either.Right -> Observable.empty<Pair<Menu, Boolean>>()
                    }
                }
                .subscribe(
                    { (menu, isFavorite) ->
                        val activity = getActivity(registrationObservableMixin)
                        // Inflates into the menu each time one is pushed, then sets icon and title
                        // from the flag.
                        activity.menuInflater.inflate(
                            R.menu.favorite_menu,
                            menu
                        )
                        val menuItem =
                            menu.findItem(
                                R.id.action_favorite
                            )
                        // A favorite shows the selected heart and offers unfavorite; otherwise it
                        // shows the unselected heart and offers favorite.
                        if (isFavorite) {
                            menuItem.setIcon(R.drawable.ic_heart_selected)
                            menuItem.title = activity.getString(R.string.unfavorite)
                        } else {
                            menuItem.setIcon(R.drawable.ic_heart_unselected)
                            menuItem.title = activity.getString(R.string.favorite)
                        }
                    },
                    {}
                )
        )

        // On a favorite click, runs the toggle request for the latest config; an emitted error keeps the old state
        val favoriteDisposable = Observable.switchOnNext(
            configSubject
                .sample(favoriteClickSubject)
                .flatMap { config ->
                    when (config) {
                        is Either.Left -> {
                            // sample emits the latest config only if one arrived since the
                            // previous click, so a second click before the previous toggle has
                            // pushed its result yields nothing; switchOnNext drops an unfinished
                            // request once a newer one starts.
                            val (isFavorite, isFavoriteObservable, isNotFavoriteObservable) = config.value
                            // If the inner stream completes with no emission, defaultIfEmpty
                            // yields the flipped flag, e.g. true becomes false; a thrown error
                            // keeps the flag and carries the generic error message.
                            Observable.just(
                                getLoginIdResult(registrationObservableMixin)
                                    .switchMap { loginIdOption ->
                                        val loginId = loginIdOption.getOrNull()
                                        // With a login id, calls the unmark request when currently
                                        // favorite, else the mark request; each emitted string
                                        // keeps the old flag and becomes the error message.
                                        if (loginId != null) {
                                            (if (isFavorite) isNotFavoriteObservable(loginId) else isFavoriteObservable(loginId))
                                                .map { error -> Pair(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable), error.toOption()) }
                                        } else {
                                            // Without a login id, the flag stays as it was and no
                                            // dialog appears.
                                            Observable.just(Pair(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable), Option.none<String>()))
                                        }
                                    }
                                    .defaultIfEmpty(Pair(Triple(!isFavorite, isFavoriteObservable, isNotFavoriteObservable), Option.none<String>()))
                                    .onErrorReturn { Pair(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable), getActivity(registrationObservableMixin).getString(R.string.something_went_wrong_message).toOption()) }
                            )
                        }
                        is Either.Right -> Observable.empty()
                    }
                }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (triple, errorOption) ->
                    val (isFavorite, isFavoriteObservable, isNotFavoriteObservable) = triple
                    // Feeding the result back through setFavoriteConfig re-arms sample for the
                    // next click and, if the flag changed, invalidates the menu so the icon
                    // updates.
                    setFavoriteConfig(createFavoriteConfig(isFavorite, isFavoriteObservable, isNotFavoriteObservable))
                    val errorMessage = errorOption.getOrNull()
                    if (errorMessage != null) {
                        // observeOn above keeps this dialog on the main thread.
                        AlertDialog.Builder(getActivity(registrationObservableMixin))
                            .setTitle(getActivity(registrationObservableMixin).getString(R.string.favorite_error))
                            .setMessage(errorMessage)
                            .setPositiveButton(getActivity(registrationObservableMixin).getString(R.string.ok), null)
                            .show()
                    }
                },
                {}
            )
        // Clearing disposables ends this chain together with the other two.
        disposables.add(favoriteDisposable)
    }
}
