// Stand-in for XUtil's PathUtils (outside code not available here): a file path for a Uri; a
// content: Uri is copied to a file in the cache directory.
package com.xuexiang.xutil.app;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PathUtils {
    private static final String TAG = "PathUtils";

    public static String getFilePathByUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File file = File.createTempFile("uri", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "getFilePathByUri: " + uri, e);
            return null;
        }
    }
}
