// Stand-in for the Google Play services client (com.google.android.gms.common.api): receives the
// result of a PendingResult on the main looper.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
