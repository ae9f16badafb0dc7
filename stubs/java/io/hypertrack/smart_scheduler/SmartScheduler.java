// Stand-in for the SmartScheduler library (io.hypertrack.smart_scheduler): one scheduler per
// process that runs jobs with a Handler on the main looper. A periodic job's callback is called
// every period, the first time one period after addJob, until removeJob; any other job is run
// once, right after being added. Adding a job whose id is already scheduled replaces it.
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SmartScheduler {
    private static SmartScheduler instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Run> runs = new HashMap<>();

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private SmartScheduler(Context context) {
        this.context = context;
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new SmartScheduler(appContext != null ? appContext : context);
        }
        return instance;
    }

    public synchronized boolean addJob(Job job) {
        if (job == null) {
            return false;
        }
        Run previous = runs.remove(job.getJobId());
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        Run run = new Run(job);
        runs.put(job.getJobId(), run);
        if (job.isPeriodic()) {
            handler.postDelayed(run, job.getIntervalMillis());
        } else {
            handler.post(run);
        }
        return true;
    }

    public synchronized boolean contains(int jobId) {
        return runs.containsKey(jobId);
    }

    public synchronized Job get(int jobId) {
        Run run = runs.get(jobId);
        return run == null ? null : run.job;
    }

    /** Stops the job; false when no job has that id. */
    public synchronized boolean removeJob(int jobId) {
        Run run = runs.remove(jobId);
        if (run == null) {
            return false;
        }
        handler.removeCallbacks(run);
        return true;
    }

    private final class Run implements Runnable {
        final Job job;

        Run(Job job) {
            this.job = job;
        }

        @Override
        public void run() {
            synchronized (SmartScheduler.this) {
                if (runs.get(job.getJobId()) != this) {
                    return;
                }
                if (job.isPeriodic()) {
                    handler.postDelayed(this, job.getIntervalMillis());
                } else {
                    runs.remove(job.getJobId());
                }
            }
            // Outside the lock: the callback may add or remove jobs, also from other threads.
            job.getCallback().onJobScheduled(context, job);
        }
    }
}
