// Stand-in for the Google Play services client (com.google.android.gms.common.api): a result that
// is handed to its callback on the main looper. As in the real client, a result is consumed by
// its first callback; setting another one afterwards throws IllegalStateException.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final R result;
    private boolean consumed;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        synchronized (this) {
            if (consumed) {
                throw new IllegalStateException("Result has already been consumed.");
            }
            if (callback == null) {
                return;
            }
            consumed = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
