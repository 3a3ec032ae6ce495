package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.allpointsrewards.rx.either.Either

/** Runs f on a Right's value; a Left passes through unchanged. */
internal fun <A, B, C> Either<A, B>.map(f: (B) -> C): Either<A, C> = when (this) {
    is Either.Left -> this
    is Either.Right -> Either.right(f(value))
}

/** Gives ifLeft of a Left's value or ifRight of a Right's value. */
internal fun <A, B, C> Either<A, B>.fold(ifLeft: (A) -> C, ifRight: (B) -> C): C = when (this) {
    is Either.Left -> ifLeft(value)
    is Either.Right -> ifRight(value)
}
