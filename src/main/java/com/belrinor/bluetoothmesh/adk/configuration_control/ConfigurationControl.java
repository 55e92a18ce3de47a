/*
 * Builds each configuration request as a byte array, a two-byte opcode followed by its parameters.
 * It queues that array as a ConfigurationJob for the wrapped node, together with the opcode of the
 * status it waits for. Each method turns the status bytes into a callback result, in most cases a
 * flag read as byte 0 equal to 1, and reports failures with an ErrorType. The node must be a
 * NodeImpl, because every path casts it.
 */
package com.belrinor.bluetoothmesh.adk.configuration_control;

import com.belrinor.bluetoothmesh.adk.ErrorType;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.data_model.subnet.Subnet;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigurationJob;
import com.belrinor.bluetoothmesh.adk.internal.configuration_control.jobs.ConfigureNodeFactoryResetJob;
import com.belrinor.bluetoothmesh.adk.internal.data_model.node.NodeImpl;
import com.belrinor.bluetoothmesh.adk.internal.util.Utils;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Reads and sets a node's configuration, with the configuration messages of the mesh profile
 * (opcode, then parameters) through the network's flow control.
 */
public class ConfigurationControl {
    private final Node node;

    public ConfigurationControl(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Once the node confirms the reset, it leaves the local structure.
     */
    public void factoryReset(FactoryResetCallback callback) {
        // Uses a dedicated job rather than send. The callback is set before enqueue, so it is in
        // place when the job runs.
        ConfigureNodeFactoryResetJob job = new ConfigureNodeFactoryResetJob((NodeImpl) node);
        job.setCallback(callback);
        job.enqueue();
    }

    public void checkProxyStatus(CheckNodeBehaviourCallback callback) {
        // Any status byte other than 1, such as 0 or 2, is reported as disabled.
        send(new byte[]{(byte) 0x80, 0x12}, 0x8014, s -> callback.success(node, s.get(0) == 1), e -> callback.error(node, e));
    }

    public void setProxy(boolean enabled, SetNodeBehaviourCallback callback) {
        send(new byte[]{(byte) 0x80, 0x13, flag(enabled)}, 0x8014, s -> callback.success(node, s.get(0) == 1), e -> callback.error(node, e));
    }

    public void getSecureNetworkBeacon(CheckNodeBehaviourCallback callback) {
        send(new byte[]{(byte) 0x80, 0x09}, 0x800B, s -> callback.success(node, s.get(0) == 1), e -> callback.error(node, e));
    }

    public void setSecureNetworkBeacon(boolean enabled, SetNodeBehaviourCallback callback) {
        send(new byte[]{(byte) 0x80, 0x0A, flag(enabled)}, 0x800B, s -> callback.success(node, s.get(0) == 1), e -> callback.error(node, e));
    }

    /**
     * Whether the node advertises its identity in the subnet.
     */
    public void setNodeIdentity(boolean enabled, Subnet subnet, SetNodeBehaviourCallback callback) {
        // The subnet's network key index goes into the request as the two bytes convertIntToUint16
        // returns, ahead of the flag.
        byte[] index = Utils.convertIntToUint16(subnet.getNetKey().getKeyIndex());
        // The confirmed state is read from byte 2 of the status, not from byte 0 as in the other
        // settings.
        send(new byte[]{(byte) 0x80, 0x47, index[0], index[1], flag(enabled)}, 0x8048, s -> callback.success(node, s.get(2) == 1),
                e -> callback.error(node, e));
    }

    /**
     * The node's features and, where the database does not hold them yet, its vendor models.
     */
    public void getDeviceCompositionData(int page, GetDeviceCompositionDataCallback callback) {
        // The page is cast to a byte, so only 0 to 255 survive; 256 would be sent as 0. The status
        // is stored on the node before the callback runs, so the callback reads the updated
        // composition data and elements.
        send(new byte[]{(byte) 0x80, 0x08, (byte) page}, 0x02, s -> {
            ((NodeImpl) node).setCompositionData(s);
            callback.success(node, node.getDeviceCompositionData(), node.getElements());
        }, e -> callback.error(node, e));
    }

    public void setRelay(boolean enabled, int retransmitCount, int retransmitIntervalSteps, SetNodeBehaviourCallback callback) {
        // convertTransmitToByte packs the retransmission count and interval steps into one byte,
        // which is sent after the flag.
        send(new byte[]{(byte) 0x80, 0x27, flag(enabled), Utils.convertTransmitToByte(retransmitCount, retransmitIntervalSteps)}, 0x8028,
                s -> callback.success(node, s.get(0) == 1), e -> callback.error(node, e));
    }

    /**
     * How often and how far apart the node sends each of its messages.
     */
    public void setRetransmissionConfiguration(int retransmitCount, int retransmitIntervalSteps, NodeRetransmissionConfigurationCallback callback) {
        // The reply byte is split back apart: the low three bits are the count and the rest are
        // the interval steps, so 0x2A gives count 2 and steps 5. The & 0xFF stops a byte such as
        // 0xF9 from sign-extending; masked it yields 31 steps, unmasked it would yield -1.
        send(new byte[]{(byte) 0x80, 0x24, Utils.convertTransmitToByte(retransmitCount, retransmitIntervalSteps)}, 0x8025,
                s -> callback.success(node, s.get(0) & 0x07, (s.get(0) & 0xFF) >> 3), e -> callback.error(node, e));
    }

    /**
     * Every request except the factory reset goes through here, and the job is enqueued at once.
     * onStatus receives the reply buffer, which the lambdas read with absolute get calls.
     */
    private void send(byte[] request, int statusOpcode, Consumer<ByteBuffer> onStatus, Consumer<ErrorType> onError) {
        new ConfigurationJob((NodeImpl) node, request, statusOpcode, onStatus, onError).enqueue();
    }

    /**
     * Encodes the boolean as the request byte: 1 for true, 0 for false.
     */
    private static byte flag(boolean enabled) {
        return (byte) (enabled ? 1 : 0);
    }
}
