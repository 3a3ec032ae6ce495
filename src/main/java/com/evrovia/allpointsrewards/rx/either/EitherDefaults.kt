/*
 * Holds one shared Right of Unit for results that succeed without data.
 */
package com.evrovia.allpointsrewards.rx.either

object EitherDefaults {
val unit: Either<Nothing, Unit> =
    Either.right(Unit)

    fun rightUnit(): Either<Nothing, Unit> = unit
}
