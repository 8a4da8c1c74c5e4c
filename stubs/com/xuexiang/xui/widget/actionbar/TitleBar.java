// Stand-in for XUI's TitleBar (outside code not available here): a horizontal bar with the title
// (android:text) and clickable actions added at its end, in android:textColor (white by default).
package com.xuexiang.xui.widget.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleBar extends LinearLayout {
    private final TextView mTitle;
    private final int mTextColor;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // obtainStyledAttributes needs the ids in ascending order: textColor < text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.text});
        mTextColor = a.getColor(0, Color.WHITE);
        mTitle = new TextView(context);
        mTitle.setText(a.getText(1));
        a.recycle();
        mTitle.setTextColor(mTextColor);
        mTitle.setTextSize(18);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public View addAction(Action action) {
        View view = action.createView(getContext());
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(mTextColor);
        }
        view.setPadding(24, 0, 24, 0);
        view.setOnClickListener(action::performAction);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    public abstract static class Action {
        abstract View createView(Context context);

        public abstract void performAction(View view);
    }

    public abstract static class ImageAction extends Action {
        private final int mDrawable;

        public ImageAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        View createView(Context context) {
            ImageView view = new ImageView(context);
            view.setImageResource(mDrawable);
            return view;
        }
    }

    public abstract static class TextAction extends Action {
        private final String mText;

        public TextAction(String text) {
            mText = text;
        }

        @Override
        View createView(Context context) {
            TextView view = new TextView(context);
            view.setText(mText);
            return view;
        }
    }
}
