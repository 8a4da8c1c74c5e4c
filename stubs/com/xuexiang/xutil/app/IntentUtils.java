// Stand-in for XUtil's IntentUtils (outside code not available here): the system document picker
// intent.
package com.xuexiang.xutil.app;

import android.content.Intent;

public final class IntentUtils {

    public static Intent getDocumentPickerIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        return intent;
    }
}
