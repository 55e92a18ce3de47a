package com.belrinor.bluetoothmesh.adk.notification_control.settings;

import com.belrinor.bluetoothmesh.adk.data_model.group.Group;
import com.belrinor.bluetoothmesh.adk.data_model.model.Address;
import com.belrinor.bluetoothmesh.adk.data_model.node.Node;
import com.belrinor.bluetoothmesh.adk.internal.BluetoothMeshImpl;

/**
 * Where and how a model publishes. The unassigned address means it does not publish.
 */
public class PublicationSettings {
    private Address address = new Address(0);
    private byte[] virtualAddress;
    private int appKeyIndex;
    private int ttl = 0xFF;
    private int period;
    private int retransmitCount;
    private int retransmitIntervalSteps;
    private boolean friendshipCredential;

    public PublicationSettings() {
    }

    /**
     * Publication to this device.
     */
    public PublicationSettings(int appKeyIndex) {
        this.address = new Address(BluetoothMeshImpl.getInstance().getMesh().getStack().mesh_stack_element_addr(0));
        this.appKeyIndex = appKeyIndex;
    }

    public PublicationSettings(Group group) {
        this.address = new Address(group.getAddress());
        this.appKeyIndex = group.getAppKey().getKeyIndex();
    }

    public PublicationSettings(Node node, int appKeyIndex) {
        this.address = new Address(node.getPrimaryElementAddress());
        this.appKeyIndex = appKeyIndex;
    }

    public PublicationSettings(byte[] virtualAddress, int appKeyIndex) {
        this.virtualAddress = virtualAddress;
        this.appKeyIndex = appKeyIndex;
    }

    public Address getAddress() {
        return address;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }

    public void setRetransmitCount(int retransmitCount) {
        this.retransmitCount = retransmitCount;
    }

    public int getRetransmitIntervalSteps() {
        return retransmitIntervalSteps;
    }

    public void setRetransmitIntervalSteps(int retransmitIntervalSteps) {
        this.retransmitIntervalSteps = retransmitIntervalSteps;
    }

    public boolean getFriendshipCredential() {
        return friendshipCredential;
    }

    public void setFriendshipCredential(boolean friendshipCredential) {
        this.friendshipCredential = friendshipCredential;
    }
}
