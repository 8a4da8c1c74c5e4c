package org.dalnetia.carrier.webrtc.demo.apprtc.ui.message;

import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;

/**
 * Message rows: a chat's messages under their sender (the user's own, such as outgoing calls, under
 * the user), or (for the recent list) the newest message of each conversation under the peer's name.
 */
public class MessageListAdapter extends BaseRecyclerAdapter<Message> {
    private final boolean conversations;

    public MessageListAdapter(boolean conversations) {
        this.conversations = conversations;
    }

    @Override
    protected void bindData(@NonNull RecyclerViewHolder holder, int position, Message item) {
        // Conversation rows name the peer the chat belongs to (getChatAt), not the sender, so the
        // user's own last message still shows under the peer.
        String id = conversations ? item.getChatAt() : item.getUser().getId();
        // The user's own messages show the current user name from RuntimeData rather than the name
        // stored in the message.
        String name = conversations ? RuntimeData.getInstance().getContactName(id)
                : TextUtils.equals(id, RuntimeData.getInstance().getUserId()) ? RuntimeData.getInstance().getUserName()
                : item.getUser().getName();
        // With no known name, the id itself is shown.
        holder.text(R.id.message_item_name, TextUtils.isEmpty(name) ? id : name);
        holder.text(R.id.message_item_text, item.getDisplayText());
        // Month-day hour:minute, e.g. 03-07 14:05; the year is not shown.
        holder.text(R.id.message_item_time, DateFormat.format("MM-dd HH:mm", item.getCreatedAt()));
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.adapter_layout_message_item;
    }
}
