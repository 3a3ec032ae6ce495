package com.evrovia.allpointsrewards.rx.either

/**
 * Represents things that are one of two different things
 */

sealed class Either<out A, out B> {
    /**
     * The private constructor forces creation through of(). Nothing as the other type lets a Left
     * stand for any Either<A, B>.
     */
    class Left<out A> private constructor(val value: A) : Either<A, Nothing>() {
        companion object {
            fun <A> of(value: A): Either<A, Nothing> =
                Left(value)
        }
    }

    class Right<out B> private constructor(val value: B) : Either<Nothing, B>() {
        companion object {
            fun <B> of(value: B): Either<Nothing, B> =
                Right(value)
        }
    }

    /**
     * These return the Either type rather than the subtypes, which keeps type inference at call
     * sites on Either.
     */
    companion object {
        fun <A> left(value: A): Either<A, Nothing> =
            Left.of(value)

        fun <B> right(value: B): Either<Nothing, B> =
            Right.of(value)
    }
}

/**
 * Runs f on a Right's value; a Left passes through unchanged, so later steps are skipped.
 */
fun <A, B, C> Either<A, B>.flatMap(f: (B) -> Either<A, C>): Either<A, C> = when (this) {
    is Either.Left -> this
    is Either.Right -> f(value)
}
