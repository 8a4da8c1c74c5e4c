/*
 * onCreate reads the chat peer from the launching intent: an "args" bundle with talkTo and name,
 * plus a serialized Contact. It then builds the title actions and the list and records itself in
 * the static INSTANCE. Every message goes through RuntimeData: it is saved there, and
 * refreshMessages reloads the whole list from there instead of adding rows to the adapter.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.widget.actionbar.TitleBar;

import java.util.Date;
import java.util.UUID;

import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.User;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.UserMessage;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;

/**
 * Chat with one contact: its history, sending text (kept for later while the friend is offline),
 * text received while open, and audio/video calls handed to MainActivity.
 */
public class MessagesActivity extends AppCompatActivity {
    private static final String TAG = "messages_activity";

    /**
     * Points to the newest chat created. onDestroy clears it only if it still points to that same
     * activity, so an older chat closing leaves a newer reference alone.
     */
    public static MessagesActivity INSTANCE;

    private Contact contact;
    private String talkTo;
    private RecyclerView messageListView;
    private MessageListAdapter messageListAdapter;
    private EditText inputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        INSTANCE = this;

        Bundle args = getIntent().getBundleExtra("args");
        contact = (Contact) getIntent().getSerializableExtra("contact");
        // Precondition: the intent carries the "args" bundle, as RecentFragment supplies it.
        // getBundleExtra returns null when the extra is absent, and this line would then throw.
        talkTo = args.getString("talkTo");

        TitleBar titleBar = findViewById(R.id.titleBar_messages);
        titleBar.setTitle(args.getString("name"));
        titleBar.addAction(new TitleBar.TextAction("Audio") {
            @Override
            public void performAction(View view) {
                // The action code becomes the actiontype extra in requestCall: 1 here for audio, 2
                // below for video.
                requestCall(1);
            }
        });
        titleBar.addAction(new TitleBar.TextAction("Video") {
            @Override
            public void performAction(View view) {
                requestCall(2);
            }
        });

        messageListView = findViewById(R.id.message_list_view);
        messageListView.setLayoutManager(new LinearLayoutManager(this));
        messageListAdapter = new MessageListAdapter(false);
        messageListView.setAdapter(messageListAdapter);
        refreshMessages();

        inputView = findViewById(R.id.message_input);
        findViewById(R.id.message_send).setOnClickListener(v -> sendMessage(inputView.getText().toString()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    /**
     * Keeps text received from a friend; it shows at once when it belongs to this chat.
     */
    public void receiveMessage(String message, String from) {
        // Every incoming text is saved, whichever chat it belongs to. The sender id serves as both
        // the user id and the display name.
        RuntimeData.getInstance().saveMessage(new Message(UUID.randomUUID().toString(), new User(from, from, null, true), message, new Date()));
        // The sender is matched to this chat's peer ignoring case. Text for other chats is stored
        // but leaves the visible list unchanged.
        if (from.equalsIgnoreCase(talkTo)) {
            refreshMessages();
        }
    }

    private void sendMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            // Text for an offline friend is queued in RuntimeData as a UserMessage instead of
            // being sent. The empty callback discards delivery results.
            if (RuntimeData.getInstance().isContactOnline(contact)) {
                CarrierClient.getInstance(this).getCarrier().sendFriendMessage(talkTo, text, (messageId, state) -> {
                });
            } else {
                RuntimeData.getInstance().addCacheMessage(new UserMessage(talkTo, text));
            }
        } catch (Exception e) {
            Log.e(TAG, "sendMessage: ", e);
            XToastUtils.error("send message error");
            return;
        }
        // The local copy is filed under the user's own id and name. chatAt records the peer, which
        // MessageListAdapter shows in conversation mode and RecentFragment opens on tap.
        User me = new User(RuntimeData.getInstance().getUserId(), RuntimeData.getInstance().getUserName(), null, true);
        Message message = new Message(UUID.randomUUID().toString(), me, text, new Date());
        message.setChatAt(talkTo);
        RuntimeData.getInstance().saveMessage(message);
        inputView.setText("");
        refreshMessages();
    }

    private void refreshMessages() {
        messageListAdapter.refresh(RuntimeData.getInstance().getMessages(talkTo));
        // Scrolls to the last row so the newest message is visible after each reload.
        messageListView.scrollToPosition(messageListAdapter.getItemCount() - 1);
    }

    /**
     * actiontype 1 asks MainActivity for an audio call, any other value for a video call.
     */
    private void requestCall(int actionType) {
        Bundle bundle = new Bundle();
        bundle.putInt("actiontype", actionType);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward and closes the
        // activities above it, this chat included. The intent is then delivered through
        // onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("callrequst", bundle);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }
}
