/*
 * Stand-in for Firebase JobDispatcher's RetryStrategy (not served by any registry): exponential
 * backoff, used when a job finishes asking to be rescheduled.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before the next try after the given number of failed tries (1 or more). */
    int backoffSeconds(int failures) {
        return (int) Math.min((long) initialBackoff << Math.min(failures - 1, 20), maximumBackoff);
    }
}
