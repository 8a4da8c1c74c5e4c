/*
 * Robolectric tests of the chat screen and the recent tab. They cover history shown when a chat
 * opens, sending to an online friend or caching for an offline one, and live messages landing in
 * the right chat. They also cover call buttons that hand control back to the main activity's call
 * screen, and the order of the recent list. Each chat is a MessagesActivity built from the intent
 * that clicking a contact row starts. Helpers read row texts from RecyclerViews and replay a
 * chat's started intent into the main activity's controller.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagesTest extends AppTest {

    @Test
    public void openChatShowsNameAndHistoryKeptWhileClosed() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "hi", null);
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "how are you", null);
        Intent intent = clickRow(main.findViewById(R.id.contact_list_view), "Alice");
        // Clicking a contact row starts MessagesActivity with the contact as a Serializable
        // "contact" extra.
        assertEquals(alice.getUserId(), ((Contact) intent.getSerializableExtra("contact")).getId());
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        assertNotNull(withText(chat.findViewById(R.id.titleBar_messages), "Alice"));
        assertEquals(Arrays.asList("hi", "how are you"), texts(chat));
    }

    @Test
    public void sendGoesToOnlineFriendElseIsCachedAndAlwaysShowsAndIsKept() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        List<String> received = received(alice);
        MessagesActivity chat = openChat("Alice");
        // Empty text is neither sent nor shown, so only "hello" and "later" end up in the chat.
        send(chat, "");
        send(chat, "hello");
        alice.kill();
        send(chat, "later");
        // After alice.kill(), "later" is not delivered but cached as "<id>: later". It still shows
        // in the chat and is kept across restart().
        assertEquals(Arrays.asList("hello"), received);
        assertEquals(alice.getUserId() + ": later", RuntimeData.getInstance().getCacheMessages().get(0).toString());
        assertEquals(Arrays.asList("hello", "later"), texts(chat));
        restart();
        assertEquals(Arrays.asList("hello", "later"), texts(openChat("Alice")));
    }

    @Test
    public void textReceivedWhileChatOpenShowsAtOnceInItsOwnChatOnly() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        Carrier bob = friend("Bob");
        MessagesActivity chat = openChat("Alice");
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "ping", null);
        bob.sendFriendMessage(RuntimeData.getInstance().getUserId(), "not for alice", null);
        // Each chat shows only its own peer's messages: Bob's text appears in Bob's chat and not
        // in Alice's.
        assertEquals(Arrays.asList("ping"), texts(chat));
        assertEquals(Arrays.asList("not for alice"), texts(openChat("Bob")));
    }

    @Test
    public void audioAndVideoCallActionsOpenCallScreenForContact() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        MessagesActivity chat = openChat("Alice");
        withText(chat.findViewById(R.id.titleBar_messages), "Audio").performClick();
        Intent audio = shadowOf(chat).getNextStartedActivity();
        // The audio action starts an intent whose "callrequst" bundle has actiontype 1. The two
        // call kinds are then told apart through isVideoCallEnabled in RuntimeData.
        assertEquals(1, audio.getBundleExtra("callrequst").getInt("actiontype"));
        callFromChat(audio);
        assertEquals(R.id.navigation_call, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(withText(main.findViewById(R.id.call_content), "Alice"));
        // The callee's user id is cached in RuntimeData as the calling destination.
        assertEquals(alice.getUserId(), RuntimeData.getInstance().getCacheCallingDestination());
        assertFalse(RuntimeData.getInstance().isVideoCallEnabled());
        withText(chat.findViewById(R.id.titleBar_messages), "Video").performClick();
        callFromChat(shadowOf(chat).getNextStartedActivity());
        assertTrue(RuntimeData.getInstance().isVideoCallEnabled());
    }

    @Test
    public void recentShowsNewestMessagePerPeerNewestFirstWithCalls() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        friend("Bob");
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "hi", null);
        MessagesActivity chat = openChat("Bob");
        withText(chat.findViewById(R.id.titleBar_messages), "Audio").performClick();
        callFromChat(shadowOf(chat).getNextStartedActivity());
        main.findViewById(R.id.call_btn_hangup).performClick();
        main.findViewById(R.id.navigation_recent).performClick();
        idle();
        View recent = main.findViewById(R.id.recent_list_view);
        // Recent keeps one row per peer, newest first: the hung-up call with Bob, shown with a
        // zero duration, comes above Alice's earlier text.
        assertEquals(Arrays.asList("Bob", "Alice"), rows(recent, R.id.message_item_name));
        assertEquals(Arrays.asList("Call 00:00:00", "hi"), rows(recent, R.id.message_item_text));
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "again", null);
        // A new message from Alice replaces her row's text and moves her to the top.
        assertEquals(Arrays.asList("again", "Call 00:00:00"), rows(recent, R.id.message_item_text));
        // A recent row opens the chat with the peer's user id under "talkTo" in the "args" bundle.
        assertEquals(alice.getUserId(), clickRow(recent, "again").getBundleExtra("args").getString("talkTo"));
    }

    @Test
    public void textAfterMainIsRecreatedIsKeptOnceAndShowsInRecentAndChat() throws Exception {
        startMain();
        Carrier alice = friend("Alice");
        // After recreate() the message must still reach the new activity: it shows once in recent
        // and once in the chat.
        main = controller.recreate().get();
        main.findViewById(R.id.navigation_recent).performClick();
        idle();
        alice.sendFriendMessage(RuntimeData.getInstance().getUserId(), "after turning", null);
        assertEquals(Arrays.asList("after turning"), rows(main.findViewById(R.id.recent_list_view), R.id.message_item_text));
        main.findViewById(R.id.navigation_contacts).performClick();
        idle();
        assertEquals(Arrays.asList("after turning"), texts(openChat("Alice")));
    }

    @Test
    public void finishedCallIsNotDialledAgainWhenMainComesBack() throws Exception {
        startMain();
        friend("Alice");
        MessagesActivity chat = openChat("Alice");
        withText(chat.findViewById(R.id.titleBar_messages), "Audio").performClick();
        callFromChat(shadowOf(chat).getNextStartedActivity());
        main.findViewById(R.id.call_btn_hangup).performClick();
        // Pausing and resuming main after a hang-up must not open the call screen again: no
        // CallFragment instance and no current call id remain.
        controller.pause().resume();
        idle();
        assertNull(CallFragment.INSTANCE);
        assertNull(RuntimeData.getInstance().getCurrentCallId());
    }

    @Test
    public void chatShowsOutgoingCallUnderTheUserAndIncomingUnderTheFriend() throws Exception {
        startMain();
        RuntimeData.getInstance().setUserName("Me");
        Carrier bob = friend("Bob");
        // "calling" stands for an outgoing call and "invite" for an incoming one; each is hung up
        // at once, leaving one call message for each in Bob's chat.
        for (String status : new String[] {"calling", "invite"}) {
            Bundle call = new Bundle();
            call.putString("talkTo", bob.getUserId());
            call.putString("status", status);
            MainActivity.navigateToCall(call);
            idle();
            main.findViewById(R.id.call_btn_hangup).performClick();
        }
        idle();
        // The outgoing call's message is named after the user ("Me") and the incoming one after
        // Bob.
        assertEquals(Arrays.asList("Me", "Bob"), rows(openChat("Bob").findViewById(R.id.message_list_view), R.id.message_item_name));
    }

    private MessagesActivity openChat(String name) {
        // Builds and sets up the chat from the intent that the row click started.
        Intent intent = clickRow(main.findViewById(R.id.contact_list_view), name);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    /** MainActivity (singleTop, under the chat) gets the chat's intent and comes back to the front. */
    private void callFromChat(Intent intent) {
        // Android hands onNewIntent to a paused activity, so the controller pauses, delivers the
        // intent and resumes. idle() then lets the navigation to the call screen finish.
        controller.pause().newIntent(intent).resume();
        idle();
    }

    private static void send(MessagesActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        // The click sends whatever the input holds, including empty text.
        chat.findViewById(R.id.message_send).performClick();
    }

    private static List<String> texts(MessagesActivity chat) {
        return rows(chat.findViewById(R.id.message_list_view), R.id.message_item_text);
    }

    /**
     * Climbs from the matching TextView to the RecyclerView's direct child and clicks that row.
     * Returns the next activity started on the application, where the click's intent is recorded.
     */
    private static Intent clickRow(View list, String text) {
        idle();
        View row = withText(list, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Reads only children that are attached to the RecyclerView, so rows outside the visible area
     * are not listed.
     */
    private static List<String> rows(View list, int id) {
        idle();
        RecyclerView recycler = (RecyclerView) list;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
