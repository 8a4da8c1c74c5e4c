// Stand-in for XUI's options picker listener (outside code not available here).
package com.xuexiang.xui.widget.picker.widget.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /** Returns true to keep the picker open after the choice. */
    boolean onOptionsSelect(View view, int options1, int options2, int options3);
}
