/*
 * Holds the SchedulerCallback given when created inside this package.
 */
package com.belrinor.bluetoothmesh.adk_low;

public class SchedulerClient {
    private final SchedulerCallback callback;

    SchedulerClient(SchedulerCallback callback) {
        this.callback = callback;
    }
}
