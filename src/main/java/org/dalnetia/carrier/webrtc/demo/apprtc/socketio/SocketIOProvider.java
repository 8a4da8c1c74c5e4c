/*
 * Signals one-to-one audio calls over a Socket.IO connection and drives a WebRTC peer connection
 * from the messages it exchanges. makeCall (caller) and answerCall (callee) each record a Call and
 * connect. On connect, the caller pushes a notification to the friend while the callee sends an
 * accept action. The peer that receives accept builds the peer connection and sends an offer,
 * handleOffer answers it, handleAnswer applies the answer, and ICE candidates flow both ways.
 * Every outgoing RtcSignal passes through send, which emits only in CONNECTED_TO_ROOM and
 * otherwise queues until a connectToRoom event for this user flushes the queue; cleanupCall
 * releases the peer connection, call record and socket together, so each new call opens a fresh
 * socket.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.exceptions.CarrierException;
import org.dalnetia.carrier.webrtc.call.CallReason;
import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.PushUtil;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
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
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SocketIOProvider - WebRTC signaling provider implementation using Socket.IO
 * for real-time communication. Handles call management, WebRTC connection
 * establishment, and signaling message exchange between peers.
 */
public class SocketIOProvider implements RTCProvider {
    private static final String TAG = "SocketIOProvider";
    /**
     * Signaling server address, read from the apprtc.signal.url system property with a fallback;
     * the no-argument connect always uses it, and connect(String) uses it when given null.
     */
    private static final String SERVER_URL = System.getProperty("apprtc.signal.url", "https://signal.example:3002");
    /**
     * Bounds both the Socket.IO client's own reconnection attempts in connect() and the manual
     * retries counted by handleConnectionError.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Failures counted since the last successful connect; EVENT_CONNECT resets it to 0 and
     * handleConnectionError increments it before deciding whether to retry.
     */
    private int retryCount = 0;

    // Core Socket.IO client for signaling communication
    private Socket socket;
    /**
     * Filled by setupIceServers from the constructor; getIceServers and createPeerConnection
     * refill it only when it is empty, so entries are not appended twice.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Receives ICE state changes and call-end notices; may be null, and each use checks for that
     * first.
     */
    private SignalMessageCallback signalCallback;
    /**
     * The single call in progress, replaced by makeCall, answerCall and handleOffer and set to
     * null only by cleanupCall; socket and WebRTC callbacks read it, so it may be null whenever a
     * message arrives.
     */
    private Call currentCall;
    /**
     * The most recently created local audio track, from either createAndSendOffer or handleOffer;
     * setAudioEnable toggles it.
     */
    private AudioTrack localAudioTrack;

    // Queue for storing signaling tasks when socket is not connected
    private final List<SignalTask> pendingTasks = new ArrayList<>();

    // Represents a pending signaling task to be sent when socket is ready
    private static class SignalTask {
        final String friendId;
        final RtcSignal signal;

        SignalTask(String friendId, RtcSignal signal) {
            this.friendId = friendId;
            this.signal = signal;
        }
    }

    /**
     * Turns outgoing RtcSignal objects into the JSON string carried in a message's data field and
     * parses incoming ones back, so both directions share one format.
     */
    private final Gson gson = new Gson();

    /**
     * Defines the possible states of the signaling provider:
     * DISCONNECTED - Initial state, no connection
     * CONNECTING - Attempting to connect
     * CONNECTED - Socket connected but not in room
     * CONNECTED_TO_ROOM - Socket connected and in call room
     */
    public enum ProviderStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CONNECTED_TO_ROOM
    }

    // Initialize in DISCONNECTED state
    private ProviderStatus status = ProviderStatus.DISCONNECTED;

    /**
     * Constructor initializes the provider with necessary components:
     * - Context and Carrier instance for network operations
     * - PeerConnectionFactory for WebRTC
     * - EGL context for video rendering
     */
    private final Carrier carrier;

    private final Context context;
    /**
     * Built once in the constructor and used for every peer connection, audio source and audio
     * track.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * EGL context shared by the video encoder and decoder factories.
     */
    private EglBase eglBase;

    /**
     * Any failure while fetching the Carrier instance, building the factory or adding ICE servers
     * is logged and rethrown as a RuntimeException, so construction either completes fully or
     * fails; the factory exists before any peer connection can be created.
     */
    public SocketIOProvider(Context context) {
        this.context = context;
        try {
            this.carrier = CarrierClient.getInstance(context).getCarrier();
            initializePeerConnectionFactory();
            setupIceServers();
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize", e);
            throw new RuntimeException("Failed to initialize", e);
        }
    }

    /**
     * Creates and sends an offer on the given peer connection:
     * 1. Adds local audio track
     * 2. Configures audio options for negotiation
     * 3. Creates offer and adjusts its SDP
     * 4. Sets local description and sends the offer
     */
    private void createAndSendOffer(PeerConnection peerConnection, String friendId, String callId) {
        // Create and add local audio track
        AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
        // A fresh audio source and track are created for each offer, and the track is kept so
        // setAudioEnable can mute it.
        AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
        peerConnection.addTrack(audioTrack);
        localAudioTrack = audioTrack;

        // Configure audio options for negotiation
        MediaConstraints constraints = new MediaConstraints();
        // OfferToReceiveAudio true with OfferToReceiveVideo false makes the offer audio-only; the
        // call's hasVideo flag is not consulted here.
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        );
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")
        );

        // Add optimal audio codec settings
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googCodecPreference", "opus/48000/2")
        );
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googDscp", "true")
        );
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googIPv6", "true")
        );

        // Create offer and set up signaling
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The SDP is edited as text before use, and the same edited text is both set
                // locally and sent, so both peers see an identical offer.
                String modifiedSdp = sdp.description;

                // replace substitutes every literal occurrence; a bare WMS line gains the stream
                // id stream0, and a line differing even in spacing is left unchanged.
                modifiedSdp = modifiedSdp.replace(
                        "a=msid-semantic: WMS\r\n",
                        "a=msid-semantic: WMS stream0\r\n"
                );

                // Inserts an a=extmap-allow-mixed line directly before each a=group:BUNDLE line.
                modifiedSdp = modifiedSdp.replace(
                        "a=group:BUNDLE",
                        "a=extmap-allow-mixed\r\na=group:BUNDLE"
                );


                // replaceAll takes a regex, and . does not match line terminators, so .* consumes
                // only the rest of the audio m-line up to its \r\n; the payload list becomes the
                // fixed one and the following lines stay intact. An m-line with another port or
                // profile is not matched.
                modifiedSdp = modifiedSdp.replaceAll(
                        "m=audio 9 UDP/TLS/RTP/SAVPF .*",
                        "m=audio 9 UDP/TLS/RTP/SAVPF 111 63 9 102 0 8 13 110 126");

                SessionDescription modifiedOffer = new SessionDescription(sdp.type, modifiedSdp);

                // The local description is applied without waiting for its observer, and the offer
                // is sent right after.
                peerConnection.setLocalDescription(new SimpleSdpObserver(), modifiedOffer);

                // Create signal message object
                RtcSignal rtcSignal = new RtcSignal();
                rtcSignal.setType(RtcSignal.Type.OFFER);
                rtcSignal.setCallId(callId);
                rtcSignal.setOptions(new String[]{"audio"});
                rtcSignal.setSdp(modifiedSdp);

                try {
                    // send either emits the offer at once or queues it when the socket is not yet
                    // in the room.
                    send(rtcSignal, friendId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send offer", e);
                }
            }
        }, constraints);
    }

    /**
     * Handles ICE candidate messages from the remote peer:
     * 1. Validates peer connection state
     * 2. Processes candidate information
     * 3. Adds candidate to WebRTC connection
     */
    private void handleCandidate(RtcSignal signal) {
        // Candidates arriving before a peer connection exists are dropped, not buffered for later.
        if (currentCall == null || currentCall.getPeerConnection() == null) {
            Log.e(TAG, "Cannot handle candidate - no active call or peer connection");
            return;
        }

        try {
            // A signal may carry several candidates; a null array adds none, and a null entry or
            // one without text is skipped without ending the loop.
            RtcSignal.IceCandidate[] candidates = signal.getCandidates();
            if (candidates != null) {
                for (RtcSignal.IceCandidate candidate : candidates) {
                    if (candidate == null) {
                        Log.e(TAG, "Received null ICE candidate");
                        continue;
                    }

                    String candidateStr = candidate.getCandidate();
                    if (candidateStr == null) {
                        // Try to get the candidate from sdp field if candidate field is null
                        candidateStr = candidate.getSdp();
                    }

                    if (candidateStr == null) {
                        Log.e(TAG, "ICE candidate has null SDP");
                        continue;
                    }

                    Log.d(TAG, "Adding ICE candidate: " + candidateStr);
                    String sdpMid = candidate.getSdpMid();
                    if (sdpMid == null) {
                        sdpMid = "0"; // Default to audio track
                    }

                    IceCandidate iceCandidate = new IceCandidate(
                            sdpMid,
                            candidate.getSdpMLineIndex(),
                            candidateStr
                    );

                    // An exception from any candidate reaches the catch below and ends processing
                    // of the rest of this signal's candidates.
                    currentCall.getPeerConnection().addIceCandidate(iceCandidate);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling ICE candidate", e);
        }
    }

    /**
     * Handles connection hangup notification:
     * 1. Cleans up local resources
     * 2. Notifies application of call end
     */
    private void handleHangup(String fromId) {
        // Cleanup runs before the callback, so currentCall is already cleared when onEndCall
        // fires; a hangup reports CallReason.REJECT, while a BYE reports NORMAL_HANGUP. fromId is
        // not used.
        cleanupCall();
        if (signalCallback != null) {
            signalCallback.onEndCall(CallReason.REJECT);
        }
    }

    @Override
    public void connect(String url) {
        // Unlike connect(), this variant sets no timeout, transports or reconnection limit and
        // adds no connect_error or disconnect handler; only exceptions thrown while building the
        // socket reach handleConnectionError.
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;

            // Use provided URL or default SERVER_URL
            String serverUrl = url != null ? url : SERVER_URL;
            // The new socket replaces whatever the field held before; forceNew asks IO.socket for
            // a separate connection rather than a shared one.
            socket = IO.socket(serverUrl, options);

            // Listeners are registered before connect, so the EVENT_CONNECT handler is in place
            // when the connection opens.
            setupSocketListeners();
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Socket connection error", e);
            handleConnectionError();
        }
    }

    /**
     * Sets up signaling channel for WebRTC communication:
     * 1. Creates socket.io client
     * 2. Sets up event listeners for WebRTC signals
     * 3. Handles connection state changes
     */
    public void connect() {
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            // With these options a failing server gets a 20 s connect timeout, a 2 s delay between
            // automatic reconnections and at most MAX_RETRY_COUNT (3) of them, trying websocket
            // before long polling.
            options.timeout = 20000;
            options.reconnectionDelay = 2000;
            options.reconnectionAttempts = MAX_RETRY_COUNT;
            options.transports = new String[]{"websocket", "polling"};

            socket = IO.socket(SERVER_URL, options);

            // Log connection errors and retry
            socket.on("connect_error", args -> {
                // args[0] is logged as is and inspected further only when it is an Exception.
                Log.e(TAG, "Socket connection error details: " + args[0]);
                if (args[0] instanceof Exception) {
                    Exception e = (Exception) args[0];
                    Log.e(TAG, "Connection error stack trace:", e);
                    // When the error message contains server error, the handler sleeps 5 s on the
                    // socket's event thread before counting the failure, so that thread handles
                    // nothing else meanwhile.
                    if (e.getMessage() != null && e.getMessage().contains("server error")) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // Every connect_error counts toward retryCount, whatever its cause.
                handleConnectionError();
            });

            // Add disconnect handler
            socket.on("disconnect", args -> {
                Log.d(TAG, "Socket disconnected with reason: " + (args.length > 0 ? args[0] : "unknown"));
                // A disconnect triggers a manual retry only while fewer than MAX_RETRY_COUNT
                // failures are counted; the delayed retry does nothing if socket has since been
                // set to null.
                if (retryCount < MAX_RETRY_COUNT) {
                    handleConnectionError();
                }
            });

            // The shared listeners are added after the connect_error and disconnect handlers, all
            // before connect.
            setupSocketListeners();
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Socket connection error", e);
            e.printStackTrace();
            handleConnectionError();
        }
    }

    @Override
    public void setSignalMessageCallback(SignalMessageCallback callback) {
        // Replaces any earlier callback; null stops ICE and call-end notifications.
        this.signalCallback = callback;
    }

    @Override
    public void send(RtcSignal signal, String to) throws Exception {
        // The signal is wrapped twice: Gson turns it into a JSON string, which is stored as a
        // string value under data next to the sender id; the message listener reverses exactly
        // this.
        String json = gson.toJson(signal);
        JSONObject dataToSend = new JSONObject();
        dataToSend.put("data", json);
        dataToSend.put("sender", getCurrentUserId());

        Log.d(TAG, "Sending RtcSignal: " + json);

        // Only CONNECTED_TO_ROOM emits; every other status appends the signal to pendingTasks in
        // order, and DISCONNECTED also opens a new connection through the no-argument connect. The
        // to argument is kept in the queued task but is not part of the emitted payload.
        switch (status) {
            case CONNECTED_TO_ROOM:
                socket.emit("message", dataToSend);
                break;
            case CONNECTING:
            case CONNECTED:
            case DISCONNECTED:
                Log.d(TAG, "Socket not ready, queueing message");
                pendingTasks.add(new SignalTask(to, signal));
                if (status == ProviderStatus.DISCONNECTED) {
                    connect();
                }
                break;
        }
    }

    @Override
    public void joinRoom(String roomId) {
        JSONObject data = new JSONObject();
        try {
            // The channel name is upper-cased, so room ids differing only in case join the same
            // room; a null roomId throws NullPointerException, which the JSONException catch does
            // not handle.
            data.put("channel", roomId.toUpperCase());
            data.put("sender", getCurrentUserId());
            Log.d(TAG, "Joining room with data: " + data);
            // With a null socket this throws to the caller; makeCall and answerCall call it only
            // while the socket exists and is connected.
            socket.emit("joinRoom", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error joining room", e);
        }
    }

    public void setAudioEnable(boolean enable) {
        // Has no effect before the first track is created.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    /**
     * Marks the call CALLING, which makes the EVENT_CONNECT handler send a push notification
     * instead of an accept; hasVideo is stored, but the offer stays audio-only.
     */
    public void makeCall(String friendId, boolean hasVideo) {
        this.currentCall = new Call(friendId, hasVideo);
        currentCall.setState(Call.CallState.CALLING);
        // Without a live socket the room is entered through the connection flow; with one, the
        // call id serves directly as the room id.
        if (this.socket == null || !this.socket.connected()) {
            connect();
        } else {
            joinRoom(currentCall.getCallId());
        }
    }

    @Override
    public void disconnect() {
        // Does nothing without a call. The BYE goes through send before cleanupCall, because
        // cleanup clears currentCall and releases the socket; outside the room the BYE is only
        // queued.
        if (currentCall != null) {
            RtcSignal signal = new RtcSignal();
            signal.setType(RtcSignal.Type.BYE);
            signal.setCallId(currentCall.getCallId());
            signal.setReason("normal");

            try {
                send(signal, currentCall.getFriendId());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send bye signal", e);
            }

            cleanupCall();
        }
    }

    @Override
    public void leaveRoom(String roomId) {
        // Only the sender id is sent, and the roomId argument is not part of the payload; like
        // joinRoom, this needs a non-null socket.
        JSONObject data = new JSONObject();
        try {
            data.put("sender", getCurrentUserId());
            socket.emit("leaveRoom", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error leaving room", e);
        }
    }

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        // Refills the list when empty and returns the field itself, not a copy.
        if (iceServers.isEmpty()) {
            setupIceServers();
        }
        return iceServers;
    }

    /**
     * Registers the handlers that move status forward and route traffic. EVENT_CONNECT sets
     * CONNECTED, queues an online event, announces the call's channel and then either accepts or
     * pushes. message hands parsed signals to handleSignalMessage. connectToRoom for this user
     * sets CONNECTED_TO_ROOM and flushes the queue, and disconnectToRoom for this user ends the
     * call.
     */
    private void setupSocketListeners() {
        // Socket connection established successfully
        socket.on(Socket.EVENT_CONNECT, args -> {
            Log.d(TAG, "Socket connected");
            // Connected but not yet in a room, so send queues the online event below rather than
            // emitting it.
            status = ProviderStatus.CONNECTED;
            retryCount = 0;

            try {
                // Send online status notification
                RtcSignal onlineSignal = new RtcSignal();
                onlineSignal.setType(RtcSignal.Type.EVENT);
                // Without a call, the online event carries empty call and friend ids.
                onlineSignal.setCallId(currentCall != null ? currentCall.getCallId() : "");
                onlineSignal.setEvent("online");
                send(onlineSignal, currentCall != null ? currentCall.getFriendId() : "");

                // Join channel for call identification
                JSONObject channelData = new JSONObject();
                channelData.put("channel", currentCall != null ? currentCall.getCallId() : "");
                channelData.put("sender", getCurrentUserId());
                // new-channel uses the call id as the channel; status reaches CONNECTED_TO_ROOM
                // only through the connectToRoom listener below.
                socket.emit("new-channel", channelData);
                Log.d(TAG, "Joined new channel: " + channelData);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send online event", e);
            }

            // A call cleaned up meanwhile leaves nothing to accept or push
            if (currentCall == null) return;
            Log.d(TAG, "Current call state: " + currentCall.getState());

            // Handle call initiation flow
            if (currentCall.getState() != Call.CallState.CALLING) {
                // Receiver accepts incoming call
                RtcSignal acceptSignal = new RtcSignal();
                // Any state other than CALLING, such as the RINGING set by answerCall, means this
                // side is answering, so it announces acceptance; send queues it until the room is
                // joined.
                acceptSignal.setType(RtcSignal.Type.ACTION);
                acceptSignal.setAction("accept");
                acceptSignal.setCallId(currentCall.getCallId());
                acceptSignal.setOptions(new String[]{"audio"});

                try {
                    send(acceptSignal, currentCall.getFriendId());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send accept signal", e);
                }
            } else {
                // Caller initiates call
                try {
                    // The push carries the caller's id, name and the call id; a failure is logged
                    // and shown as a toast but does not stop the flow.
                    String payload = PushUtil.buildPayload(
                            getCurrentUserId(),
                            getCurrentUserName(),
                            currentCall.getCallId(),
                            false
                    );
                    Log.d(TAG, "payload: " + payload);
                    PushUtil.push(currentCall.getFriendId(), payload);
                } catch (Exception e) {
                    Log.e(TAG, "Push notification failed", e);
                    XToastUtils.error("call push error.");
                }

                // Process any pending signal tasks
                handlePendingTasks();
            }
        });

        // Handle incoming signaling messages
        socket.on("message", args -> {
            try {
                // Each message must be a JSONObject with string fields sender and data; any other
                // shape throws, is logged and the message is dropped.
                JSONObject msg = (JSONObject) args[0];
                String sender = msg.getString("sender");
                String dataStr = msg.getString("data");

                // handleSignalMessage rejects a null result.
                RtcSignal signal = gson.fromJson(dataStr, RtcSignal.class);
                handleSignalMessage(signal, sender);
            } catch (Exception e) {
                Log.e(TAG, "Error handling message", e);
            }
        });

        // Handle room connection confirmation
        socket.on("connectToRoom", args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "connectToRoom: " + data);
                // Only the event naming this user changes status, and events about other members
                // are only logged. Setting status first lets the flush emit each queued signal
                // instead of queueing it again.
                if (data.getString("sender").equals(carrier.getUserId())) {
                    Log.d(TAG, "Connected to room");
                    status = ProviderStatus.CONNECTED_TO_ROOM;
                    handlePendingTasks();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling room connection", e);
            }
        });

        // Handle room disconnection
        socket.on("disconnectToRoom", args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "disconnectToRoom: " + data);
                String sender = data.getString("sender");

                // This user's own departure from the room ends the call through disconnect;
                // another member leaving changes nothing here.
                if (sender.equals(getCurrentUserId())) {
                    Log.d(TAG, "I am leaving room: " + sender);
                    disconnect();
                } else {
                    Log.d(TAG, "Someone leaves room: " + sender);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling room disconnection", e);
            }
        });

        // Errors are only logged and do not count toward retryCount.
        socket.on("error", args -> {
            if (args != null && args.length > 0) {
                Log.d(TAG, "Args: " + args[0].toString());
            }
        });
    }

    /**
     * Handles various types of WebRTC signaling messages:
     * OFFER - Initial connection request
     * ANSWER - Response to offer
     * CANDIDATE - ICE candidate information
     * HANGUP - End call signal
     * ACTION - Control messages (accept)
     * BYE - Remote peer left the call
     */
    private void handleSignalMessage(RtcSignal signal, String fromId) {
        if (signal == null) {
            Log.e(TAG, "Received null signal");
            return;
        }

        Log.d(TAG, "Handling signal: " + signal.getType() + " from: " + fromId);
        try {
            // A null type makes the switch throw NullPointerException, which the catch below logs.
            switch (signal.getType()) {
                case OFFER:
                    handleOffer(signal, fromId);
                    // UI updates go through the static CallFragment.INSTANCE and are skipped when
                    // no call screen exists.
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                    }
                    break;
                case ANSWER:
                    handleAnswer(signal);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                    }
                    break;
                case CANDIDATE:
                    handleCandidate(signal);
                    break;
                case HANGUP:
                    handleHangup(fromId);
                    if (CallFragment.INSTANCE != null) {
                        CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.disconnected);
                    }
                    break;
                case ACTION:
                    if ("accept".equals(signal.getAction())) {
                        if (CallFragment.INSTANCE != null) {
                            CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
                            // The caller's call screen did not start its audio when it opened (a
                            // calling destination is cached), so start it now, as the Carrier path does.
                            CallFragment callFragment = CallFragment.INSTANCE;
                            MainActivity.runOnMainThread(() -> callFragment.startCall());
                        }

                        // The side receiving accept creates the peer connection and sends the
                        // offer to fromId under the call id carried by the accept signal.
                        PeerConnection peerConnection = createPeerConnection();
                        currentCall.setPeerConnection(peerConnection);
                        createAndSendOffer(peerConnection, fromId, signal.getCallId());
                    }
                    break;
                case BYE:
                    // handleBye releases the call first; only then is the call screen dismissed.
                    handleBye(signal, fromId);
                    if (CallFragment.INSTANCE != null) {
                        // disconnect pops the navigation back stack, which must happen on the main thread
                        CallFragment callFragment = CallFragment.INSTANCE;
                        MainActivity.runOnMainThread(() -> callFragment.disconnect());
                    }
                    break;
                default:
                    Log.w(TAG, "Unhandled signal type: " + signal.getType());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling message", e);
        }
    }

    /**
     * Creates a new WebRTC PeerConnection with configured parameters:
     * 1. Sets up ICE servers configuration
     * 2. Configures WebRTC parameters (bundle policy, SDP semantics, etc.)
     * 3. Implements PeerConnection.Observer for handling connection events
     * 4. Handles ICE connection state changes, candidates, and media tracks
     *
     * @return The created PeerConnection instance
     */
    private PeerConnection createPeerConnection() {
        // Create RTC configuration with ICE servers
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // MAXBUNDLE carries all media on one transport, UNIFIED_PLAN matches the addTrack calls,
        // and GATHER_CONTINUALLY keeps producing candidates after the first round, each sent
        // through onIceCandidate.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;

        // Ensure ICE servers are configured
        if (iceServers.isEmpty()) {
            // The list given to the RTCConfiguration constructor is this same field, so refilling
            // it and assigning it again leaves the configuration holding the filled list.
            setupIceServers();
        }
        rtcConfig.iceServers = iceServers;

        return peerConnectionFactory.createPeerConnection(
                rtcConfig,
                new PeerConnection.Observer() {
                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                        Log.d(TAG, "onSignalingChange: " + signalingState);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);
                        // State changes are forwarded only when a callback is set; CONNECTED and
                        // COMPLETED both count as connected, and FAILED also tears the call down.
                        if (signalCallback != null) {
                            switch (iceConnectionState) {
                                case CONNECTED:
                                case COMPLETED:
                                    signalCallback.onIceConnected();
                                    break;
                                case DISCONNECTED:
                                    signalCallback.onIceDisConnected();
                                    break;
                                case FAILED:
                                    signalCallback.onConnectionError("ICE connection failed");
                                    cleanupCall();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onIceConnectionReceivingChange(boolean b) {
                        Log.d(TAG, "onIceConnectionReceivingChange: " + b);
                    }

                    @Override
                    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                        Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        Log.d(TAG, "onIceCandidate: " + iceCandidate.toString());
                        // Each locally gathered candidate goes out as its own CANDIDATE signal
                        // with a one-element array, the form handleCandidate iterates; candidates
                        // arriving after cleanup are dropped.
                        if (currentCall != null) {
                            RtcSignal signal = new RtcSignal();
                            signal.setType(RtcSignal.Type.CANDIDATE);
                            signal.setCallId(currentCall.getCallId());
                            signal.setHasVideo(currentCall.hasVideo());

                            RtcSignal.IceCandidate candidate = new RtcSignal.IceCandidate();
                            candidate.setSdpMid(iceCandidate.sdpMid);
                            candidate.setSdpMLineIndex(iceCandidate.sdpMLineIndex);
                            candidate.setCandidate(iceCandidate.sdp);

                            signal.setCandidates(new RtcSignal.IceCandidate[]{candidate});

                            try {
                                send(signal, currentCall.getFriendId());
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to send ICE candidate", e);
                            }
                        }
                    }

                    // The remaining observer events are only logged.
                    @Override
                    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                        Log.d(TAG, "onIceCandidatesRemoved");
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        Log.d(TAG, "onAddStream");
                    }

                    @Override
                    public void onRemoveStream(MediaStream mediaStream) {
                        Log.d(TAG, "onRemoveStream");
                    }

                    @Override
                    public void onDataChannel(DataChannel dataChannel) {
                        Log.d(TAG, "onDataChannel");
                    }

                    @Override
                    public void onRenegotiationNeeded() {
                        Log.d(TAG, "onRenegotiationNeeded");
                    }

                    @Override
                    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                        Log.d(TAG, "onAddTrack");
                    }
                });
    }

    /**
     * Initializes WebRTC components required for peer connections:
     * 1. Initializes WebRTC options
     * 2. Creates EGL context for video rendering
     * 3. Sets up video encoder/decoder factories
     * 4. Creates PeerConnectionFactory instance
     */
    private void initializePeerConnectionFactory() {
        // The EGL context comes first because both video factories below take its context.
        eglBase = EglBase.create();

        PeerConnectionFactory.InitializationOptions initOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions();
        // PeerConnectionFactory.initialize runs before the builder creates a factory.
        PeerConnectionFactory.initialize(initOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(
                eglBase.getEglBaseContext());

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Simple SDP observer for handling WebRTC session description operations
     * Provides empty implementations of callback methods
     */
    private static class SimpleSdpObserver implements SdpObserver {
        /**
         * All four callbacks are empty, so operations given this observer report nothing; the
         * offer paths override onCreateSuccess, and onCreateFailure where they need it.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }
    }

    /**
     * Processes incoming call offers:
     * 1. Creates call object with peer information
     * 2. Establishes peer connection
     * 3. Sets up remote description
     * 4. Creates and sends answer
     */
    private void handleOffer(RtcSignal signal, String fromId) {
        try {
            if (signal.getType() == RtcSignal.Type.OFFER) {
                // Create new Call instance
                currentCall = new Call(fromId, signal.isHasVideo());
                currentCall.setCallId(signal.getCallId());

                // Create peer connection
                PeerConnection peerConnection = createPeerConnection();
                currentCall.setPeerConnection(peerConnection);

                // Add local audio track
                AudioSource audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
                // The local track is added before the remote offer is applied, so the answer
                // created below can include it as a sending track.
                peerConnection.addTrack(audioTrack);
                localAudioTrack = audioTrack;

                // Set remote description (offer)
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.OFFER,
                        signal.getSdp()
                );
                // createAnswer is issued without waiting for this observer's result.
                peerConnection.setRemoteDescription(new SimpleSdpObserver(), sdp);

                // Create answer
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
                );

                peerConnection.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        // Set local description
                        peerConnection.setLocalDescription(new SimpleSdpObserver(), answer);

                        // Send answer
                        RtcSignal answerSignal = new RtcSignal();
                        answerSignal.setType(RtcSignal.Type.ANSWER);
                        answerSignal.setCallId(signal.getCallId());
                        answerSignal.setSdp(answer.description);

                        try {
                            send(answerSignal, fromId);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to send answer", e);
                        }
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        Log.e(TAG, "Create answer failed: " + error);
                    }

                    @Override
                    public void onSetSuccess() {
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Log.e(TAG, "Set answer failed: " + error);
                    }
                }, constraints);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling offer", e);
        }
    }

    /**
     * Processes incoming answers:
     * 1. Validates current call state
     * 2. Sets remote description from answer
     */
    private void handleAnswer(RtcSignal signal) {
        // An answer arriving with no call or no peer connection is ignored without a log.
        if (currentCall != null && currentCall.getPeerConnection() != null) {
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.ANSWER,
                    signal.getSdp()
            );
            currentCall.getPeerConnection().setRemoteDescription(new SimpleSdpObserver(), sdp);
        }
    }


    /**
     * Handles bye notification from the remote peer:
     * 1. Cleans up local resources
     * 2. Notifies application of call end
     */
    private void handleBye(RtcSignal signal, String fromId) {
        Log.d(TAG, "Received bye signal from: " + fromId);

        // Clean up peer connection
        if (currentCall != null && currentCall.getPeerConnection() != null) {
            // Tracks are removed and the connection closed here, and the field is cleared so
            // cleanupCall does not close it again.
            PeerConnection peerConnection = currentCall.getPeerConnection();

            // remove tracks
            List<RtpSender> senders = peerConnection.getSenders();
            for (RtpSender sender : senders) {
                peerConnection.removeTrack(sender);
            }

            // close connection
            peerConnection.close();
            currentCall.setPeerConnection(null);
        }

        // clean up local variables
        cleanupCall();

        // notify the application
        if (signalCallback != null) {
            // A remote BYE reports NORMAL_HANGUP, after cleanup has cleared the call.
            signalCallback.onEndCall(CallReason.NORMAL_HANGUP);
        }
    }

    /**
     * Processes pending signaling tasks when socket connection is established:
     * 1. Checks for queued tasks
     * 2. Processes each task in order
     * 3. Re-queues failed send operations
     */
    private void handlePendingTasks() {
        // The queue is copied and cleared before sending because send appends to the same list
        // when not in the room. Called from EVENT_CONNECT while status is CONNECTED, each task is
        // queued again by send and waits for the connectToRoom flush.
        if (pendingTasks.isEmpty()) {
            return;
        }

        Log.d(TAG, "Processing pending tasks");
        List<SignalTask> tasksCopy = new ArrayList<>(pendingTasks);
        pendingTasks.clear();

        for (SignalTask task : tasksCopy) {
            try {
                send(task.signal, task.friendId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to process pending task", e);
                // Only exceptions from send re-queue a task here; send itself also queues when the
                // socket is not in the room.
                pendingTasks.add(task);  // Re-add to queue if failed
            }
        }
    }

    /**
     * Retrieves current user's name from runtime data
     */
    private String getCurrentUserName() {
        return RuntimeData.getInstance().getUserName();
    }

    /**
     * Retrieves current user's Carrier ID
     * @return User ID string or empty string if error occurs
     */
    private String getCurrentUserId() {
        // Returns an empty string instead of throwing, so JSON building and signaling continue
        // with an empty sender.
        try {
            return carrier.getUserId();
        } catch (CarrierException e) {
            Log.e(TAG, "Error getting user ID", e);
            return "";
        }
    }

    /**
     * Creates SDP offer for outgoing calls:
     * 1. Validates current call state
     * 2. Configures audio options
     * 3. Creates offer and waits for response
     * 4. Sets local description
     * @return SDP string for the offer
     * @throws Exception if offer creation fails
     */
    private String createOfferSdp() throws Exception {
        // Needs a call that already has a peer connection; without one, createOffer below throws
        // NullPointerException.
        if (currentCall == null) {
            throw new Exception("No active call to create offer");
        }

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        );
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")
        );

        // The one-element array lets the observer hand its result back, and lock pairs its notify
        // with the wait below.
        final Object lock = new Object();
        final SessionDescription[] sdpHolder = new SessionDescription[1];

        currentCall.getPeerConnection().createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                sdpHolder[0] = sessionDescription;
                currentCall.getPeerConnection().setLocalDescription(
                        new SimpleSdpObserver(), sessionDescription);
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "Failed to create offer: " + error);
                synchronized (lock) {
                    lock.notify();
                }
            }
        }, constraints);

        // Wait for offer creation
        synchronized (lock) {
            // Waits at most 5 s for either callback; a holder still null afterwards makes the
            // method throw.
            lock.wait(5000);  // 5 seconds timeout
        }

        if (sdpHolder[0] == null) {
            throw new Exception("Failed to create offer SDP");
        }

        return sdpHolder[0].description;
    }

    public void answerCall(String callId, String callerId) {
        // Records an audio-only call with the given id in RINGING state, so the EVENT_CONNECT
        // handler sends accept rather than a push.
        currentCall = new Call(callerId, false);
        currentCall.setCallId(callId);
        currentCall.setState(Call.CallState.RINGING);

        if (this.socket == null || !this.socket.connected()) {
            connect();
        } else {
            joinRoom(callId);
        }
    }

    public void rejectCall(String callId) {
        // Only the current call's id is rejected, and other ids do nothing; the finally block runs
        // cleanup even when sending throws.
        if (currentCall != null && currentCall.getCallId().equals(callId)) {
            RtcSignal signal = new RtcSignal();
            signal.setType(RtcSignal.Type.REJECT);
            signal.setCallId(callId);

            try {
                send(signal, currentCall.getFriendId());
            } catch (Exception e) {
                Log.e(TAG, "Failed to send reject signal", e);
            } finally {
                cleanupCall();
            }
        }
    }

    /**
     * Cleans up call resources and resets state:
     * 1. Closes peer connection
     * 2. Clears call-related runtime data
     * 3. Resets current call object
     * 4. Disconnects the socket
     */
    private void cleanupCall() {
        // Acts only while a call exists, so calling it again does nothing.
        if (currentCall != null) {
            if (currentCall.getPeerConnection() != null) {
                currentCall.getPeerConnection().close();
                currentCall.setPeerConnection(null);
            }

            // Leave the call room
            if (this.socket != null && this.socket.connected()) {
                // The leave event needs the call id, so it is emitted on a connected socket before
                // currentCall is cleared.
                this.socket.emit("leave", currentCall.getCallId());
            }
            currentCall = null;

            RuntimeData.getInstance().setCurrentCallId(null);
            RuntimeData.getInstance().setCacheCallingDestination(null);

            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                // onCallEnded is posted to the UI thread because cleanup is reached from socket
                // listeners and WebRTC observer callbacks.
                mainActivity.runOnUiThread(() -> {
                    // notify the main activity that the call is ended
                    mainActivity.onCallEnded();
                });
            }

            // Disconnect and release the socket
            if (socket != null) {
                // With the socket released, the next makeCall or answerCall finds none and opens a
                // new connection; pendingTasks is not cleared here.
                socket.disconnect();
                socket = null;
            }
        }
    }

    /**
     * Sets up ICE (Interactive Connectivity Establishment) servers
     * Includes STUN and TURN servers with authentication
     */
    private void setupIceServers() {
        try {
            // Adds one STUN and one TURN entry on the same host and port, both with the same
            // username and password.
            iceServers.add(PeerConnection.IceServer.builder("stun:turn.example:3478")
                    .setUsername("YOUR_TURN_USERNAME")
                    .setPassword("YOUR_TURN_PASSWORD")
                    .createIceServer());

            iceServers.add(PeerConnection.IceServer.builder("turn:turn.example:3478")
                    .setUsername("YOUR_TURN_USERNAME")
                    .setPassword("YOUR_TURN_PASSWORD")
                    .createIceServer());


            Log.d(TAG, "ICE servers configured with default servers");
        } catch (Exception e) {
            Log.e(TAG, "Failed to configure ICE servers", e);
        }
    }

    /**
     * Handles connection errors and implements retry logic:
     * 1. Increments the retry count
     * 2. Waits a linearly growing delay before reconnecting
     * 3. Attempts reconnection up to maximum retry count
     */
    private void handleConnectionError() {
        // Only EVENT_CONNECT resets the count. The delay runs on the main looper, and the runnable
        // reconnects whatever socket the field holds when it fires, doing nothing if that is null.
        retryCount++;
        if (retryCount < MAX_RETRY_COUNT) {
            // With MAX_RETRY_COUNT 3, the first failure waits 2000 * 1 = 2000 ms and the second
            // 4000 ms; the third and later failures only log.
            long delayMs = 2000L * retryCount;

            Log.d(TAG, "Retrying connection in " + delayMs + "ms... Attempt " + retryCount);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (socket != null) {
                    socket.disconnect();
                    socket.connect();
                }
            }, delayMs);
        } else {
            Log.e(TAG, "Max retry attempts reached. Connection failed.");
        }
    }
}
