// Stand-in for XQRCode's QRCodeAnalyzeUtils (outside code not available here): only the callback
// of XQRCode.analyzeQRCode.
package com.xuexiang.xqrcode.util;

import android.graphics.Bitmap;

public final class QRCodeAnalyzeUtils {

    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        void onAnalyzeFailed();
    }
}
