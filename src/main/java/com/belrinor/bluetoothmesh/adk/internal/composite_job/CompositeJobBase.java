/*
 * A job that stands for a group of sub-jobs. It holds the group's container and the callback to
 * report through, and both are set from outside through the setters. Timing out the composite
 * times out every sub-job the container currently lists.
 */
package com.belrinor.bluetoothmesh.adk.internal.composite_job;

import com.belrinor.bluetoothmesh.adk.internal.base.JobBase;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

import java.util.List;

/**
 * @hide
 */
public abstract class CompositeJobBase<Job extends FlowControlVisitable, Res, Err> extends JobBase{

    private CompositeCallback<Job, Res, Err> callback;
    private JobsContainerBase<Job, Res, Err> jobsContainer;

    public CompositeCallback<Job, Res, Err> getCallback() {
        return callback;
    }

    public void setCallback(CompositeCallback<Job, Res, Err> callback) {
        this.callback = callback;
    }

    public JobsContainerBase<Job, Res, Err> getJobsContainer() {
        return jobsContainer;
    }

    public void setJobsContainer(JobsContainerBase<Job, Res, Err> jobsContainer) {
        this.jobsContainer = jobsContainer;
    }

    @Override
    public void timeout() {
        // Needs setJobsContainer, and the container's setJobs, to have been called first;
        // otherwise jobsContainer or its list is null and this throws.
        List<Job> jobs = jobsContainer.getJobs();
        for(Job job: jobs){
            job.timeout();
        }
    }
}
