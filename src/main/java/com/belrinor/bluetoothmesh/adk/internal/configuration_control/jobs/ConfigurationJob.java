package com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.connectable_device.ProxyConnection;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;
import com.belrinor.bluetoothmesh.adk.internal.base.JobBase;
import com.belrinor.bluetoothmesh.adk.internal.data_model.model.VendorModelImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.data_model.subnet.SubnetImpl;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitable;
import com.belrinor.bluetoothmesh.adk.internal.flow_control.FlowControlVisitor;
import com.belrinor.bluetoothmesh.adk_low.ApiException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A configuration message to a node (opcode, then parameters), ended once: by the node's status
 * message, an error or the timeout. A status that begins with a status code ends it with that
 * code as an API error unless the code is 0 (success). A job without a message ends at once.
 */
public class ConfigurationJob extends JobBase {
    /** Status opcodes whose parameters begin with a status code. */
    private static final Set<Integer> WITH_STATUS_CODE = new HashSet<>(Arrays.asList(0x8003, 0x8019, 0x801F, 0x803E, 0x8044, 0x8048));

    private NodeImpl node;
    private byte[] request;
    private int statusOpcode;
    private Consumer<ByteBuffer> onStatus;
    private Consumer<ErrorType> onError;
    private boolean ended;

    protected ConfigurationJob() {
    }

    public ConfigurationJob(NodeImpl node, byte[] request, int statusOpcode, Consumer<ByteBuffer> onStatus, Consumer<ErrorType> onError) {
        this.node = node;
        this.request = request;
        this.statusOpcode = statusOpcode;
        this.onStatus = onStatus;
        this.onError = onError;
    }

    public NodeImpl getNode() {
        return node;
    }

    /**
     * The message, or null when there is none to send.
     */
    public byte[] getRequest() {
        return request;
    }

    protected int getStatusOpcode() {
        return statusOpcode;
    }

    /**
     * The node's status parameters after the status code, or null when no message was sent.
     */
    protected void status(ByteBuffer parameters) {
        onStatus.accept(parameters);
    }

    protected void error(ErrorType error) {
        onError.accept(error);
    }

    /**
     * The network key the message goes under: of the node's first subnet that the proxy node the
     * app is connected through is in too (only its keys pass the proxy), else of its first subnet.
     */
    public int getNetKeyIndex() {
        BluetoothMeshImpl mesh = BluetoothMeshImpl.getInstance();
        Set<SubnetImpl> proxySubnets = new HashSet<>();
        for (ProxyConnection connection : mesh.getActiveConnections()) {
            NodeImpl proxy = mesh.getConnectableDeviceHelper().findNode(connection.getConnectableDevice());
            if (proxy != null) {
                proxySubnets.addAll(proxy.getSubnetsImpl());
            }
        }
        Set<SubnetImpl> subnets = getNode().getSubnetsImpl();
        return subnets.stream().filter(proxySubnets::contains).findFirst().orElse(subnets.iterator().next()).getNetKey().getKeyIndex();
    }

    /**
     * Queues the job on the flow control of the node's network.
     */
    public void enqueue() {
        getNode().getSubnetsImpl().iterator().next().getNetworkImpl().getFlowControl().enqueueJob(this);
    }

    /**
     * A message to one of a node's models: the opcode, the element's address, the parameters,
     * then the vendor model identifier (company identifier, model identifier).
     */
    public static byte[] modelMessage(int opcode, VendorModelImpl model, byte... parameters) {
        int opcodeLength = opcode < 0x80 ? 1 : 2;
        ByteBuffer message = ByteBuffer.allocate(opcodeLength + 6 + parameters.length).order(ByteOrder.LITTLE_ENDIAN);
        if (opcodeLength == 2) {
            message.put((byte) (opcode >> 8));
        }
        return message.put((byte) opcode).putShort((short) model.getMeshElement().getAddress()).put(parameters)
                .putShort((short) model.getVendorCompanyIdentifier()).putShort((short) model.getVendorAssignedModelIdentifier()).array();
    }

    /**
     * Whether the message is this job's status from its node; if so the job ends with it.
     */
    public boolean answered(int source, byte[] message) {
        int length = (message[0] & 0x80) == 0 ? 1 : 2;
        int opcode = length == 1 ? message[0] : (message[0] & 0xFF) << 8 | (message[1] & 0xFF);
        if (source != getNode().getPrimaryElementAddress() || opcode != getStatusOpcode()) {
            return false;
        }
        ByteBuffer parameters = ByteBuffer.wrap(message, length, message.length - length).slice().order(ByteOrder.LITTLE_ENDIAN);
        int code = WITH_STATUS_CODE.contains(opcode) ? parameters.get() : 0;
        if (code != 0) {
            fail(new ErrorType(new ApiException(code, "Status " + code + " from node " + source)));
        } else {
            ByteBuffer rest = parameters.slice().order(ByteOrder.LITTLE_ENDIAN);
            end(() -> status(rest));
        }
        return true;
    }

    /**
     * Ends a job that had nothing to send.
     */
    public void succeed() {
        end(() -> status(null));
    }

    public void fail(ErrorType error) {
        end(() -> error(error));
    }

    private void end(Runnable report) {
        if (!ended) {
            ended = true;
            report.run();
        }
    }

    @Override
    public void accept(FlowControlVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void timeout() {
        fail(new ErrorType(ErrorType.TYPE.TIMEOUT));
    }

    @Override
    public FlowControlVisitable cloneVisitable() {
        return new ConfigurationJob(node, request, statusOpcode, onStatus, onError);
    }
}
