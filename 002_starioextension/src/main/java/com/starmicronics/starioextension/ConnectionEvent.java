package com.starmicronics.starioextension;

/**
 * Posted to the manager's Handler. Unlike the listener events it is delivered whether or not the
 * manager is still active, so a failed connect and a disconnect always reach their callback.
 */
class ConnectionEvent implements Runnable {
    enum ConnectionEventType {
        ConnectSuccess,
        ConnectFailure,
        ConnectFailureInUse,
        ConnectFailureInProcess,
        Disconnect
    }

    private final ConnectionEventType type;
    private final CallbackHolder holder;
    private final Object lock;

    ConnectionEvent(ConnectionEventType type, CallbackHolder holder, Object lock) {
        this.type = type;
        this.holder = holder;
        this.lock = lock;
    }

    @Override
    public void run() {
        synchronized (lock) {
            switch (type) {
            case ConnectSuccess:
                holder.onConnected(IConnectionCallback.ConnectResult.Success);
                break;
            case ConnectFailure:
                holder.onConnected(IConnectionCallback.ConnectResult.Failure);
                break;
            case ConnectFailureInUse:
                holder.onConnected(IConnectionCallback.ConnectResult.FailureInUse);
                break;
            case ConnectFailureInProcess:
                holder.onConnected(IConnectionCallback.ConnectResult.FailureInProcess);
                break;
            case Disconnect:
                holder.onDisconnected();
                break;
            }
        }
    }
}
