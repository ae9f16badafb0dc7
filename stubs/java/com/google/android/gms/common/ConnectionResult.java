// Stand-in for the Google Play services client (com.google.android.gms.common): the outcome of a
// failed GoogleApiClient connection, handed to OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
