/*
 * Common root for jobs that flow control visits and queues.
 */
package com.belrinor.bluetoothmesh.adk.internal.base;

import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

public abstract class JobBase implements FlowControlVisitable {
}
