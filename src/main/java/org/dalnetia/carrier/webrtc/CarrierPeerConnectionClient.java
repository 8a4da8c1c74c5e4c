/*
 * Runs one WebRTC call at a time with one Carrier friend and carries the signalling as JSON inside
 * friend-invite messages. makeCall sends an invite. On the callee, onSignal records the peer and
 * reports it, and answerCall builds the peer connection and sends accept. The caller's accept
 * branch then builds its own connection, an optional data channel and the offer. The offer, answer
 * and ICE candidates flow through onSignal and the observer, and reject, bye, rejectCall and
 * hangupCall all end in closeCall. peerAddress is the shared state: it marks a call in progress
 * and is the target of every signal, and it is cleared first when a call closes.
 */
package org.dalnetia.carrier.webrtc;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dalnetia.carrier.AbstractCarrierHandler;
import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.exceptions.CarrierException;
import org.dalnetia.carrier.webrtc.call.CallHandler;
import org.dalnetia.carrier.webrtc.call.CallReason;
import org.dalnetia.carrier.webrtc.exception.WebrtcException;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One call at a time with one Carrier friend. The signals travel as JSON over the node's invite
 * channel: invite (video flag), accept, reject, offer (sdp), answer (sdp), candidate, bye. The caller
 * invites; the callee answers with accept; the caller then makes the peer connection and the offer.
 */
public class CarrierPeerConnectionClient {
    private static final String TAG = "CarrierPeerConnClient";

    /**
     * Capture size and rate handed to startCapture when a video call builds its peer connection:
     * 1280 by 720 at 30 frames per second.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final int VIDEO_FPS = 30;

    /**
     * Fixed per-client options: videoCallEnabled caps the video of every call, outgoing and
     * incoming, and dataChannelEnabled makes the caller open a data channel when the peer accepts.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean dataChannelEnabled;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean dataChannelEnabled) {
            this.videoCallEnabled = videoCallEnabled;
            this.dataChannelEnabled = dataChannelEnabled;
        }
    }

    /**
     * Package-visible so WebrtcClient.createInstance can tell whether its existing client serves
     * the same node.
     */
    final Carrier carrier;
    private final Context context;
    private final CallHandler callHandler;
    private final PeerConnectionParameters parameters;
    /**
     * One EGL context shared by the encoder and decoder factories, the renderers and the capture
     * thread, which all take their GL context from it.
     */
    private final EglBase eglBase = EglBase.create();
    private final PeerConnectionFactory factory;

    // the peer of the call in progress, null when there is none
    private String peerAddress;
    // whether the next outgoing call has video
    private boolean videoEnabled;
    // whether the call in progress has video
    private boolean callVideo;

    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private CameraVideoCapturer videoCapturer;
    private DataChannel dataChannel;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    /**
     * Engine callbacks for the current peer connection; they reach the call handler and the
     * signalling channel through this client's fields.
     */
    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "onIceConnectionChange: " + state);
            // Only CONNECTED, DISCONNECTED and FAILED are reported; CONNECTED is where the call
            // counts as active, so onIceConnected and then onActive fire there.
            switch (state) {
                case CONNECTED:
                    callHandler.onIceConnected();
                    callHandler.onActive();
                    break;
                case DISCONNECTED:
                    callHandler.onIceDisConnected();
                    break;
                case FAILED:
                    callHandler.onConnectionError("ICE connection failed");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate goes straight to the peer as a "candidate" signal, and the peer
            // rebuilds it from the same three fields in onSignal.
            signal(peerAddress, "type", "candidate", "sdpMid", candidate.sdpMid,
                    "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp);
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // Fires on the callee, where the caller's channel arrives; the caller made its own
            // channel in the accept branch, so on both sides dataChannel ends up set and messages
            // go to onDataMessage.
            Log.d(TAG, "onDataChannel");
            dataChannel = channel;
            channel.registerObserver(CarrierPeerConnectionClient.this::onDataMessage);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            Log.d(TAG, "onAddTrack: " + receiver.track().kind());
            // Only video tracks are kept, since they need a renderer; if renderVideo has not run
            // yet, it attaches the kept track later.
            if (receiver.track() instanceof VideoTrack) {
                remoteVideoTrack = (VideoTrack) receiver.track();
                if (remoteRenderer != null) {
                    remoteVideoTrack.addSink(remoteRenderer);
                }
            }
        }
    };

    public CarrierPeerConnectionClient(Context context, Carrier carrier, CallHandler callHandler,
                                       PeerConnectionParameters parameters) {
        // The application context is held so the client can outlive the activity that made it.
        this.context = context.getApplicationContext();
        this.carrier = carrier;
        this.callHandler = callHandler;
        this.parameters = parameters;
        this.videoEnabled = parameters.videoCallEnabled;

        // The factory must be initialized before it is built; both happen once per client, here in
        // the constructor.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.context)
                .createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        // Every friend-invite request on the node, from any friend, is parsed as a call signal.
        carrier.addHandler(new AbstractCarrierHandler() {
            @Override
            public void onFriendInviteRequest(Carrier carrier, String from, String data) {
                onSignal(from, data);
            }
        });
    }

    public void makeCall(String peerUserId) throws WebrtcException {
        // One call at a time: a second makeCall while peerAddress is set fails without sending
        // anything.
        if (peerAddress != null) {
            throw new WebrtcException("a call with " + peerAddress + " is in progress");
        }
        Log.d(TAG, "makeCall: " + peerUserId);
        peerAddress = peerUserId;
        // Example: with a client built with video but setVideoEnable(false) called first,
        // callVideo is false and the invite carries "video": false.
        callVideo = videoEnabled && parameters.videoCallEnabled;
        // send is used here rather than signal, so a failed invite clears peerAddress again and
        // surfaces as an exception instead of a handler callback.
        try {
            send(peerUserId, "type", "invite", "video", callVideo);
        } catch (CarrierException e) {
            peerAddress = null;
            throw new WebrtcException("invite " + peerUserId + " failed", e);
        }
    }

    public void answerCall() {
        if (peerAddress == null) {
            Log.e(TAG, "answerCall: no invite to answer");
            return;
        }
        Log.d(TAG, "answerCall: " + peerAddress);
        // The callee builds its connection before sending accept, so it is ready for the offer the
        // caller sends in reply.
        createPeerConnection();
        signal(peerAddress, "type", "accept");
    }

    public void rejectCall() {
        if (peerAddress == null) {
            return;
        }
        Log.d(TAG, "rejectCall: " + peerAddress);
        // closeCall clears peerAddress, so the target is copied first; the signal goes out after
        // local teardown, and a send failure reaches the handler as onConnectionError.
        String peer = peerAddress;
        closeCall();
        signal(peer, "type", "reject");
    }

    public void hangupCall() {
        if (peerAddress == null) {
            return;
        }
        Log.d(TAG, "hangupCall: " + peerAddress);
        // Same order as rejectCall, but the peer receives bye and reports NORMAL_HANGUP instead of
        // REJECT.
        String peer = peerAddress;
        closeCall();
        signal(peer, "type", "bye");
    }

    /**
     * Turns the camera track on or off in a call; before a call it decides whether the next
     * outgoing call has video.
     */
    public void setVideoEnable(boolean enable) {
        videoEnabled = enable;
        // No track exists before a call or in an audio-only call; then only the flag changes.
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    public void setAudioEnable(boolean enable) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    public void switchCamera() {
        // Null outside video calls and after closeCall; the outcome of the switch is only logged.
        if (videoCapturer == null) {
            return;
        }
        videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                Log.d(TAG, "switchCamera: front = " + isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Log.e(TAG, "switchCamera: " + errorDescription);
            }
        });
    }

    /**
     * Shows the local camera and the peer's video; tracks that come later are attached when they come.
     */
    public void renderVideo(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer) {
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        // Both renderers are initialized with the shared EGL context before any track is attached
        // to them; the local preview is mirrored.
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setMirror(true);
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        if (localVideoTrack != null) {
            localVideoTrack.addSink(localRenderer);
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.addSink(remoteRenderer);
        }
    }

    /**
     * Sends on the call's data channel; false when there is no open channel.
     */
    public boolean sendMessage(ByteBuffer data, boolean binary) {
        // Also false when DataChannel.send itself returns false for the buffer.
        return dataChannel != null && dataChannel.send(new DataChannel.Buffer(data, binary));
    }

    public String getPeerAddress() {
        return peerAddress;
    }

    private void onSignal(String from, String data) {
        try {
            JSONObject message = new JSONObject(data);
            String type = message.getString("type");
            Log.d(TAG, "onSignal(" + from + "): " + type);
            // An invite is the only signal accepted from someone who is not the current peer; a
            // second invite during a call is rejected at once and leaves the call as it is.
            if ("invite".equals(type)) {
                if (peerAddress != null) {
                    signal(from, "type", "reject");
                    return;
                }
                boolean isVideo = message.getBoolean("video");
                peerAddress = from;
                // The callee's video depends on the invite's flag and its own parameters, not on
                // setVideoEnable: an invite with video true to a client built without video gives
                // callVideo false. onInvite gets audioOnly as the inverse of the flag.
                callVideo = isVideo && parameters.videoCallEnabled;
                callHandler.onInvite(from, isVideo, !isVideo, false);
                return;
            }
            // Every other type must come from the current peer; anything else, including signals
            // that come after closeCall cleared peerAddress, is logged and dropped.
            if (!from.equals(peerAddress)) {
                Log.e(TAG, "onSignal: not in a call with " + from);
                return;
            }
            switch (type) {
                case "accept":
                    callHandler.onAnswer();
                    // Only the caller reaches this branch, so only it creates the data channel,
                    // and it does so before the offer so that the offer describes the channel.
                    createPeerConnection();
                    if (parameters.dataChannelEnabled) {
                        dataChannel = peerConnection.createDataChannel("data", new DataChannel.Init());
                        dataChannel.registerObserver(this::onDataMessage);
                    }
                    // Chain: create the offer, set it as the local description, and send it only
                    // after that succeeds.
                    peerConnection.createOffer(new SdpAdapter() {
                        @Override
                        public void onCreateSuccess(SessionDescription offer) {
                            peerConnection.setLocalDescription(new SdpAdapter() {
                                @Override
                                public void onSetSuccess() {
                                    signal(peerAddress, "type", "offer", "sdp", offer.description);
                                }
                            }, offer);
                        }
                    }, new MediaConstraints());
                    break;
                case "offer":
                    // The answer is created only after the remote offer is applied, since
                    // createAnswer works from it.
                    peerConnection.setRemoteDescription(new SdpAdapter() {
                        @Override
                        public void onSetSuccess() {
                            createAnswer();
                        }
                    }, new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp")));
                    break;
                case "answer":
                    // Last step of the exchange on the caller; a failure still reaches the handler
                    // through SdpAdapter.
                    peerConnection.setRemoteDescription(new SdpAdapter(),
                            new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")));
                    break;
                case "candidate":
                    // Rebuilt from the fields onIceCandidate sent; a missing field throws
                    // JSONException and the signal is only logged.
                    peerConnection.addIceCandidate(new IceCandidate(message.getString("sdpMid"),
                            message.getInt("sdpMLineIndex"), message.getString("candidate")));
                    break;
                case "reject":
                    // The connection is torn down before the handler learns why the call ended, so
                    // onConnectionClosed, when a connection existed, comes before onEndCall.
                    closeCall();
                    callHandler.onEndCall(CallReason.REJECT);
                    break;
                case "bye":
                    closeCall();
                    callHandler.onEndCall(CallReason.NORMAL_HANGUP);
                    break;
                default:
                    Log.e(TAG, "onSignal: unknown type " + type);
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing type, video, sdp or candidate field ends here; no reply
            // is sent. A bad invite leaves peerAddress unset because getBoolean fails before it is
            // assigned.
            Log.e(TAG, "onSignal: bad signal from " + from, e);
        }
    }

    private void onDataMessage(DataChannel.Buffer buffer) {
        Log.d(TAG, "onDataMessage: binary = " + buffer.binary);
        callHandler.onMessage(buffer.data, buffer.binary);
    }

    private void createAnswer() {
        // Same chain as the offer: create, set locally, then send.
        peerConnection.createAnswer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                peerConnection.setLocalDescription(new SdpAdapter() {
                    @Override
                    public void onSetSuccess() {
                        signal(peerAddress, "type", "answer", "sdp", answer.description);
                    }
                }, answer);
            }
        }, new MediaConstraints());
    }

    private void createPeerConnection() {
        // No ICE servers are configured, so only the candidates the device gathers by itself are
        // offered.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
        // Unified Plan semantics, in which each local track is added with addTrack and each remote
        // one is reported through onAddTrack.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(rtcConfig, peerConnectionObserver);

        // Every call sends audio; video is added only when callVideo is set.
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
        peerConnection.addTrack(localAudioTrack);

        if (callVideo) {
            videoCapturer = createCameraCapturer();
            // Without a camera the call goes on with audio only; callVideo keeps its value.
            if (videoCapturer == null) {
                Log.e(TAG, "createPeerConnection: no camera, the call goes on without video");
                return;
            }
            // The false argument marks the source as not a screencast.
            VideoSource videoSource = factory.createVideoSource(false);
            videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()),
                    context, videoSource.getCapturerObserver());
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            // If renderVideo already ran, the local preview is attached now; otherwise renderVideo
            // attaches it later.
            if (localRenderer != null) {
                localVideoTrack.addSink(localRenderer);
            }
            peerConnection.addTrack(localVideoTrack);
            videoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
        }
    }

    private CameraVideoCapturer createCameraCapturer() {
        // Picks the first front-facing camera, else the first camera of any kind, else null when
        // the device lists none.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }

    private void closeCall() {
        // Cleared first so that signals still arriving from the old peer are dropped and a new
        // call can start; capture is stopped before the capturer is disposed.
        peerAddress = null;
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "closeCall: stop capture error", e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        // Tracks, the channel and the renderers are only dropped here, so renderVideo has to run
        // again to show the next call.
        localAudioTrack = null;
        localVideoTrack = null;
        remoteVideoTrack = null;
        dataChannel = null;
        localRenderer = null;
        remoteRenderer = null;
        // onConnectionClosed fires only when a connection existed, so rejecting an invite that was
        // never answered does not report it.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
            callHandler.onConnectionClosed();
        }
    }

    private void send(String to, Object... keyValues) throws CarrierException {
        Map<String, Object> message = new HashMap<>();
        // keyValues alternate String keys and values, and an odd count throws
        // ArrayIndexOutOfBoundsException. Example: ("type", "offer", "sdp", s) gives
        // {"type":"offer","sdp":s}, with key order left to the HashMap.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put((String) keyValues[i], keyValues[i + 1]);
        }
        carrier.inviteFriend(to, new JSONObject(message).toString());
    }

    /**
     * For signals sent during a call: a send failure is logged and reported as onConnectionError
     * instead of being thrown, and the call is not closed.
     */
    private void signal(String to, Object... keyValues) {
        try {
            send(to, keyValues);
        } catch (CarrierException e) {
            Log.e(TAG, "signal to " + to + " failed", e);
            callHandler.onConnectionError(e.getMessage());
        }
    }

    /**
     * Base for the SDP callbacks above: successes do nothing unless overridden, and every create
     * or set failure is logged and passed to onConnectionError.
     */
    private class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "onCreateFailure: " + error);
            callHandler.onConnectionError(error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "onSetFailure: " + error);
            callHandler.onConnectionError(error);
        }
    }
}
