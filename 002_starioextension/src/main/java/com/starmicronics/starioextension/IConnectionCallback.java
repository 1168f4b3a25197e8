package com.starmicronics.starioextension;

/**
 * Receives the result of connect and the end of disconnect, on the thread of the manager's
 * Handler.
 */
public interface IConnectionCallback {
    enum ConnectResult {
        Success,
        Failure,
        /** The port is held by another user (port error code -100). */
        FailureInUse,
        /** A connect was already in process or connected. */
        FailureInProcess
    }

    void onConnected(ConnectResult connectResult);

    void onDisconnected();
}
