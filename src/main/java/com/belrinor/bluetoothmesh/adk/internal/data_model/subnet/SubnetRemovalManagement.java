/*
 * Removes a subnet, either only from local data or after running removal jobs on each of its nodes
 * through the network's flow-control queue. removeWithCallback clears earlier results, then
 * removes locally at once if there are no nodes; otherwise it builds a JobsContainerSubnetRemoval
 * for the nodes, placing any node behind the active proxy connection last, and enqueues it as a
 * composite job. When the jobs finish, any failure is reported with per-node results and local
 * data is left untouched; otherwise local removal runs. Local removal detaches nodes and groups,
 * drops the subnet from its network, and removes the net key from the stack when no remaining
 * subnet uses its index.
 */
package com.belrinor.bluetoothmesh.adk.internal.data_model.subnet;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.connectable_device.ProxyConnection;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetRemovalCallback;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.SubnetRemovalResult;
import com.belrinor.bluetoothmesh.adk.internal.adapters.StackKeys;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeCallback;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.CompositeJobStart;
import com.belrinor.bluetoothmesh.adk.internal.composite_job.subnet_removal.JobsContainerSubnetRemoval;
import com.belrinor.bluetoothmesh.adk.internal.data_model.group.GroupImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

public class SubnetRemovalManagement {

    private final SubnetImpl subnetImpl;
    private final FlowControl flowControl;
    private SubnetRemovalCallback subnetRemovalCallback;
    /**
     * Reset by removeWithCallback and replaced by the job results; createSubnetRemovalResult reads
     * both, so they must be set before it runs.
     */
    private List<Pair<FlowControlVisitable, Node>> succeededJobs;
    private List<Pair<FlowControlVisitable, Pair<Node, ErrorType>>> failedJobs;

    SubnetRemovalManagement(SubnetImpl subnetImpl) {
        this.subnetImpl = subnetImpl;
        // The flow control is read here, so the subnet must already have a network when this
        // manager is first created.
        this.flowControl = subnetImpl.getNetworkImpl().getFlowControl();
    }

    public SubnetImpl getSubnetImpl() {
        return subnetImpl;
    }

    /**
     * Removes the subnet only from the local structure, without contacting its nodes.
     */
    public void removeOnlyFromLocalStructure() throws DatabaseException {

        // Each node drops its link to this subnet before the subnet's own node set is cleared.
        for (NodeImpl node : subnetImpl.getNodesImpl()) {
            node.removeSubnet(subnetImpl);
        }

        subnetImpl.getNodesImpl().clear();

        // Iterates a copy, so the group set can change during the loop without a
        // ConcurrentModificationException.
        for (GroupImpl group : new HashSet<>(subnetImpl.getGroupsImpl())) {
            group.removeOnlyFromLocalStructure();
        }

        // The subnet leaves the network before isKeyInUse runs, so that check sees only the other
        // subnets; otherwise it would always find this one.
        subnetImpl.getNetworkImpl().removeSubnet(subnetImpl);

        if (!isKeyInUse()) {
            try {
                // A stack failure here is only printed, so the local removal still counts as done.
                StackKeys.getInstance().removeNetKey(subnetImpl.getNetKey().getKeyIndex());
            } catch (BluetoothMeshException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeWithCallback(SubnetRemovalCallback subnetRemovalCallback) {
        this.subnetRemovalCallback = subnetRemovalCallback;
        // Fresh lists keep results from an earlier removal out of this one's result.
        this.succeededJobs = new ArrayList<>();
        this.failedJobs = new ArrayList<>();

        if (hasSubnetNoNodes()) {
            removeOnlyFromLocalStructureWithCallback();
        } else {
            prepareAndExecuteSubnetRemovalJobs();
        }
    }

    private boolean hasSubnetNoNodes() {
        return subnetImpl.getNodes().isEmpty();
    }

    private void removeOnlyFromLocalStructureWithCallback() {
        try {
            removeOnlyFromLocalStructure();
            subnetRemovalCallback.success(subnetImpl);
        } catch (DatabaseException e) {
            // On the no-node path both lists are empty, so the reported result lists no nodes.
            subnetRemovalCallback.error(subnetImpl, createSubnetRemovalResult(), new ErrorType(ErrorType.TYPE.CANNOT_SAVE_TO_DATABASE));
        }
    }

    private void prepareAndExecuteSubnetRemovalJobs() {
        JobsContainerSubnetRemoval jobsContainerSubnetRemoval = prepareJobsContainerSubnetRemoval();

        // The composite job runs when flow control dequeues it; its callback forwards the final
        // job lists to the container's end-of-tasks callback.
        CompositeJobStart<FlowControlVisitable, Node, Pair<Node, ErrorType>> compositeJobStart = new CompositeJobStart<>();
        compositeJobStart.setCallback(new CompositeCallback<FlowControlVisitable, Node, Pair<Node, ErrorType>>() {
            @Override
            public void callback(List<Pair<FlowControlVisitable, Node>> jobsResult, List<Pair<FlowControlVisitable, Pair<Node, ErrorType>>> failedJobsResult) {
                jobsContainerSubnetRemoval.getEndOfTasks().callback(jobsResult, failedJobsResult);
            }
        });
        compositeJobStart.setJobsContainer(jobsContainerSubnetRemoval);
        flowControl.enqueueJob(compositeJobStart);
    }

    private JobsContainerSubnetRemoval prepareJobsContainerSubnetRemoval() {
        // A copy, so reordering does not touch the subnet's own set.
        List<NodeImpl> subnetNodes = new ArrayList<>(subnetImpl.getNodesImpl());

        shiftActiveProxyNodeToBeResetAtTheEnd(subnetNodes);

        CompositeCallback<FlowControlVisitable, Node, Pair<Node, ErrorType>> compositeCallback = new CompositeCallback<FlowControlVisitable, Node, Pair<Node, ErrorType>>() {
            @Override
            public void callback(List<Pair<FlowControlVisitable, Node>> succeeded, List<Pair<FlowControlVisitable, Pair<Node, ErrorType>>> failed) {

                // Stored for createSubnetRemovalResult, which builds the report from these fields.
                succeededJobs = succeeded;
                failedJobs = failed;

                handleSubnetRemovalResult();
            }
        };

        final JobsContainerSubnetRemoval jobsContainerSubnetRemoval = new JobsContainerSubnetRemoval(compositeCallback);
        jobsContainerSubnetRemoval.prepareJobsForNodes(subnetNodes, subnetImpl);
        return jobsContainerSubnetRemoval;
    }

    private void shiftActiveProxyNodeToBeResetAtTheEnd(List<NodeImpl> subnetNodes) {
        Set<ProxyConnection> activeConnections = subnetImpl.bluetoothMesh.getActiveConnections();
        // With no active connection the order is left unchanged; otherwise only the first
        // connection is considered.
        if (activeConnections.isEmpty()) {
            return;
        }

        ProxyConnection activeConnection = activeConnections.iterator().next();
        NodeImpl connectedNode = subnetImpl.bluetoothMesh.getConnectableDeviceHelper().findNode(activeConnection.getConnectableDevice());

        // Removing and re-adding moves the node to the end: with [A, B, C] and B connected, the
        // list becomes [A, C, B].
        if (connectedNode != null && subnetNodes.contains(connectedNode)) {
            subnetNodes.remove(connectedNode);
            subnetNodes.add(connectedNode);
        }
    }

    private void handleSubnetRemovalResult() {
        // A single failed job is enough to report UNKNOWN; the subnet then stays in the local
        // structure.
        if (failedJobs != null && failedJobs.size() > 0) {
            subnetRemovalCallback.error(subnetImpl, createSubnetRemovalResult(), new ErrorType(ErrorType.TYPE.UNKNOWN));
        }
        else removeOnlyFromLocalStructureWithCallback();
    }

    private SubnetRemovalResult createSubnetRemovalResult() {
        List<Node> succeededNodes = new ArrayList<>();
        // Keeps only the node from each pair, dropping the job object.
        for (Pair<FlowControlVisitable, Node> succeededJob: succeededJobs) {
            succeededNodes.add(succeededJob.getSecond());
        }

        List<Pair<Node, ErrorType>> nodesAndErrors = new ArrayList<>();
        for(Pair<FlowControlVisitable, Pair<Node, ErrorType>> failedJob : failedJobs)
        {
            nodesAndErrors.add(failedJob.getSecond());
        }

        return new SubnetRemovalResult(succeededNodes, nodesAndErrors);
    }

    private boolean isKeyInUse() {
        for (SubnetImpl subnet: subnetImpl.getNetworkImpl().getSubnetsImpl()) {
            // A match means another subnet in the network uses the same key index, so the key must
            // stay in the stack.
            if (subnet.getNetKey().getKeyIndex() == subnetImpl.getNetKey().getKeyIndex()) {
                return true;
            }
        }
        return false;
    }
}
