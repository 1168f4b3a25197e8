package com.starmicronics.starioextension;

/**
 * Adapter with empty bodies, so a client overrides only the callbacks it needs.
 */
public abstract class ConnectionCallback implements IConnectionCallback {
    @Override
    public void onConnected(ConnectResult connectResult) {}

    @Override
    public void onDisconnected() {}
}
