// Stand-in for XUI's DividerItemDecoration (outside code not available here): a grey line of
// dividerSize pixels between items (0 gives a one-pixel line).
package com.xuexiang.xui.adapter.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation, int dividerSize) {
        super(context, orientation);
        int size = dividerSize > 0 ? dividerSize : 1;
        GradientDrawable line = new GradientDrawable();
        line.setColor(Color.LTGRAY);
        line.setSize(size, size);
        setDrawable(line);
    }
}
