/*
 * Handles an incoming-call launch: it checks that the intent carries both a caller id and a call
 * id, records them in the shared RuntimeData singleton, and forwards the call to MainActivity as
 * an invite before closing itself. onCreate never sets a content view, so on that path the
 * activity shows nothing of its own. The screen-wake, button and answer helpers all use the same
 * callerId and callId fields, which onCreate fills from the launching intent's extras.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.call;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.handler.CrashHandler;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    /**
     * Filled only from the launching intent's extras; both stay null when the intent has no
     * extras.
     */
    private String callerId;
    private String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Get intent extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                callerId = extras.getString("caller_id");
                callId = extras.getString("call_id");
            }

            // Both ids are required; a partial or empty intent ends the activity before anything
            // is cached or forwarded.
            if (callerId == null || callId == null) {
                Log.e(TAG, "Missing required call information");
                finish();
                return;
            }

            // Cache call info
            RuntimeData.getInstance().setCacheIncomingCall(callerId);
            // This and the caller id cached just above are written before MainActivity starts, so
            // both values are already in RuntimeData when that activity handles the intent.
            RuntimeData.getInstance().setCurrentCallId(callId);

            Log.d(TAG, "Caller ID: " + callerId);

            // Prepare the bundle data
            Bundle bundle = new Bundle();
            // talkTo and name both take the caller id, because no display name is available here;
            // status carries the invite constant of CallFragment.CallStatus by name.
            bundle.putString("talkTo", callerId);
            bundle.putString("name", callerId);
            bundle.putString("status", CallFragment.CallStatus.invite.name());

            // Start MainActivity directly and hand over the call
            Intent mainActivityIntent = new Intent(IncomingCallActivity.this, MainActivity.class);
            mainActivityIntent.putExtra("start_call_fragment", true);
            mainActivityIntent.putExtras(bundle);
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is brought to the
            // front with the activities above it cleared, and it receives this intent in
            // onNewIntent instead of being recreated.
            mainActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(mainActivityIntent);
            finish();

        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate", e);
            // Any failure is passed to CrashHandler as if it were uncaught, and the activity still
            // finishes so it does not stay open with no content.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            finish();
        }
    }

    private void handleScreenWake() {
        // API 27 and up use the activity-level lock-screen methods; older releases set the
        // equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    private void setupButtons() {
        findViewById(R.id.answer_button).setOnClickListener(v -> answerCall());
        findViewById(R.id.decline_button).setOnClickListener(v -> declineCall());
    }

    private void answerCall() {
        try {
            // Start MainActivity with call info
            Intent mainActivityIntent = new Intent(IncomingCallActivity.this, MainActivity.class);
            mainActivityIntent.putExtra("start_call_fragment", true);
            // Only the call id is forwarded here, unlike onCreate, which sends the caller and the
            // invite status in a bundle.
            mainActivityIntent.putExtra("call_id", callId);
            mainActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(mainActivityIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start MainActivity", e);
        } finally {
            // finally closes this activity whether or not MainActivity started.
            finish();
        }
    }

    private void declineCall() {
        // Only closes the activity; no cached call data is cleared and nothing is sent.
        finish();
    }
}
