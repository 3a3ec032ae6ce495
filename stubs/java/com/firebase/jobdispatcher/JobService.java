/*
 * Stand-in for Firebase JobDispatcher's JobService (not served by any registry): a Service started
 * by GooglePlayDriver with a job's tag; onStartCommand (main thread) calls onStartJob, and when
 * that returns false or jobFinished is called the driver is told and, once no job of this service
 * runs, the service stops itself.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    private final Set<JobParameters> running = new HashSet<>();
    private int lastStartId;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
        synchronized (running) {
            running.add(job);
            lastStartId = startId;
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (running) {
            if (!running.remove(job)) {
                return;
            }
            GooglePlayDriver.finished(job.getTag(), needsReschedule);
            if (running.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
