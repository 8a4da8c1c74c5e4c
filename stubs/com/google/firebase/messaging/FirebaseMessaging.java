// Stand-in for Firebase Cloud Messaging (outside code not available here): the registration token
// is made locally (random, kept for the process); no network call.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String mToken = "local-fcm-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Already complete, unlike Firebase's pending task.
        return new Task<>(mToken, null);
    }
}
