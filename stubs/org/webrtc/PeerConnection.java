// Stand-in for the WebRTC engine's peer connection (native, cannot load on the JVM): offers and answers
// are built from the tracks and data channels added (the o= line carries this connection's id) and are
// delivered synchronously. Connections of this JVM whose descriptions name each other are linked: the
// remote tracks and data channels show up through the observer and data channel messages go across.
// With both descriptions set the connection reports one local candidate; with a remote candidate added
// too, ICE is CONNECTED.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    private static final Map<Long, PeerConnection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public enum BundlePolicy { MAXBUNDLE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum IceTransportsType { ALL }

    public enum SignalingState { }

    public enum IceGatheringState { }

    /**
     * Only four states exist here; WebRTC also has NEW, CHECKING and CLOSED.
     */
    public enum IceConnectionState { CONNECTED, COMPLETED, DISCONNECTED, FAILED }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public boolean enableDtlsSrtp;
        public IceTransportsType iceTransportsType;

        /**
         * The other fields start null or false here, whereas WebRTC's constructor fills in
         * defaults.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // The callbacks this stand-in never fires have empty defaults.
    public interface Observer {
        default void onSignalingChange(SignalingState newState) {
        }

        void onIceConnectionChange(IceConnectionState newState);

        default void onIceConnectionReceivingChange(boolean receiving) {
        }

        default void onIceGatheringChange(IceGatheringState newState) {
        }

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        default void onAddStream(MediaStream stream) {
        }

        default void onRemoveStream(MediaStream stream) {
        }

        void onDataChannel(DataChannel dataChannel);

        default void onRenegotiationNeeded() {
        }

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final long id = NEXT_ID.incrementAndGet();
    private final Observer observer;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private IceConnectionState iceConnectionState;

    PeerConnection(Observer observer) {
        this.observer = observer;
        CONNECTIONS.put(id, this);
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        return senders.remove(sender);
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /**
     * The label and init are ignored here, unlike WebRTC, where they set the channel's label and
     * options.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        dataChannels.add(channel);
        return channel;
    }

    /**
     * The offer is returned synchronously on the caller's thread; WebRTC creates it asynchronously
     * and calls back on its signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("createAnswer: no remote offer set");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        gatherCandidate();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        link(sdp.description);
        sdpObserver.onSetSuccess();
        gatherCandidate();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * Only unregisters the connection and unlinks its data channels, where WebRTC's close also
     * shuts down its transports and media.
     */
    public void close() {
        CONNECTIONS.remove(id);
        for (DataChannel channel : dataChannels) {
            DataChannel remote = channel.peer;
            if (remote != null) {
                remote.peer = null;
                channel.peer = null;
            }
        }
    }

    /**
     * Holds only the o=, m=, mid and msid lines, without the codecs, ICE credentials and
     * fingerprints a WebRTC description carries.
     */
    private String buildSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=msid-semantic: WMS\r\n");
        int mid = 0;
        for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
            StringBuilder msids = new StringBuilder();
            for (RtpSender sender : senders) {
                if (sender.track().kind().equals(kind)) {
                    msids.append("a=msid:- ").append(sender.track().id()).append("\r\n");
                }
            }
            if (msids.length() > 0) {
                String payload = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? "111" : "96";
                sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                        .append("a=mid:").append(mid++).append("\r\n").append(msids);
            }
        }
        if (!dataChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid).append("\r\n");
        }
        return sdp.toString();
    }

    // Links to the connection the description names, when it is one of this JVM's.
    private void link(String sdp) {
        PeerConnection remote = null;
        List<String> trackIds = new ArrayList<>();
        boolean application = false;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("o=")) {
                try {
                    remote = CONNECTIONS.get(Long.parseLong(line.split(" ")[1]));
                } catch (RuntimeException e) {
                    remote = null;
                }
            } else if (line.startsWith("a=msid:")) {
                trackIds.add(line.substring(line.indexOf(' ') + 1));
            } else if (line.startsWith("m=application")) {
                application = true;
            }
        }
        if (remote == null || remote == this) {
            return;
        }
        for (RtpSender sender : remote.senders) {
            if (trackIds.contains(sender.track().id())) {
                observer.onAddTrack(new RtpReceiver(sender.track()), new MediaStream[] {new MediaStream()});
            }
        }
        if (application) {
            for (DataChannel remoteChannel : remote.dataChannels) {
                if (remoteChannel.peer == null) {
                    DataChannel channel = new DataChannel();
                    channel.peer = remoteChannel;
                    remoteChannel.peer = channel;
                    dataChannels.add(channel);
                    observer.onDataChannel(channel);
                }
            }
        }
    }

    private void gatherCandidate() {
        // Gathering waits for both descriptions and yields one loopback candidate; WebRTC starts
        // gathering once the local description is set and may report many.
        if (gathered || localDescription == null || remoteDescription == null) {
            return;
        }
        gathered = true;
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (10000 + id % 50000) + " typ host"));
        checkConnected();
    }

    private void checkConnected() {
        // Goes straight to CONNECTED once; WebRTC passes through CHECKING and connectivity checks
        // first.
        if (gathered && !remoteCandidates.isEmpty() && iceConnectionState == null) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
