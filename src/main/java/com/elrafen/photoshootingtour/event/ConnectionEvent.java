package com.elrafen.photoshootingtour.event;

/**
 * Camera connection state change, posted on EventBus.
 */
public class ConnectionEvent {
    private boolean connected;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
