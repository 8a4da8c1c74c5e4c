// Stand-in for the WebRTC engine's SDP callbacks (native, cannot load on the JVM).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
