// Stand-in for XUI's XUIAlphaButton (outside code not available here): a plain Button.
package com.xuexiang.xui.widget.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Unlike XUI's alpha button, this does not change its alpha when pressed or disabled.
 */
public class XUIAlphaButton extends Button {

    public XUIAlphaButton(Context context) {
        super(context);
    }

    public XUIAlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
