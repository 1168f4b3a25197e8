package com.starmicronics.starioextension;

/**
 * Receives the result of connect and the end of disconnect, on the thread of the manager's
 * Handler.
 */
public interface IConnectionCallback {
    enum ConnectResult {
        Success,
        Failure,
        AlreadyConnected
    }

    void onConnected(ConnectResult connectResult);

    void onDisconnected();
}
