package com.evrovia.allpointsrewards.rx.nullable

/* Tools for working with things that might be null */

fun unitIf(condition: Boolean): Unit? =
    if (condition) Unit else null

/**
 * Gives other only when the receiver is non-null: null.ifNotNull(5) is null and "a".ifNotNull(5)
 * is 5.
 */
fun <A, B> A?.ifNotNull(other: B): B? = other.takeIf { this != null }

fun Boolean.trueOrNull(): Unit? = unitIf(this)
