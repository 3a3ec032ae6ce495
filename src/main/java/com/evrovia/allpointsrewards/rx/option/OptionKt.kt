/*
 * Extension helpers that turn nullable values into Option, unwrap Option back to nullable, and
 * chain Some values.
 */
package com.evrovia.allpointsrewards.rx.option

fun <A> A?.toOption(): Option<A> {
    return when (this) {
        null -> None
        else -> this.toSome()
    }
}

fun <A> Option<A>.getOrNull(): A?{
    if(this is Option.Some){
        return this.value
    } else {
        return null
    }
}

fun <A : Any> A.toSome(): Option<A> {
    return Option.some(this)
}

/**
 * None short-circuits here: f runs only for Some.
 */
fun <A, B> Option<A>.flatMap(f: (A) -> Option<B>): Option<B> =
    if (this is Option.Some) f(this.value) else None
