package com.belrinor.bluetoothmesh.adk.internal.flow_control;

/**
 * The queue of a network's jobs, run one at a time.
 */
public class FlowControl {
    public void enqueueJob(FlowControlVisitable job) {
        // Running jobs needs the configuration messages over the proxy connection (issue 7).
    }
}
