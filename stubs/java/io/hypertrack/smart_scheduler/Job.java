// Stand-in for the SmartScheduler library (io.hypertrack.smart_scheduler): a job description,
// made with Job.Builder and run by SmartScheduler.
package io.hypertrack.smart_scheduler;

public class Job {
    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final boolean periodic;
    private final long intervalMillis;

    private Job(Builder builder) {
        this.jobId = builder.jobId;
        this.callback = builder.callback;
        this.periodic = builder.periodic;
        this.intervalMillis = builder.intervalMillis;
    }

    public int getJobId() {
        return jobId;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    SmartScheduler.JobScheduledCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private boolean periodic;
        private long intervalMillis;

        /**
         * The jobType and tag arguments are not kept, so every job here runs through
         * SmartScheduler's main-looper Handler, whereas the SmartScheduler library uses the type
         * to choose between a Handler, an alarm and a periodic task.
         */
        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
            this.jobId = jobId;
            this.callback = callback;
        }

        /** Runs the job every intervalMillis milliseconds, the first time one period after adding. */
        public Builder setPeriodic(long intervalMillis) {
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException("Periodic interval must be positive: " + intervalMillis);
            }
            this.periodic = true;
            this.intervalMillis = intervalMillis;
            return this;
        }

        /** The scheduler runs jobs whatever the network state. */
        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Job build() {
            if (callback == null) {
                throw new IllegalArgumentException("Job " + jobId + " has no callback");
            }
            return new Job(this);
        }
    }
}
