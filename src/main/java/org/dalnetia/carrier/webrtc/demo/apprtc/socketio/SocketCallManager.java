/*
 * Keeps a single SocketIOProvider for the process, built from the application context on the first
 * getInstance call. It passes make, answer and reject requests straight to that provider. Callers
 * that need other provider operations get it through getSocketProvider.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.socketio;

import android.content.Context;
import android.util.Log;

import org.dalnetia.carrier.webrtc.call.CallReason;

/**
 * Holds the app's one socket signalling provider and starts, answers and rejects socket calls
 * through it.
 */
public class SocketCallManager {
    private static final String TAG = "SocketCallManager";

    private static SocketCallManager instance;

    private final SocketIOProvider socketProvider;

    private SocketCallManager(Context context) {
        socketProvider = new SocketIOProvider(context);
        // Only logs: SocketIOProvider itself updates and closes the call screen.
        socketProvider.setSignalMessageCallback(new SignalMessageCallback() {
            @Override
            public void onEndCall(CallReason reason) {
                Log.d(TAG, "onEndCall: " + reason);
            }

            @Override
            public void onIceConnected() {
                Log.d(TAG, "onIceConnected");
            }

            @Override
            public void onIceDisConnected() {
                Log.d(TAG, "onIceDisConnected");
            }

            @Override
            public void onConnectionError(String error) {
                Log.e(TAG, "onConnectionError: " + error);
            }
        });
    }

    /**
     * Synchronized so two threads making the first call together cannot build two providers. The
     * application context is stored instead of the caller's, so an activity passed in is not kept
     * alive by the singleton. Later calls ignore their context argument.
     */
    public static synchronized SocketCallManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocketCallManager(context.getApplicationContext());
        }
        return instance;
    }

    public SocketIOProvider getSocketProvider() {
        return socketProvider;
    }

    public void makeSocketCall(String friendId, boolean hasVideo) {
        socketProvider.makeCall(friendId, hasVideo);
    }

    public void answerSocketCall(String callId, String callerId) {
        socketProvider.answerCall(callId, callerId);
    }

    public void rejectCall(String callId) {
        socketProvider.rejectCall(callId);
    }
}
