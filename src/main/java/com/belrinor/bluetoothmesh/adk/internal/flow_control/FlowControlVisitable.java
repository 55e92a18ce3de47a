package com.belrinor.bluetoothmesh.adk.internal.flow_control;

/**
 * A job the flow control runs: the visitor starts it, timeout ends it unanswered.
 */
public interface FlowControlVisitable {
    void accept(FlowControlVisitor visitor);

    void timeout();

    FlowControlVisitable cloneVisitable();
}
