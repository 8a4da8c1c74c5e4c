package org.dalnetia.carrier.webrtc.call;

import java.nio.ByteBuffer;

/**
 * Callbacks of one call, made on the thread that delivers the Carrier signal or the engine event.
 */
public interface CallHandler {
    /**
     * The client passes audioOnly as the inverse of isVideo, and introduction as false.
     */
    void onInvite(String from, boolean isVideo, boolean audioOnly, boolean introduction);

    void onAnswer();

    void onActive();

    void onEndCall(CallReason reason);

    void onIceConnected();

    void onIceDisConnected();

    void onConnectionError(String description);

    void onConnectionClosed();

    void onMessage(ByteBuffer buffer, boolean binary);
}
