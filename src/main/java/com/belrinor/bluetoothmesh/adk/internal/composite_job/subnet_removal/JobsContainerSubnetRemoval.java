/*
 * Builds the jobs that take a list of nodes out of one subnet and collects their outcomes. A node
 * that belongs to exactly one subnet gets a factory-reset job, and any other node gets a job that
 * removes it from the given subnet. Each job's callback feeds the inherited success and failure
 * recording, so the container's callback fires once all jobs have reported. Successes carry the
 * node; failures carry the node paired with its error type.
 */
package com.belrinor.bluetoothmesh.adk.internal.composite_job.subnet_removal;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeCallback;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.JobsContainerBase;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigureNodeFactoryResetJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.node_control.jobs.NodeControlRemoveFromSubnetJob;
import com.belrinor.bluetoothmesh.adk.node_control.NodeControlCallback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * @hide
 */
public class JobsContainerSubnetRemoval extends JobsContainerBase<FlowControlVisitable, Node, Pair<Node,ErrorType>>{

    public JobsContainerSubnetRemoval(CompositeCallback<FlowControlVisitable, Node, Pair<Node, ErrorType>> callback) {
        super(callback);
    }

    public void prepareJobsForNodes(List<NodeImpl> nodes, SubnetImpl subnet){
        List<FlowControlVisitable> jobs = new ArrayList<>();
        for(NodeImpl node: nodes){
            // Only the number of the node's subnets is tested, not which subnet it is; a node with
            // no subnets falls to the removal branch.
            if(node.getSubnetsImpl().size() == 1){ //if the node is only in the Subnet then it needs to be factory reset
                jobs.add(prepareFactoryResetJob(node));
            } else {
                jobs.add(prepareRemoveFromSubnetJob(node, subnet));
            }
        }
        // Sets the countdown to the number of nodes; an empty node list gives no jobs, and
        // therefore no completion callback.
        super.setJobs(jobs);
    }

    //region prepare jobs

    private ConfigureNodeFactoryResetJob prepareFactoryResetJob(NodeImpl node){
        // Final so that the anonymous callback can hand this exact instance back when it reports.
        final ConfigureNodeFactoryResetJob job = new ConfigureNodeFactoryResetJob(node);
        job.setCallback(new FactoryResetCallback() {
            @Override
            public void success(Node node) {
                jobEndWithSuccess(job, node);
            }

            @Override
            public void error(Node node, ErrorType errorType) {
                // The error is wrapped with its node because the container's error type is a pair.
                jobEndWithFailure(job, new Pair<Node, ErrorType>(node, errorType));
            }
        });
        return job;
    }

    private NodeControlRemoveFromSubnetJob prepareRemoveFromSubnetJob(NodeImpl node, SubnetImpl subnet){
        final NodeControlRemoveFromSubnetJob job = new NodeControlRemoveFromSubnetJob();
        NodeControlCallback callback = new NodeControlCallback() {
            @Override
            public void succeed() {
                // The removal callback passes no node, so the node captured from the enclosing
                // method is reported.
                jobEndWithSuccess(job, node);
            }

            @Override
            public void error(ErrorType errorType) {
                jobEndWithFailure(job, new Pair<Node, ErrorType>(node, errorType));
            }
        };

        job.setNode(node);
        job.setSubnet(subnet);
        job.setCallback(callback);
        return job;
    }

    //endregion
}
