// Stand-in for Firebase's FirebaseApp (outside code not available here): nothing to set up, as
// the stand-in FirebaseMessaging makes its token locally.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";

    public static void initializeApp(Context context) {
        Log.d(TAG, "initializeApp: " + context.getPackageName());
    }
}
