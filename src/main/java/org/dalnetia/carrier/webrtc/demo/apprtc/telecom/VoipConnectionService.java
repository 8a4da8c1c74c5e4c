/*
 * Turns incoming-call requests from the Android Telecom framework into self-managed VoipConnection
 * objects. onCreateIncomingConnection reads the call id and caller id from the request extras,
 * builds a VoipConnection, gives it a tel address and puts it in the ringing state. The latest
 * connection and its call id are kept in two fields under a shared lock, which
 * onCreateIncomingConnectionFailed clears. A private method builds and registers a self-managed
 * phone account for this service, and outgoing requests get no connection.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.telecom;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.Toast;

import org.dalnetia.carrier.webrtc.demo.apprtc.R;

public class VoipConnectionService extends ConnectionService {
    private static final String TAG = "VoipConnectionService";
    /**
     * Keys read from the request extras, so whoever reports an incoming call must store the call
     * id and caller id under exactly these names.
     */
    public static final String EXTRA_CALLER_ID = "extra_caller_id";
    public static final String EXTRA_CALL_ID = "extra_call_id";

    /**
     * Guards currentCallId and currentConnection so that a failure callback clearing them cannot
     * interleave with a creation that is setting them.
     */
    private final Object lock = new Object();
    private String currentCallId = null;
    private VoipConnection currentConnection = null;

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnection ENTRY - PhoneAccountHandle: " + connectionManagerPhoneAccount);
        Log.d(TAG, "onCreateIncomingConnection - Request: " + request);

        // This check only logs; with null extras the getString call below throws, and the catch
        // returns null.
        if (request.getExtras() != null) {
            Log.d(TAG, "onCreateIncomingConnection - Extras: " + request.getExtras().toString());
        } else {
            Log.e(TAG, "onCreateIncomingConnection - Extras bundle is null!");
        }

        synchronized (lock) {
            try {
                Bundle extras = request.getExtras();
                String callId = extras.getString(EXTRA_CALL_ID);
                String callerId = extras.getString(EXTRA_CALLER_ID);
                Log.d(TAG, "Creating connection for caller: " + callerId + ", callId: " + callId);

                // Only one call is tracked, so a second incoming request overwrites both fields.
                currentCallId = callId;
                // The service itself serves as the Context; the VoipConnection constructor takes
                // the call wake lock, so each request acquires one.
                currentConnection = new VoipConnection(VoipConnectionService.this);
                currentConnection.setCallerId(callerId);
                currentConnection.setCallId(callId);
                // The caller id becomes the scheme-specific part, so a caller id of 1001 gives the
                // address tel:1001.
                currentConnection.setAddress(Uri.fromParts(
                        PhoneAccount.SCHEME_TEL,
                        callerId,
                        null
                ), TelecomManager.PRESENTATION_ALLOWED);

                // For a self-managed connection in the ringing state, Telecom then calls
                // onShowIncomingCallUi, which opens the call screen.
                currentConnection.setRinging();
                Log.d(TAG, "Successfully created connection: " + currentConnection);
                return currentConnection;
            } catch (Exception e) {
                Log.e(TAG, "Error creating incoming connection", e);
                // Returning null hands Telecom no connection for this request.
                return null;
            }
        }
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.e(TAG, "onCreateIncomingConnectionFailed");
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);

        // Drops the references so the service keeps nothing from a call that Telecom did not set
        // up.
        synchronized (lock) {
            currentCallId = null;
            currentConnection = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "VoipConnectionService onCreate - Service starting");
        Toast.makeText(this, "VoipConnectionService started", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "VoipConnectionService onDestroy - Service being destroyed");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "VoipConnectionService onUnbind - Intent: " + intent);
        return super.onUnbind(intent);
    }

    private void registerPhoneAccount() {
        // Get TelecomManager
        TelecomManager telecomManager = getSystemService(TelecomManager.class);
        // Telecom routes requests by this handle, so any handle used to report incoming calls must
        // name the same component and id.
        PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName(this, VoipConnectionService.class),
                "VoipConnectionService"
        );

        // Build PhoneAccount with required capabilities
        PhoneAccount phoneAccount = PhoneAccount.builder(
                        handle,
                        getString(R.string.app_name)
                )
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme("sip")
                .build();

        // Register the account
        if (telecomManager != null) {
            telecomManager.registerPhoneAccount(phoneAccount);
            Log.d(TAG, "Phone account registered successfully");
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.d(TAG, "onCreateOutgoingConnection called with request: " + request);
        return null; // Outgoing calls are not handled
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.e(TAG, "onCreateOutgoingConnectionFailed");
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }
}
