/*
 * Tracks a batch of jobs until every one has reported. Each success or failure is stored with its
 * job and lowers a countdown by one. When the countdown reaches zero, the callback given at
 * construction receives both lists. setJobs must come before any result, since it is what sets the
 * countdown.
 */
package com.belrinor.bluetoothmesh.adk.internal.composite_job;

import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * @hide
 */
public class JobsContainerBase<Job extends FlowControlVisitable, Res, Err> {

    private List<Job> jobs;
    /**
     * Countdown of jobs that have not reported yet; for example, three jobs start it at 3, and the
     * third report takes it to 0.
     */
    private Integer tasksToDo;
    private final List<Pair<Job, Res>> endWithSuccess = new ArrayList<>();
    private final List<Pair<Job, Err>> endWithError = new ArrayList<>();
    private final CompositeCallback<Job, Res, Err> endOfTasks;

    public JobsContainerBase(CompositeCallback<Job, Res, Err> callback){
        this.endOfTasks = callback;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        tasksToDo = jobs.size();
        this.jobs = jobs;
    }

    public void jobEndWithSuccess(Job job, Res success){
        endWithSuccess.add(new Pair<Job, Res>(job, success));
        decrementNumberOfTasksToDo();
    }

    public void jobEndWithFailure(Job job, Err error){
        endWithError.add(new Pair<Job, Err>(job, error));
        decrementNumberOfTasksToDo();
    }

    //region decrement tasks to do
    private void decrementNumberOfTasksToDo(){
        tasksToDo--;
        // Fires only on the exact step to zero. With an empty job list the count starts at 0 and
        // no report ever lowers it, so the callback is never invoked.
        if(tasksToDo == 0){
            endOfTasks.callback(endWithSuccess, endWithError);
        }
    }

    public CompositeCallback<Job, Res, Err> getEndOfTasks() {
        return endOfTasks;
    }

    //endregion
}
