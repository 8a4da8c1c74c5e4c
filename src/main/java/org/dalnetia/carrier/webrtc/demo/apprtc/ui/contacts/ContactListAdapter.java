/*
 * Feeds a RecyclerView a flat list of ContactItem entries in which header items and contact items
 * follow one another in runs. Each item's isHeadSticky flag selects both its view type and its
 * layout. FullSpanUtils gives header rows the full span in multi-column layouts.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.adapter.recyclerview.sticky.FullSpanUtils;

import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.ContactItem;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;

public class ContactListAdapter extends BaseRecyclerAdapter<ContactItem> {
    /**
     * View type for header rows; it is also passed to FullSpanUtils so that those rows span every
     * column.
     */
    public final static int TYPE_HEAD_STICKY = 1; // 粘性头部
    private final static int TYPE_BODY = 2;


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        FullSpanUtils.onAttachedToRecyclerView(recyclerView, this, TYPE_HEAD_STICKY);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolder holder) {
        FullSpanUtils.onViewAttachedToWindow(holder, this, TYPE_HEAD_STICKY);
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position).isHeadSticky()) {
            return TYPE_HEAD_STICKY;
        }
        return TYPE_BODY;
    }


    @Override
    protected void bindData(@NonNull RecyclerViewHolder holder, int position, ContactItem item) {
        if (item == null) {
            return;
        }
        if (item.isHeadSticky()) {
            holder.text(R.id.contact_title_view, item.getTitle());
        } else {

            Contact contact = item.getContact();

            holder.text(R.id.contact_item_name, contact.getName());
            holder.text(R.id.contact_item_id, contact.getId());

            // Default colours are set on every bind because holders are recycled; without this
            // reset, a row reused from an online contact would keep the online colour.
            holder.textColorId(R.id.contact_item_name, R.color.contact_item_name);
            holder.textColorId(R.id.contact_item_id, R.color.contact_item_id);
            // Online state is read from RuntimeData at bind time, so a colour change appears only
            // after the row is bound again, for example after refresh.
            if (RuntimeData.getInstance().isContactOnline(contact)) {
                holder.textColorId(R.id.contact_item_name, R.color.online_color);
                holder.textColorId(R.id.contact_item_id, R.color.online_color);
            }

        }

    }

    @Override
    protected int getItemLayoutId(int viewType) {
        // Any view type other than the header type gets the contact row layout.
        switch (viewType) {
            case TYPE_HEAD_STICKY:
                return R.layout.adapter_layout_contact_title_item;
            default:
                return R.layout.adapter_layout_contact_item;
        }
    }
}
