/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served by any registry): runs the
 * jobs itself, in memory. A job is started at its window start (Handler on the main looper) with
 * context.startService(new Intent(context, job's service)) carrying the tag; when it has finished,
 * a recurring job is started again at its window start, and a job asking to be rescheduled after
 * its retry strategy's backoff. A job with replaceCurrent false leaves an unfinished one of the
 * same tag in place. The driver made last is the one JobService reports to.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver implements Driver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    private static volatile GooglePlayDriver latest;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Jobs scheduled and not yet finished for good, by tag. */
    private final Map<String, Job> jobs = new HashMap<>();
    /** Starts waiting on the handler, by tag. */
    private final Map<String, Runnable> starts = new HashMap<>();
    /** Failed tries in a row, by tag. */
    private final Map<String, Integer> failures = new HashMap<>();

    public GooglePlayDriver(Context context) {
        this.context = context;
        latest = this;
    }

    @Override
    public synchronized void schedule(Job job) {
        if (!job.shouldReplaceCurrent() && jobs.containsKey(job.getTag())) {
            return;
        }
        jobs.put(job.getTag(), job);
        failures.remove(job.getTag());
        startAfter(job, job.getTrigger().getWindowStart());
    }

    /** Called by JobService when the job of this tag has finished. */
    static void finished(String tag, boolean needsReschedule) {
        GooglePlayDriver driver = latest;
        if (driver != null) {
            driver.onFinished(tag, needsReschedule);
        }
    }

    private synchronized void onFinished(String tag, boolean needsReschedule) {
        Job job = jobs.get(tag);
        if (job == null) {
            return;
        }
        if (needsReschedule) {
            Integer failed = failures.get(tag);
            int count = failed == null ? 1 : failed + 1;
            failures.put(tag, count);
            startAfter(job, job.getRetryStrategy().backoffSeconds(count));
        } else if (job.isRecurring()) {
            failures.remove(tag);
            startAfter(job, job.getTrigger().getWindowStart());
        } else {
            jobs.remove(tag);
            failures.remove(tag);
        }
    }

    private void startAfter(final Job job, int seconds) {
        Runnable start = new Runnable() {
            @Override
            public void run() {
                synchronized (GooglePlayDriver.this) {
                    if (starts.get(job.getTag()) != this) {
                        return;
                    }
                    starts.remove(job.getTag());
                }
                context.startService(new Intent(context, job.getService()).putExtra(EXTRA_TAG, job.getTag()));
            }
        };
        Runnable replaced = starts.put(job.getTag(), start);
        if (replaced != null) {
            handler.removeCallbacks(replaced);
        }
        handler.postDelayed(start, seconds * 1000L);
    }
}
