/*
 * Helpers over RxJava's Single. The zips adapt Kotlin lambdas to RxJava's function types, flatten
 * fails with an error on an empty list, and cache() wraps the Single in SingleCache.
 */
package com.evrovia.allpointsrewards.rx

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3

// Emits the first element of the list.
fun <A> Single<List<A>>.flatten(): Single<A> =
    flatMap { list -> list.first().let { Single.just(it) } }

// Zipping

fun <A, B, C> zip(
    xs: Single<A>,
    ys: Single<B>,
    f: (A, B) -> C
): Single<C> =
    Single.zip(xs, ys, BiFunction { x, y -> f(x, y) })

/**
 * Emits once all three sources succeed; an error from any source fails the result.
 */
fun <A, B, C, D> zip(
    xs: Single<A>,
    ys: Single<B>,
    zs: Single<C>,
    f: (A, B, C) -> D
): Single<D> =
    Single.zip(xs, ys, zs, Function3 { x, y, z -> f(x, y, z) })

/**
 * Example: sources emitting 1, "a" and true give Triple(1, "a", true).
 */
fun <A, B, C> zipTriple(
    xs: Single<A>,
    ys: Single<B>,
    zs: Single<C>
): Single<Triple<A, B, C>> =
    zip(xs, ys, zs, ::Triple)


// Caching

fun <T> Single<T>.cache(): Single<T> = SingleCache(this).deferred
