/*
 * Builds JSON bodies and posts them to the push server. The base URL comes from the
 * apprtc.push.url system property, or the built-in default when the property is unset.
 * registerToken returns true only for HTTP 200 and turns any exception into false. push throws on
 * any other code or on failure.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.util;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Talks to the push server: registers this device's push token and pushes call payloads to
 * other users. Requests run on a background thread while the caller waits, so the main thread
 * may call these methods.
 */
public class PushUtil {
    private static final String TAG = "PushUtil";
    private static final String DEFAULT_URL = "https://push.example:3003";

    /**
     * buildPayload uses these constant names as JSON keys, so renaming a constant changes the
     * payload the receiver sees.
     */
    public enum PayloadKey {
        callerId,
        name,
        callId,
        video,
        action
    }

    public static class PayloadBuilder {
        /**
         * Keeps keys in insertion order; adding a key again replaces its earlier value.
         */
        private final Map<String, String> payload = new LinkedHashMap<>();

        public PayloadBuilder addPayload(String key, String value) {
            payload.put(key, value);
            return this;
        }

        public String build() {
            return new JSONObject(payload).toString();
        }
    }

    public static boolean registerToken(String userId, String token, String type) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("token", token);
            body.put("type", type);
            return post("/register", body) == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(TAG, "registerToken failed", e);
            return false;
        }
    }

    public static void push(String to, String payload) throws Exception {
        JSONObject body = new JSONObject();
        body.put("to", to);
        // The payload is JSON text stored as a string value, so it is escaped inside the outer
        // body rather than nested as an object.
        body.put("payload", payload);
        int code = post("/push", body);
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("push failed: HTTP " + code);
        }
    }

    /**
     * Every value is a String, so the flag goes out as "true" or "false". For example, video=true
     * yields "video":"true", not a JSON boolean.
     */
    public static String buildPayload(String callerId, String name, String callId, boolean video) {
        return new PayloadBuilder()
                .addPayload(PayloadKey.callerId.name(), callerId)
                .addPayload(PayloadKey.name.name(), name)
                .addPayload(PayloadKey.callId.name(), callId)
                .addPayload(PayloadKey.video.name(), String.valueOf(video))
                .build();
    }

    // Posts the JSON body on a new thread and waits for the response code
    private static int post(String path, JSONObject body) throws Exception {
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The property is read on every request, so a change applies to the next call. The
                // path, such as "/push", is appended as given.
                URL url = new URL(System.getProperty("apprtc.push.url", DEFAULT_URL) + path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Only the status code is used; the body stream is opened and closed unread.
                    // Codes of 400 and above keep their body on the error stream, which can be
                    // null.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        in.close();
                    }
                    Log.d(TAG, "POST " + path + ": " + code);
                    return code;
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(task, TAG).start();
        // Blocks until the worker thread finishes. An exception thrown inside comes back wrapped
        // in ExecutionException, which registerToken catches and push passes on.
        return task.get();
    }
}
