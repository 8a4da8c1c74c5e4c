/*
 * Robolectric tests of calls signalled over Socket.IO, where the test plays the remote peer. It
 * joins the call's room on the local signalling server at port 39002 and records every RtcSignal
 * the app sends and every sender announced by connectToRoom. It sends signals back as the other
 * side. The outgoing call is found through the push delivered to the local push server, then moved
 * to active by accept, answer and candidates. The incoming call is built through
 * IncomingCallActivity and ended by the caller's BYE. Both tests check the audio controls and the
 * stored call record.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalnetia.carrier.webrtc.demo.apprtc.model.CallRecord;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.socketio.RtcSignal;
import org.dalnetia.carrier.webrtc.demo.apprtc.socketio.SocketCallManager;
import org.dalnetia.carrier.webrtc.demo.apprtc.socketio.SocketIOProvider;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.IncomingCallActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.PushUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.MediaStreamTrack;

public class SocketCallTest extends AppTest {
    /**
     * Socket.IO callbacks add to these lists on their own threads while waitFor reads them from
     * the test thread, so they are copy-on-write.
     */
    private final List<RtcSignal> received = new CopyOnWriteArrayList<>();
    private final List<String> joined = new CopyOnWriteArrayList<>();
    /**
     * Set by joinAsPeer and disconnected after each test, so no room connection outlives its test.
     */
    private Socket peer;

    @After
    public void closePeer() {
        if (peer != null) {
            peer.disconnect();
        }
    }

    @Test
    public void outgoingCallFromChatScreenSignalsThePeerAndHangsUp() throws Exception {
        startServers();
        startMain();
        String calleeId = friend("Bob").getUserId();
        // registerToken returns true for a real token and false for a null one.
        assertTrue(PushUtil.registerToken(calleeId, "token-" + calleeId, "fcm"));
        assertFalse(PushUtil.registerToken(calleeId, null, "fcm"));
        callFromChatScreen(calleeId, "Bob");
        // The call screen's subtitle reads "connecting" until the peer accepts.
        assertEquals("connecting", subtitle());

        // Half a second of main-looper time lets the app send its push; waitFor then polls the
        // push server's delivered list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the push to the callee", () -> pushed(calleeId) != null);
        JSONObject payload = pushed(calleeId);
        assertEquals(RuntimeData.getInstance().getUserId(), payload.getString("callerId"));
        String callId = payload.getString("callId");
        // The peer joins the call's room as the callee before accepting, so that it receives the
        // app's offer.
        joinAsPeer(callId, calleeId);
        send(calleeId, "{type:'ACTION',action:'accept',callId:'" + callId + "'}");
        waitFor("the offer", () -> signal(RtcSignal.Type.OFFER) != null && "active".equals(subtitle()));
        // The answer and candidate are minimal hand-written SDP and ICE lines on the loopback
        // address.
        send(calleeId, "{type:'ANSWER',callId:'" + callId + "',sdp:'v=0\\r\\no=- 1 2 IN IP4 127.0.0.1\\r\\n'}");
        send(calleeId, "{type:'CANDIDATE',callId:'" + callId + "',candidates:[{candidate:'candidate:1 1 udp 1 127.0.0.1 9 typ host',sdpMid:'0'}]}");
        // ICE connection is detected from the "onIceConnected" log entry under the
        // SocketCallManager tag.
        waitFor("the app's candidate and ICE connected", () -> signal(RtcSignal.Type.CANDIDATE) != null
                && ShadowLog.getLogsForTag("SocketCallManager").stream().anyMatch(log -> "onIceConnected".equals(log.msg)));

        assertSpeakerAndMuteWork();
        main.findViewById(R.id.call_btn_hangup).performClick();
        waitFor("the bye", () -> signal(RtcSignal.Type.BYE) != null);
        // Hanging up sends BYE and takes the app back to the contacts destination.
        assertEquals(R.id.navigation_contacts, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        CallRecord record = RuntimeData.getInstance().getCallRecords().get(0);
        // The newest record is outgoing and answered, and the chat with the callee gains a message
        // whose text starts with "!!!video!!!".
        assertTrue(calleeId.equals(record.getUserId()) && record.isCallOut() && record.isAnswered());
        assertTrue(RuntimeData.getInstance().getMessages(calleeId).stream().anyMatch(m -> m.getText().startsWith("!!!video!!!")));
    }

    @Test
    public void incomingCallIsAnsweredAndEndsOnTheCallersBye() throws Exception {
        startServers();
        startMain();
        // An intent with a call id but no caller id makes IncomingCallActivity finish at once
        // without setting a current call.
        IncomingCallActivity partial = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(main, IncomingCallActivity.class).putExtra("call_id", "only-call-id")).create().get();
        assertTrue(partial.isFinishing());
        assertNull(RuntimeData.getInstance().getCurrentCallId());

        String callerId = peer("Carol").getUserId();
        String callId = UUID.randomUUID().toString();
        answerPermissionDialog(); // the one MainActivity opened at start, long before the call
        joinAsPeer(callId, callerId);
        // Waits until the server announces the caller in the room, so that the app's accept can
        // reach it.
        waitFor("the caller in the room", () -> joined.contains(callerId));
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(main, IncomingCallActivity.class)
                .putExtra("caller_id", callerId).putExtra("call_id", callId)).create().get();
        // IncomingCallActivity starts MainActivity; that intent is handed to the running main
        // activity, which opens the call screen in the "invite" state.
        bringMainBack(shadowOf(incoming).getNextStartedActivity());
        assertEquals("invite", subtitle());
        // the call screen asks BLUETOOTH_CONNECT itself and starts the call's audio once granted
        answerPermissionDialog(Manifest.permission.BLUETOOTH_CONNECT);
        main.findViewById(R.id.call_btn_answer).performClick();
        waitFor("the accept", () -> signal(RtcSignal.Type.ACTION) != null);
        // Answering sends an ACTION signal with "accept"; the app then replies to the caller's
        // OFFER with an ANSWER.
        assertEquals("accept", signal(RtcSignal.Type.ACTION).getAction());
        send(callerId, "{type:'OFFER',callId:'" + callId + "',sdp:'v=0\\r\\no=- 1 2 IN IP4 127.0.0.1\\r\\n'}");
        waitFor("the answer", () -> signal(RtcSignal.Type.ANSWER) != null && "active".equals(subtitle()));
        assertSpeakerAndMuteWork();
        send(callerId, "{type:'BYE',callId:'" + callId + "'}");
        waitFor("the call screen to close", () -> Navigation.findNavController(main, R.id.nav_host_fragment)
                .getCurrentDestination().getId() == R.id.navigation_contacts);
        CallRecord record = RuntimeData.getInstance().getCallRecords().get(0);
        // The newest record is incoming and answered.
        assertTrue(callerId.equals(record.getUserId()) && !record.isCallOut() && record.isAnswered());
    }

    /**
     * Checks that the call uses communication mode, that the speaker button turns the speakerphone
     * on, and that mute shows mute_1. Also checks, through reflection, that mute disables the
     * provider's private localAudioTrack while the activity keeps running.
     */
    private void assertSpeakerAndMuteWork() throws Exception {
        AudioManager audio = main.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        main.findViewById(R.id.call_btn_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        main.findViewById(R.id.call_btn_mute).performClick();
        idle();
        assertEquals(R.drawable.mute_1, shadowOf(main.findViewById(R.id.call_btn_mute).getBackground()).getCreatedFromResId());
        SocketIOProvider provider = SocketCallManager.getInstance(main).getSocketProvider();
        assertFalse(((MediaStreamTrack) field(SocketIOProvider.class, "localAudioTrack").get(provider)).enabled());
        assertFalse(main.isFinishing());
    }

    /**
     * Builds the chat with the same "args" and "contact" extras a contact row passes, presses its
     * Audio action and hands the started intent to main.
     */
    private void callFromChatScreen(String contactId, String name) {
        Contact contact = new Contact();
        contact.setId(contactId);
        contact.setName(name);
        Bundle args = new Bundle();
        args.putString("talkTo", contactId);
        args.putString("name", name);
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(main, MessagesActivity.class).putExtra("args", args).putExtra("contact", contact)).setup().get();
        withText(chat.getWindow().getDecorView(), "Audio").performClick();
        bringMainBack(shadowOf(chat).getNextStartedActivity());
    }

    /** The activity on top started MainActivity with CLEAR_TOP | SINGLE_TOP: it gets the intent and resumes. */
    private void bringMainBack(Intent intent) {
        // The controller pauses main first because onNewIntent reaches a paused activity; idle()
        // lets the navigation to the call screen finish.
        controller.pause().newIntent(intent).resume();
        idle();
    }

    /** The user answers the last permission dialog that the app opened, granting these. */
    private void answerPermissionDialog(String... granted) {
        // Skips intents started for results until the permission request is found. A new int array
        // is all zeros, which is PERMISSION_GRANTED, so each listed name is reported as granted;
        // with no names both arrays are empty.
        ShadowActivity.IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            dialog = shadowOf(main).getNextStartedActivityForResult();
        }
        shadowOf(main.getApplication()).grantPermissions(granted);
        shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", granted)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[granted.length]));
    }

    private String subtitle() {
        return ((TextView) main.findViewById(R.id.call_content_subtitle)).getText().toString();
    }

    /**
     * Returns the first signal of the given type in arrival order, or null if none has arrived
     * yet.
     */
    private RtcSignal signal(RtcSignal.Type type) {
        return received.stream().filter(signal -> signal.getType() == type).findFirst().orElse(null);
    }

    /**
     * The \A delimiter makes next() read the whole response body. Returns the parsed payload of
     * the first delivered push addressed to the user, or null; any failure becomes an
     * AssertionError.
     */
    private static JSONObject pushed(String to) {
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:39003/delivered").openStream()).useDelimiter("\\A")) {
            JSONArray delivered = new JSONArray(in.next());
            for (int i = 0; i < delivered.length(); i++) {
                if (to.equals(delivered.getJSONObject(i).getString("to"))) {
                    return new JSONObject(delivered.getJSONObject(i).getString("payload"));
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void joinAsPeer(String callId, String userId) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew opens a connection separate from the app's own Socket.IO client in the same
        // process.
        options.forceNew = true;
        peer = IO.socket("http://127.0.0.1:39002", options);
        // Each "message" event carries the signal as a JSON string in its data field, which Gson
        // turns into an RtcSignal.
        peer.on("message", args -> received.add(new Gson().fromJson(((JSONObject) args[0]).optString("data"), RtcSignal.class)));
        peer.on("connectToRoom", args -> joined.add(((JSONObject) args[0]).optString("sender")));
        peer.connect();
        peer.emit("joinRoom", new JSONObject().put("channel", callId).put("sender", userId));
    }

    private void send(String sender, String signal) throws Exception {
        // The lenient, single-quoted signal text is parsed by JSONObject and sent back as a normal
        // JSON string in data, with the given sender.
        peer.emit("message", new JSONObject().put("data", new JSONObject(signal).toString()).put("sender", sender));
    }
}
