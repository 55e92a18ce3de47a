/*
 * Reports a finished group of jobs in one call: the succeeded jobs paired with their results, and
 * the failed jobs paired with their errors.
 */
package com.belrinor.bluetoothmesh.adk.internal.composite_job;

import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

import java.util.List;

import kotlin.Pair;

/**
 * @hide
 */
public interface CompositeCallback<Job extends FlowControlVisitable, Res, Err> {
    void callback(List<Pair<Job, Res>> jobsEndedWithSuccess, List<Pair<Job, Err>> jobsFailed);}
