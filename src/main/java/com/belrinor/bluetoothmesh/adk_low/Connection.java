package com.belrinor.bluetoothmesh.adk_low;

public class Connection {
    private final ConnectionCallback callback;

    Connection(ConnectionCallback callback) {
        this.callback = callback;
    }
}
