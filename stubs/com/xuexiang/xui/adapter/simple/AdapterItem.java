// Stand-in for XUI's AdapterItem (outside code not available here): a title with an icon, one row
// of a simple popup menu.
package com.xuexiang.xui.adapter.simple;

public class AdapterItem {
    private final String mTitle;
    private final int mIconRes;

    public AdapterItem(String title, int iconRes) {
        mTitle = title;
        mIconRes = iconRes;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }
}
