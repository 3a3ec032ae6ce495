/*
 * Turns functions of two or three arguments into functions of fewer arguments by fixing the
 * leading ones.
 */
package com.evrovia.allpointsrewards.rx

/* Binding convenience methods */

fun <T, U, P> ((T, U) -> P).curry(): (T) -> (U) -> P =
    { t -> { u -> this(t, u) } }

fun <T, U, P> ((T, U) -> P).bindFirst(t: T): (U) -> P =
    { u -> this(t, u) }

/**
 * Example: f.bindFirstTwo(1, 2)(3) calls f(1, 2, 3).
 */
fun <T, U, P, L> ((T, U, P) -> L).bindFirstTwo(t: T, u: U): (P) -> L =
    { p -> this(t, u, p) }
