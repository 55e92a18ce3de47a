/*
 * Flow-control job that starts a composite; the visitor handles it through its own visit overload.
 * A clone is given the same callback and jobs container as the original.
 */
package com.belrinor.bluetoothmesh.adk.internal.composite_job;

import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;

/**
 * The job that starts the jobs of a container.
 */
public class CompositeJobStart<Job extends FlowControlVisitable, Res, Err> extends CompositeJobBase<Job, Res, Err> {
    @Override
    public void accept(FlowControlVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FlowControlVisitable cloneVisitable() {
        CompositeJobStart<Job, Res, Err> job = new CompositeJobStart<>();
        job.setCallback(getCallback());
        job.setJobsContainer(getJobsContainer());
        return job;
    }
}
