/*
 * Lists RuntimeData's recent messages through a MessageListAdapter in conversation mode, so each
 * row is named after its chatAt peer. Tapping a row builds a Contact from that peer id and its
 * stored contact name. It then opens MessagesActivity with the same "args" bundle and "contact"
 * extra that activity reads. loadRecords reloads the list on demand.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessageListAdapter;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;

/**
 * The recent conversations, calls included: one row per peer with its newest message, newest
 * first; a tap opens that chat.
 */
public class RecentFragment extends Fragment {

    public static RecentFragment INSTANCE;

    private MessageListAdapter recentListAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INSTANCE is non-null only between onCreateView and onDestroyView, while the adapter is
        // attached to a live list.
        INSTANCE = this;
        View root = inflater.inflate(R.layout.fragment_recent, container, false);
        RecyclerView recentListView = root.findViewById(R.id.recent_list_view);
        recentListView.setLayoutManager(new LinearLayoutManager(getContext()));
        recentListAdapter = new MessageListAdapter(true);
        recentListView.setAdapter(recentListAdapter);
        recentListAdapter.setOnItemClickListener((itemView, item, position) -> {
            // Only the id and name are filled in, both taken from the tapped row's chatAt peer.
            Contact contact = new Contact();
            contact.setId(item.getChatAt());
            contact.setName(RuntimeData.getInstance().getContactName(item.getChatAt()));
            Bundle args = new Bundle();
            args.putString("talkTo", contact.getId());
            args.putString("name", contact.getName());
            Intent intent = new Intent(getActivity(), MessagesActivity.class);
            intent.putExtra("args", args);
            intent.putExtra("contact", contact);
            startActivity(intent);
        });
        // Must come after the adapter is created, because loadRecords refreshes that adapter.
        loadRecords();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        INSTANCE = null;
    }

    public void loadRecords() {
        recentListAdapter.refresh(RuntimeData.getInstance().getRecentMessages());
    }
}
