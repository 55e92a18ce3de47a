/*
 * Specializes ConfigurationJob for resetting one node. It supplies a fixed reset request and
 * expected status opcode instead of constructor arguments, and routes the outcome to a
 * FactoryResetCallback instead of consumers. On the node's status, the node is dropped from the
 * local structure before success is reported; a database failure there is reported as an error
 * instead.
 */
package com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.configuration_control.FactoryResetCallback;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.database.DatabaseException;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;

import java.nio.ByteBuffer;

/**
 * Sends a node the reset message (Config Node Reset); once the node confirms, the node leaves the
 * local structure.
 */
public class ConfigureNodeFactoryResetJob extends ConfigurationJob {
    /**
     * Kept here because the protected base constructor leaves the base fields empty; every base
     * getter and hook this job relies on is overridden below.
     */
    private final NodeImpl node;
    private FactoryResetCallback callback;

    public ConfigureNodeFactoryResetJob(NodeImpl node) {
        this.node = node;
    }

    public void setCallback(FactoryResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public NodeImpl getNode() {
        return node;
    }

    @Override
    public byte[] getRequest() {
        // Two-byte opcode, high byte first, with no parameters.
        return new byte[]{(byte) 0x80, 0x49};
    }

    @Override
    protected int getStatusOpcode() {
        return 0x804A;
    }

    @Override
    protected void status(ByteBuffer parameters) {
        try {
            // Removal happens before success is reported. The callback is used without a null
            // check, so it must be set before the job ends.
            node.removeOnlyFromLocalStructure();
            callback.success(node);
        } catch (DatabaseException e) {
            callback.error(node, new ErrorType(ErrorType.TYPE.CANNOT_SAVE_TO_DATABASE));
        }
    }

    @Override
    protected void error(ErrorType error) {
        callback.error(node, error);
    }

    @Override
    public FlowControlVisitable cloneVisitable() {
        ConfigureNodeFactoryResetJob job = new ConfigureNodeFactoryResetJob(node);
        job.setCallback(callback);
        return job;
    }
}
