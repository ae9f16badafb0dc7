/*
 * Declares a single no-argument executeService callback for implementers to run.
 */
package com.brisaria.whirlpoolmt.app;

public interface AppUpdateConfig {
    void executeService();
}
