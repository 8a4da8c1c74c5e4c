/*
 * Runs a task and, if it throws, runs it again after a one-second delay, up to three more times,
 * as long as a connected network is reported. Each call to executeWithRetry builds its own
 * RetryHandler, so the retry counter belongs to that one task. The handler reschedules itself
 * through an Android Handler on the calling thread. When the limit is reached or there is no
 * network, the last exception is logged and not rethrown.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    /**
     * Counts retries after the first attempt, so an action runs at most four times in total.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY_MS = 1000;

    public static void executeWithRetry(Runnable action, Context context) {
        RetryHandler handler = new RetryHandler(context);
        handler.executeWithRetry(action);
    }

    private static class RetryHandler {
        private final Context context;
        /**
         * Shared only by the attempts of one task, because each delayed attempt calls back into
         * this same instance.
         */
        private int retryCount = 0;

        RetryHandler(Context context) {
            this.context = context;
        }

        void executeWithRetry(Runnable action) {
            try {
                action.run();
            } catch (Exception e) {
                // Example: the first failure raises retryCount to 1, then to 2 and 3; the fourth
                // failure finds 3, which is not below 3, and logs "after 3 retries".
                if (retryCount < MAX_RETRY_COUNT && isNetworkAvailable()) {
                    retryCount++;
                    Log.w(TAG, "Retrying operation, attempt " + retryCount);
                    // A Handler built without a Looper argument binds to the current thread's
                    // Looper, so the calling thread must have one; later attempts then run on that
                    // same thread.
                    new Handler().postDelayed(
                            () -> executeWithRetry(action),
                            RETRY_DELAY_MS);
                } else {
                    Log.e(TAG, "Operation failed after " + retryCount + " retries", e);
                }
            }
        }

        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A null result means there is no active network at all.
            return networkInfo != null && networkInfo.isConnected();
        }
    }

}
