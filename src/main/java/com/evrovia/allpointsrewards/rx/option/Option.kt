package com.evrovia.allpointsrewards.rx.option

/**
 * Represents an option value to improve programmers from stumbling into
 * possible null pointer exceptions. Should only be assigned using
 * [.some] or [.none].
 */
sealed class Option<out T> {
    companion object {
        fun <A : Any> some(value: A): Option<A> = Some.some(value)
        @JvmStatic val none: Option<Nothing> = None
        fun <A> none(): Option<A> = None
        fun <A> empty(): Option<A> = None
        fun <A> of(value: A?): Option<A> = value.toOption()
        fun <A> toOption(value: A?): Option<A> = value.toOption()
        fun <A> just(value: A?): Option<A> = value.toOption()
        fun <A> error(value: A?): Option<A> = value.toOption()
        fun <A> fromError(value: A?): Option<A> = value.toOption()
        fun <A> fromThrowable(value: A?): Option<A> = value.toOption()
        operator fun <A> invoke(value: A?): Option<A> = value.toOption()
    }

    /**
     * The private constructor forces use of some(), whose A : Any bound keeps null from being
     * wrapped.
     */
    class Some<out T> private constructor(public val value: T): Option<T>() {
        companion object {
            fun <A : Any> some(value: A): Option<A> = Some(value)
        }
    }
}
