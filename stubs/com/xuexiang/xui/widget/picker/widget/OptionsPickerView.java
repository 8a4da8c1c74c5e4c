// Stand-in for XUI's OptionsPickerView (outside code not available here): a one-level picker shown
// as a single-choice AlertDialog; choosing an option calls the listener with its index.
package com.xuexiang.xui.widget.picker.widget;

import android.app.AlertDialog;
import android.content.Context;

import com.xuexiang.xui.widget.picker.widget.listener.OnOptionsSelectListener;

public class OptionsPickerView {
    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private final String mTitle;
    private final int mSelected;
    private CharSequence[] mOptions;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int selected) {
        mContext = context;
        mListener = listener;
        mTitle = title;
        mSelected = selected;
    }

    public void setPicker(CharSequence[] options) {
        mOptions = options;
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(mOptions, mSelected, (dialog, which) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    if (!mListener.onOptionsSelect(alertDialog.getListView(), which, 0, 0)) {
                        alertDialog.dismiss();
                    }
                })
                .show();
    }
}
