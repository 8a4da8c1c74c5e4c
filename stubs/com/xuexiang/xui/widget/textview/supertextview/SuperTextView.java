// Stand-in for XUI's SuperTextView (outside code not available here): a row with a left label
// (android:text), a centre EditText shown only when android:inputType is set, a right TextView and
// a right icon; a click on the row calls the listener.
package com.xuexiang.xui.widget.textview.supertextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperTextView extends LinearLayout {

    public interface OnSuperTextViewClickListener {
        void onClickListener(SuperTextView superTextView);
    }

    private final EditText mCenterEditText;
    private final TextView mRightTextView;
    private final ImageView mRightIcon;

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // obtainStyledAttributes needs the ids in ascending order: text < inputType.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.inputType});
        boolean hasInput = a.hasValue(1);

        TextView leftTextView = new TextView(context);
        leftTextView.setText(a.getText(0));
        leftTextView.setPadding(0, 0, 24, 0);
        addView(leftTextView);

        mCenterEditText = new EditText(context);
        mCenterEditText.setVisibility(hasInput ? VISIBLE : GONE);
        if (hasInput) {
            mCenterEditText.setInputType(a.getInt(1, 0));
        }
        a.recycle();
        addView(mCenterEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRightTextView = new TextView(context);
        mRightTextView.setSingleLine();
        mRightTextView.setEllipsize(TextUtils.TruncateAt.END);
        mRightTextView.setGravity(Gravity.END);
        addView(mRightTextView, hasInput ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRightIcon = new ImageView(context);
        addView(mRightIcon);
    }

    public EditText getCenterEditText() {
        return mCenterEditText;
    }

    public String getCenterEditValue() {
        return mCenterEditText.getText().toString();
    }

    public TextView getRightTextView() {
        return mRightTextView;
    }

    public ImageView getRightIconIV() {
        return mRightIcon;
    }

    public void setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        setOnClickListener(v -> listener.onClickListener(this));
    }
}
