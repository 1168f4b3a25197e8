package com.starmicronics.starioextension;

/**
 * Holds the callback given to connect or disconnect, of either kind. A null callback receives
 * nothing.
 */
class CallbackHolder {
    private final IConnectionCallback callback;

    CallbackHolder(IConnectionCallback callback) {
        this.callback = callback;
    }

    void onConnected(IConnectionCallback.ConnectResult connectResult) {
        if (callback != null) {
            callback.onConnected(connectResult);
        }
    }

    void onDisconnected() {
        if (callback != null) {
            callback.onDisconnected();
        }
    }
}
