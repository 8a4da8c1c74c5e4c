/*
 * Builds PeerConnectionParameters step by step, and each enable call returns the builder for
 * chaining. A flag that is never set stays false, so builder().build() gives a client with neither
 * video nor a data channel.
 */
package org.dalnetia.carrier.webrtc;

public class PeerConnectionParametersBuilder {
    private boolean videoCallEnabled;
    private boolean dataChannelEnabled;

    public static PeerConnectionParametersBuilder builder() {
        return new PeerConnectionParametersBuilder();
    }

    public PeerConnectionParametersBuilder enableVideo(boolean enable) {
        this.videoCallEnabled = enable;
        return this;
    }

    public PeerConnectionParametersBuilder enableData(boolean enable) {
        this.dataChannelEnabled = enable;
        return this;
    }

    public CarrierPeerConnectionClient.PeerConnectionParameters build() {
        return new CarrierPeerConnectionClient.PeerConnectionParameters(videoCallEnabled, dataChannelEnabled);
    }
}
