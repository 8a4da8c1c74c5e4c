/*
 * Runs full calls between the app and a friend, Bob, who has his own Carrier node and
 * CarrierPeerConnectionClient, so both ends of each exchange are real. Bob's CallHandler is a
 * proxy that logs each callback into peerEvents, and the assertions read what Bob saw from that
 * list. The app side is checked through the call screen found via CallFragment.INSTANCE, the chat
 * activity, RuntimeData, audio state and video frame counts. Calls are started by Bob dialing,
 * from the chat's Audio/Video buttons, or by navigating straight to the call screen. Each test
 * begins with startWithPeer.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.CarrierPeerConnectionClient;
import org.dalnetia.carrier.webrtc.PeerConnectionParametersBuilder;
import org.dalnetia.carrier.webrtc.WebrtcClient;
import org.dalnetia.carrier.webrtc.call.CallHandler;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.CallRecord;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceViewRenderer;

public class WebrtcCallTest extends AppTest {
    /**
     * Entries are the method name plus the first argument, if any, for example "onEndCall REJECT"
     * or "onInvite " followed by the app's id. The list is concurrent because callbacks may arrive
     * on threads other than the test's.
     */
    private final List<String> peerEvents = new CopyOnWriteArrayList<>();
    private Carrier peer;
    private String bob;
    private CarrierPeerConnectionClient peerClient;
    /**
     * The app's own user id, which Bob dials and sends messages to.
     */
    private String app;

    /** The app with its friend Bob online; Bob calls through his own node and call client. */
    private void startWithPeer() throws Exception {
        // Registers cameras with facing 0 (back) and 1 (front), so the call has a camera to switch
        // to.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        startMain();
        app = RuntimeData.getInstance().getUserId();
        peer = friend("Bob");
        bob = peer.getUserId();
        // Every CallHandler method is answered by recording the call. Only the first argument is
        // kept.
        CallHandler handler = (CallHandler) Proxy.newProxyInstance(CallHandler.class.getClassLoader(), new Class<?>[] {CallHandler.class},
                (proxy, method, args) -> peerEvents.add(method.getName() + (args == null ? "" : " " + args[0])));
        // Bob's client enables both video and a data channel, so both video frames and
        // data-channel text can be checked.
        peerClient = new CarrierPeerConnectionClient(main, peer, handler,
                PeerConnectionParametersBuilder.builder().enableVideo(true).enableData(true).build());
    }

    private View screen() {
        // CallFragment.INSTANCE is null whenever no call screen is open, so this is only valid
        // while one is showing.
        return CallFragment.INSTANCE.getView();
    }

    private void waitForScreen(String status) throws InterruptedException {
        // Checks INSTANCE and its view for null before searching, because the fragment can exist
        // before its view does.
        waitFor("call screen " + status, () -> CallFragment.INSTANCE != null && screen() != null && withText(screen(), status) != null);
    }

    private void tap(int id) {
        screen().findViewById(id).performClick();
        // Idling after the click runs the work the click posted, before the next assertion.
        idle();
    }

    /**
     * Opens the call screen in the given state for Bob, with no call actually set up.
     */
    private void openCallScreen(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("talkTo", bob);
        bundle.putString("status", status);
        MainActivity.navigateToCall(bundle);
        idle();
    }

    /** Bob calls, the user answers; both sides become active. */
    private void answeredCallFromBob() throws Exception {
        // Bob dials, the invite screen appears, and the user answers; the method returns once the
        // screen shows "active".
        peerClient.makeCall(app);
        waitForScreen("invite");
        tap(R.id.call_btn_answer);
        waitForScreen("active");
    }

    private ActivityController<MessagesActivity> openChat() {
        // Cleared so the next started activity is the one opened by clicking Bob's row.
        shadowOf(main).clearNextStartedActivities();
        ((View) withText(main.findViewById(R.id.contact_list_view), "Bob").getParent()).performClick();
        return Robolectric.buildActivity(MessagesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void inviteOpensCallScreenAndInviteFromCachedAnswerIsAnsweredAtOnce() throws Exception {
        startWithPeer();
        peerClient.makeCall(app);
        waitForScreen("invite");
        assertNotNull(withText(screen(), "Bob"));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.call_btn_layout_invite).getVisibility());
        tap(R.id.call_btn_reject);
        // Rejecting is reported to Bob as an end of call with cause REJECT.
        assertTrue(peerEvents.contains("onEndCall REJECT"));

        // Bob was answered through a Carrier message: his invite is answered as it arrives
        openCallScreen("connecting");
        // With Bob's answer cached, his next invite goes straight to "active" without a tap.
        RuntimeData.getInstance().setCacheAnswer(bob);
        peerClient.makeCall(app);
        waitForScreen("active");
        assertTrue(peerEvents.contains("onAnswer"));
    }

    @Test
    public void answerConnectsBothSidesOverCarrier() throws Exception {
        startWithPeer();
        answeredCallFromBob();
        assertTrue(peerEvents.containsAll(asList("onAnswer", "onIceConnected", "onActive")));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.call_btn_hangup).getVisibility());
        // Nothing is written to Bob's message list while the call is still running.
        assertTrue(RuntimeData.getInstance().getMessages(bob).isEmpty());
    }

    @Test
    public void rejectAndHangupCloseScreensAndWriteCallRecords() throws Exception {
        startWithPeer();
        openCallScreen("reject");
        // Recall dials Bob, which shows on his side as an invite naming the app; his reject then
        // closes the screen.
        tap(R.id.call_btn_recall);
        assertTrue(peerEvents.contains("onInvite " + app));
        peerClient.rejectCall();
        idle();
        assertNull(CallFragment.INSTANCE);

        answeredCallFromBob();
        // the call has lasted 65 s
        CallFragment.INSTANCE.setTalkStart(new Date(System.currentTimeMillis() - 65000));
        tap(R.id.call_btn_hangup);
        assertTrue(peerEvents.containsAll(asList("onEndCall NORMAL_HANGUP", "onConnectionClosed")));
        assertNull(CallFragment.INSTANCE);
        List<CallRecord> records = RuntimeData.getInstance().getCallRecords();
        // Record 0 is the rejected outgoing recall, and record 1 is Bob's incoming call that was
        // answered. Their messages carry the "!!!video!!!" prefix plus an HH:MM:SS duration: 0 s
        // for the reject and 65 s for the hangup.
        assertTrue(records.get(0).isCallOut() && !records.get(0).isAnswered());
        assertTrue(!records.get(1).isCallOut() && records.get(1).isAnswered());
        List<Message> messages = RuntimeData.getInstance().getMessages(bob);
        assertEquals("!!!video!!!00:00:00", messages.get(0).getText());
        assertEquals("!!!video!!!00:01:05", messages.get(1).getText());
    }

    @Test
    public void acceptMessageForTheCurrentCallStartsCarrierCallAndOtherMessageRejects() throws Exception {
        startWithPeer();
        MessagesActivity chat = openChat().get();
        // Each round starts a video call from the chat and has Bob reply with a control message
        // for the current call id. The reply is "reject" first and then "accept". The single
        // record afterwards is the rejected attempt, since the accepted call is still running.
        for (String action : new String[] {"reject", "accept"}) {
            withText(chat.getWindow().getDecorView(), "Video").performClick();
            // The chat's button starts MainActivity, and that intent is delivered to the running
            // activity.
            controller.pause().newIntent(shadowOf(chat).getNextStartedActivity()).resume();
            waitForScreen("connecting");
            peer.sendFriendMessage(app, "{callId: '" + RuntimeData.getInstance().getCurrentCallId() + "', action: " + action + "}", null);
            idle();
        }
        assertEquals(1, RuntimeData.getInstance().getCallRecords().size());
        // After "accept", the app invites Bob over Carrier, and Bob answers with his client.
        assertTrue(peerEvents.contains("onInvite " + app));
        peerClient.answerCall();
        waitForScreen("active");
        assertTrue(((SurfaceViewRenderer) screen().findViewById(R.id.local_video_view)).getFrameCount() > 0);
    }

    @Test
    public void muteAndHangupReachCallAcceptedOverCarrierSoItCanBeCalledAgain() throws Exception {
        startWithPeer();
        MessagesActivity chat = openChat().get();
        // The second call can only reach "active" if the first hangup left the state ready for
        // another call.
        for (int call = 0; call < 2; call++) {
            withText(chat.getWindow().getDecorView(), "Audio").performClick();
            controller.pause().newIntent(shadowOf(chat).getNextStartedActivity()).resume();
            waitForScreen("connecting");
            peer.sendFriendMessage(app, "{callId: '" + RuntimeData.getInstance().getCurrentCallId() + "', action: accept}", null);
            peerClient.answerCall();
            waitForScreen("active");
            tap(R.id.call_btn_mute);
            // Reads the private localAudioTrack from the shared WebrtcClient instance by
            // reflection; muting disables that track.
            assertFalse(((AudioTrack) field(CarrierPeerConnectionClient.class, "localAudioTrack").get(WebrtcClient.getInstance())).enabled());
            tap(R.id.call_btn_hangup);
            // remove returns true only if the event is present, and it deletes it, so the second
            // round needs a fresh hangup.
            assertTrue(peerEvents.remove("onEndCall NORMAL_HANGUP"));
        }
    }

    @Test
    public void muteCameraSpeakerAndVideoDuringCall() throws Exception {
        startWithPeer();
        // Bob's remote view, which receives the app's video.
        SurfaceViewRenderer bobsView = new SurfaceViewRenderer(main);
        peerClient.renderVideo(new SurfaceViewRenderer(main), bobsView);
        answeredCallFromBob();
        assertTrue(((SurfaceViewRenderer) screen().findViewById(R.id.local_video_view)).getFrameCount() > 0);
        assertTrue(((SurfaceViewRenderer) screen().findViewById(R.id.remote_video_view)).getFrameCount() > 0);
        int frames = bobsView.getFrameCount();
        tap(R.id.tool_btn_switch_camera);
        // A camera switch delivers exactly one more frame to Bob. After the camera is turned off,
        // the count stays at frames + 1.
        assertEquals(frames + 1, bobsView.getFrameCount());
        tap(R.id.tool_btn_camera);
        assertEquals("camera off", ShadowToast.getTextOfLatestToast());
        tap(R.id.tool_btn_switch_camera);
        assertEquals(frames + 1, bobsView.getFrameCount());

        tap(R.id.call_btn_mute);
        assertFalse(((AudioTrack) field(CarrierPeerConnectionClient.class, "localAudioTrack").get(WebrtcClient.getInstance())).enabled());
        AudioManager audio = main.getSystemService(AudioManager.class);
        // The call runs in communication mode, and the mode returns to normal once Bob hangs up.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        tap(R.id.call_btn_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        tap(R.id.call_btn_speaker);
        assertFalse(audio.isSpeakerphoneOn());
        peerClient.hangupCall();
        idle();
        assertNull(CallFragment.INSTANCE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void speakerInCallStartedWithoutBluetoothPermissionKeepsScreen() throws Exception {
        startWithPeer();
        // Bluetooth permission is withdrawn before the call, and tapping speaker must leave the
        // call screen open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        answeredCallFromBob();
        tap(R.id.call_btn_speaker);
        assertNotNull(withText(screen(), "active"));
    }

    @Test
    public void dataChannelTextIsKeptOrShownInOpenChat() throws Exception {
        startWithPeer();
        ActivityController<MessagesActivity> chat = openChat();
        answeredCallFromBob();
        peerClient.sendMessage(ByteBuffer.wrap("shown at once".getBytes(UTF_8)), false);
        idle();
        // While the chat is open, data-channel text appears in its message list at once.
        assertNotNull(withText(chat.get().findViewById(R.id.message_list_view), "shown at once"));

        // Once the chat is destroyed, the text is stored under Bob's messages at index 1, and a
        // "new message" toast is shown.
        chat.pause().stop().destroy();
        peerClient.sendMessage(ByteBuffer.wrap("kept for later".getBytes(UTF_8)), false);
        idle();
        assertEquals("new message", ShadowToast.getTextOfLatestToast());
        assertEquals("kept for later", RuntimeData.getInstance().getMessages(bob).get(1).getText());
    }
}
