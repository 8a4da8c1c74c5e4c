/*
 * Turns call and data-channel events from the WebRTC client into UI actions in the demo app. An
 * invite opens the call screen through the main activity's navigation graph when no CallFragment
 * exists. If a call screen already exists, the invite is answered automatically when the caller
 * matches the cached answer address. Status and end events go to the live CallFragment.INSTANCE.
 * Text messages go to the open MessagesActivity, or are saved in RuntimeData when no such screen
 * is open, and a toast is shown either way. Everything depends on static instances that other
 * classes set; where a needed instance is null, the event is ignored or only logged.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.webrtc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.xuexiang.xutil.XUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.dalnetia.carrier.webrtc.WebrtcClient;
import org.dalnetia.carrier.webrtc.call.CallHandler;
import org.dalnetia.carrier.webrtc.call.CallReason;
import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.handler.CrashHandler;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.User;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.IncomingCallActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;

public class CallHandlerImpl implements CallHandler {

    private static final String TAG = "CallHandlerImpl";

    @Override
    public void onInvite(String from, boolean isVideo, boolean audioOnly, boolean introduction) {
        Log.d(TAG, "onInvite: " + from);
        // With no call screen, one is opened in invite state, using the caller's address both as
        // the peer to talk to and as the displayed name.
        if (CallFragment.INSTANCE == null) {
            Bundle bundle = new Bundle();
            bundle.putString("talkTo", from);
            bundle.putString("name", from);
            bundle.putString("status", CallFragment.CallStatus.invite.name());
            this.navigateToCall(bundle);
         } else if (RuntimeData.getInstance().getCacheAnswer() != null
                   && from.equalsIgnoreCase(RuntimeData.getInstance().getCacheAnswer())) {
                // A call screen already exists: the call is answered only if this caller equals
                // the cached answer address, ignoring case. Any other invite is dropped while the
                // screen is up.
                WebrtcClient.getInstance().answerCall();
        }
    }

    @Override
    public void onAnswer() {
        Log.d(TAG, "onAnswer: ");
    }

    @Override
    public void onActive() {
        Log.d(TAG, "onActive: ");
        if(CallFragment.INSTANCE != null) {
            // Only the existing fragment is updated; if no call screen exists, the active event is
            // only logged.
            CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.active);
        }
    }

    @Override
    public void onEndCall(CallReason reason) {
        if(CallFragment.INSTANCE != null) {
            // REJECT goes to the rejection path and every other reason disconnects; with no call
            // screen, the end event is ignored.
            switch (reason) {
                case REJECT:
                    CallFragment.INSTANCE.onRejectCall();
                    break;
                default:
                    CallFragment.INSTANCE.disconnect();
                    break;
            }
        }
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected: ");
    }

    @Override
    public void onIceDisConnected() {
        Log.d(TAG, "onIceDisConnected: ");
    }

    @Override
    public void onConnectionError(String description) {
        Log.d(TAG, "onConnectionError: " + description);
    }

    @Override
    public void onConnectionClosed() {
        Log.d(TAG, "onConnectionClosed: ");
    }

    @Override
    public void onMessage(ByteBuffer buffer, boolean binary) {

        if (binary) {
            // Binary frames are only logged and then discarded.
            Log.d(TAG, "onMessage: received binary data");
            return;
        }

        // Copies capacity bytes starting at the buffer's current position, so the whole buffer
        // must be readable message content; the bytes are then decoded as UTF-8.
        byte[] data = new byte[buffer.capacity()];
        buffer.get(data);
        String message = new String(data, Charset.forName("UTF-8"));
        Log.d(TAG, "onMessage: receive string message -> " + message);

        String reply = message.concat(" RECEIVED");
        Log.d(TAG, "onMessage: send reply -> " + reply);
        try {
            // An open messages screen takes the text directly; otherwise the text is stored so it
            // can be shown later.
            if(MessagesActivity.INSTANCE != null) {
                MessagesActivity.INSTANCE.receiveMessage(message, WebrtcClient.getInstance().getPeerAddress());
            } else {
                // The id is the low 64 bits of a random UUID written in decimal, so it can be
                // negative.
                String messageId = Long.toString(UUID.randomUUID().getLeastSignificantBits());
                Message messageIncoming = new Message(messageId, new User(WebrtcClient.getInstance().getPeerAddress(),WebrtcClient.getInstance().getPeerAddress(), null, true), message);
                RuntimeData.getInstance().saveMessage(messageIncoming);
            }

            // The toast is posted to the main thread and appears whether the message went to the
            // open screen or to storage.
            MainActivity.runOnMainThread(() -> XToastUtils.info("new message"));

        } catch (Exception e) {
            Log.e(TAG, "onMessage: handle receive message error!", e);
        }
    }

    /**
     * Runs the navigation on the UI thread and chooses the action from the current destination.
     * Only the recent, contacts and settings destinations have a route to the call screen; from
     * any other destination the switch matches nothing and no navigation happens. A missing
     * controller or destination throws inside the inner try and is only logged.
     */
    private void navigateToCall(Bundle bundle) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "MainActivity instance is null");
            return;
        }

        try {
            // 确保在主线程中执行导航
            XUtil.runOnUiThread(() -> {
                try {
                    NavController navController = Navigation.findNavController(mainActivity,
                            R.id.nav_host_fragment);

                    switch (navController.getCurrentDestination().getId()) {
                        case R.id.navigation_recent:
                            navController.navigate(R.id.action_navigation_recent_to_navigation_call,
                                    bundle);
                            break;
                        case R.id.navigation_contacts:
                            navController.navigate(R.id.action_navigation_contacts_to_navigation_call,
                                    bundle);
                            break;
                        case R.id.navigation_settings:
                            navController.navigate(R.id.action_navigation_settings_to_navigation_call,
                                    bundle);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Navigation failed", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to run on UI thread", e);
        }
    }

    /**
     * Starts IncomingCallActivity from the application context. A non-activity context requires
     * FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
     * stacking a new one. Note that the "caller_id" extra receives id and "call_id" receives name.
     */
    private void handleIncomingCall(String name, String id) {
        try {

            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity == null) {
                Log.e(TAG, "MainActivity instance is null");
                return;
            }

            Context context = mainActivity.getApplicationContext();
            Intent intent = new Intent(context, IncomingCallActivity.class)
                    .putExtra("caller_id", id)
                    .putExtra("call_id", name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "Error handling incoming call", e);
            // After logging, the exception is also handed to CrashHandler as if it had been
            // uncaught on the current thread.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
        }
    }
}
