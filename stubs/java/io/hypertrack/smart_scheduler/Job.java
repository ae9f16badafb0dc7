// Stand-in for the SmartScheduler library (io.hypertrack.smart_scheduler): a job description,
// made with Job.Builder and run by SmartScheduler.
package io.hypertrack.smart_scheduler;

public class Job {
    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final int jobType;
    private final String tag;
    private final boolean periodic;
    private final long intervalMillis;
    private final int networkType;

    private Job(Builder builder) {
        this.jobId = builder.jobId;
        this.callback = builder.callback;
        this.jobType = builder.jobType;
        this.tag = builder.tag;
        this.periodic = builder.periodic;
        this.intervalMillis = builder.intervalMillis;
        this.networkType = builder.networkType;
    }

    public int getJobId() {
        return jobId;
    }

    public String getTag() {
        return tag;
    }

    public int getJobType() {
        return jobType;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getNetworkType() {
        return networkType;
    }

    SmartScheduler.JobScheduledCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private final int jobType;
        private final String tag;
        private boolean periodic;
        private long intervalMillis;
        private int networkType;

        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
            this.jobId = jobId;
            this.callback = callback;
            this.jobType = jobType;
            this.tag = tag;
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

        /** Recorded on the job; the scheduler runs jobs whatever the network state. */
        public Builder setRequiredNetworkType(int networkType) {
            this.networkType = networkType;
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
