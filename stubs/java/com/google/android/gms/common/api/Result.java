// Stand-in for the Google Play services client (com.google.android.gms.common.api): a result
// carried by a PendingResult.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
