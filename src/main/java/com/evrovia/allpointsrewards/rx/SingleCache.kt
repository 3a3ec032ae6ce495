package com.evrovia.allpointsrewards.rx

import io.reactivex.Single
import java.util.concurrent.Semaphore

/**
 * The idea with this is to make a single that when subscribed to, will cache the results of one
 * subscription to it, and then return those results when subscribed to again with future
 * subscriptions.
 */
internal class SingleCache<T>(source: Single<T>) {
    // A locking mechanism to ensure that two threads don't attempt to subscribe to the source at the
    // "same time".
    private val lock = Semaphore(1)

    // This variable is used as a cache, and should only be set by lock holders.
    private var cached: Single<T>? = null

    /**
     * If the cache is already populated, we will use that to respond. Otherwise, we subscribe once
     * to the source, populate the cache with this subscription, and then we use that. The cache
     * must be populated before another subscription attempt is made, which is why this holds a
     * semaphore.
     */
    private fun subscribeOnce(source: Single<T>): Single<T> {
        // Blocks until the lock is free; thread interrupts do not end the wait.
        lock.acquireUninterruptibly()
        // On a cache hit the lock is handed straight back, so cached results never wait on a
        // subscription.
        cached?.let { theSingle ->
            lock.release()
            return theSingle
        }

        // lateinit lets the doOnSubscribe lambda refer to the chain it belongs to, which is only
        // assigned once the whole expression is built.
        lateinit var call: Single<T>
        call = source
            .doOnSubscribe { cached = call }
            // The semaphore also goes back to being usable once the source succeeds or fails.
            .doOnEvent { _, _ -> lock.release() }
            // The semaphore will go back to being usable after the subscription is disposed.
            .doOnDispose(lock::release)
            .cache()
        return call
    }

    /**
     * defer runs subscribeOnce for each subscriber rather than once when this object is built.
     */
    val deferred: Single<T> = Single.defer { subscribeOnce(source) }
}
