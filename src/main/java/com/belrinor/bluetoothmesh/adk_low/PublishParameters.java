/*
 * Holds one set of publication settings as plain mutable fields with getters and setters and no
 * checks, so any int, including a negative one, is stored and returned exactly as given; toString
 * renders all seven fields.
 */
package com.belrinor.bluetoothmesh.adk_low;

import java.util.Arrays;

public class PublishParameters {
    private int address;
    /**
     * Stays null until set; the getter hands back the stored array itself, so later changes to
     * that array by a caller also show up here.
     */
    private byte[] virtualAddress;
    private int appKeyIndex;
    private int ttl;
    private int period;
    /**
     * Count and interval share this one int, which the class keeps exactly as given and never
     * splits.
     */
    private int retransmissionCountAndInterval;
    private int friendshipCredentials;

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public byte[] getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(byte[] virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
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

    public int getRetransmissionCountAndInterval() {
        return retransmissionCountAndInterval;
    }

    public void setRetransmissionCountAndInterval(int retransmissionCountAndInterval) {
        this.retransmissionCountAndInterval = retransmissionCountAndInterval;
    }

    public int getFriendshipCredentials() {
        return friendshipCredentials;
    }

    public void setFriendshipCredentials(int friendshipCredentials) {
        this.friendshipCredentials = friendshipCredentials;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the virtual address byte by byte, or null when unset, instead of
        // the array's identity hash.
        return "PublishParameters{" +
                "address=" + address +
                ", virtualAddress=" + Arrays.toString(virtualAddress) +
                ", appKeyIndex=" + appKeyIndex +
                ", ttl=" + ttl +
                ", period=" + period +
                ", retransmissionCountAndInterval=" + retransmissionCountAndInterval +
                ", friendshipCredentials=" + friendshipCredentials +
                '}';
    }
}
