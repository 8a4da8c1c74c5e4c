// Stand-in for XUI's ExpandableLayout (outside code not available here): a FrameLayout whose
// children are hidden while collapsed (the default); toggle() switches and reports fraction 1 or 0.
package com.xuexiang.xui.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    public static final int STATE_COLLAPSED = 0;
    public static final int STATE_EXPANDED = 1;

    public interface OnExpansionChangedListener {
        void onExpansionChanged(float expansionFraction, int state);
    }

    private boolean mExpanded;
    private OnExpansionChangedListener mListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(mExpanded ? VISIBLE : GONE);
    }

    public void toggle() {
        mExpanded = !mExpanded;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(mExpanded ? VISIBLE : GONE);
        }
        if (mListener != null) {
            // The stub jumps straight to the end state and reports it once, while the library
            // animates the change and reports the fractions in between.
            mListener.onExpansionChanged(mExpanded ? 1f : 0f, mExpanded ? STATE_EXPANDED : STATE_COLLAPSED);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setOnExpansionChangedListener(OnExpansionChangedListener listener) {
        mListener = listener;
    }
}
