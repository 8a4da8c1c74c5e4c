/*
 * Declares what a call needs from a signalling service: connecting to a server, joining and
 * leaving rooms, sending a signal to one peer, and listing ICE servers.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * A signalling provider for socket calls.
 */
public interface RTCProvider {
    void connect(String url);

    void setSignalMessageCallback(SignalMessageCallback callback);

    void send(RtcSignal signal, String to) throws Exception;

    void joinRoom(String roomId);

    void disconnect();

    void leaveRoom(String roomId);

    List<PeerConnection.IceServer> getIceServers();
}
