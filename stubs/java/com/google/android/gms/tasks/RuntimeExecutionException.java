// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks): thrown by
// Task.getResult when the task failed.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
