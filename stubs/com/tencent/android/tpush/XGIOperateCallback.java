// Stand-in for the Tencent push SDK's XGIOperateCallback (outside code not available here).
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
