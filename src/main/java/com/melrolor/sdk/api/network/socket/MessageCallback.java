package com.melrolor.sdk.api.network.socket;

/**
 * Receives the JSON messages pushed through the customer-service socket.
 */
public interface MessageCallback {
    /**
     * Each pushed message arrives as an unparsed JSON string.
     */
    void onSocketMessage(String message);
}
