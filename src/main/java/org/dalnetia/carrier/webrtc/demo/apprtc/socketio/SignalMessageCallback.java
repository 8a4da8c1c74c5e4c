package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

import org.dalnetia.carrier.webrtc.call.CallReason;

/**
 * Call events reported by a signalling provider.
 */
public interface SignalMessageCallback {
    void onEndCall(CallReason reason);

    void onIceConnected();

    void onIceDisConnected();

    /**
     * error is a text description; SocketCallManager only logs it.
     */
    void onConnectionError(String error);
}
