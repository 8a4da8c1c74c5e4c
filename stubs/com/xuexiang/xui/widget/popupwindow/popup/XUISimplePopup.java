// Stand-in for XUI's XUISimplePopup (outside code not available here): a PopupWindow listing the
// items' titles; tapping one dismisses the popup and calls the listener.
package com.xuexiang.xui.widget.popupwindow.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xuexiang.xui.adapter.simple.AdapterItem;

public class XUISimplePopup<T extends AdapterItem> extends PopupWindow {

    public interface OnPopupItemClickListener<T extends AdapterItem> {
        void onItemClick(XUISimplePopup<T> popup, T item, int position);
    }

    private final T[] mItems;
    private final LinearLayout mList;

    public XUISimplePopup(Context context, T[] items) {
        super(context);
        mItems = items;
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        setContentView(mList);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
    }

    public XUISimplePopup<T> create(OnPopupItemClickListener<T> listener) {
        for (int i = 0; i < mItems.length; i++) {
            final int position = i;
            TextView row = new TextView(mList.getContext());
            row.setText(mItems[i].getTitle());
            row.setCompoundDrawablesWithIntrinsicBounds(mItems[i].getIconRes(), 0, 0, 0);
            row.setPadding(24, 24, 48, 24);
            row.setOnClickListener(v -> {
                dismiss();
                listener.onItemClick(this, mItems[position], position);
            });
            mList.addView(row);
        }
        return this;
    }

    public void showDown(View anchor) {
        showAsDropDown(anchor);
    }
}
