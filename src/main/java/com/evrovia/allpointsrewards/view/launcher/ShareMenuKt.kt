/*
 * Drives an optional share menu item: a Left config carries the share action and shows the item,
 * and a Right config hides it. applyShareConfig stores a new config in the holder. It rebuilds the
 * options menu, which calls inflateShareMenu again, only when the kind of config changes.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.evrovia.giant.R

val defaultConfig: Either<() -> Unit, Unit> = EitherDefaults.unit

fun toShareConfig(shareObservable: () -> Unit): Either<() -> Unit, Unit> =
        Either.left(shareObservable)

private val ShareHost.activity get() = shareMenu.activity
private var ShareHost.shareConfig: Either<() -> Unit, Unit> get() = shareMenu.shareConfig
    set(value) { shareMenu.shareConfig = value }

fun ShareHost.applyShareConfig(config: Either<() -> Unit, Unit>) {
    // The menu only changes when the config switches between sharing and not sharing.
    fun typeCode(config1: Either<() -> Unit, Unit>) = when (config1) {
        is Either.Left -> 1
        is Either.Right -> 2
    }

    // Swapping one share action for another keeps the code at 1, so the config is replaced without
    // invalidating the menu; going from Left to Right changes 1 to 2 and rebuilds it.
    if (shareConfig != config) {
        val priorTypeCode = typeCode(shareConfig)
        shareConfig = config
        if (priorTypeCode != typeCode(shareConfig))
            activity.invalidateOptionsMenu()
    }
}

fun ShareHost.inflateShareMenu(menu: Menu) {
    when (shareConfig) {
        is Either.Left -> activity.menuInflater.inflate(R.menu.share_menu, menu)
        is Either.Right -> Unit
    }
}

fun ShareHost.onShareItemSelected(item: MenuItem): Boolean {
    return when(item.itemId) {
        R.id.action_share -> {
            val config = shareConfig
            when (config) {
                is Either.Left -> config.value()
                is Either.Right -> Unit
            }
            true
        }
        else -> false
    }
}
