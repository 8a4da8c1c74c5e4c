/*
 * Drives the app's telecom integration under Robolectric through the phone account, the connection
 * service and MainActivity. The account is registered on the next start once READ_PHONE_NUMBERS is
 * granted, or from the permission result callback. Incoming connections are built from extras
 * carrying a caller id and a call id. Their show-UI, answer, reject and disconnect callbacks then
 * start MainActivity, take or abandon audio focus, hold or release a wake lock, and clear the call
 * fields in RuntimeData. The CALLER and CALL constants run through every case, so each assertion
 * can trace them back to the request extras.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import androidx.navigation.Navigation;

import java.util.Arrays;

import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.telecom.VoipConnection;
import org.dalnetia.carrier.webrtc.demo.apprtc.telecom.VoipConnectionService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

public class TelecomTest extends AppTest {
    private static final String CALLER = "caller-1";
    private static final String CALL = "call-1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handle must equal the one the app registers, with the same component and the id
     * "VoipConnectionService". Otherwise getPhoneAccount returns null even after registration.
     */
    private final PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, VoipConnectionService.class), "VoipConnectionService");
    private final TelecomManager telecom = app.getSystemService(TelecomManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Test
    public void mainRegistersSelfManagedSipAccountWhenItMayReadPhoneNumbers() throws Exception {
        startMain();
        // Without READ_PHONE_NUMBERS, nothing is registered on start.
        assertNull(telecom.getPhoneAccount(handle));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        restart();
        PhoneAccount account = telecom.getPhoneAccount(handle);
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        assertTrue(account.supportsUriScheme(PhoneAccount.SCHEME_SIP));
    }

    @Test
    public void firstStartAsksForAllPermissionsInOneRequestAndRegistersAccountWhenGranted() {
        startMain();
        String[] asked = null;
        // Drains every activity started for a result. If several permission requests were made,
        // the last one wins. If none was made, asked stays null and the assertion below fails.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            // This action and extra name are the ones the platform's runtime-permission request
            // intent carries.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                asked = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            }
        }
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE)));
        // Granted before the callback, so any permission check made during it already succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted. 100 is the request code the callback is
        // expected to accept.
        main.onRequestPermissionsResult(100, asked, new int[asked.length]);
        assertNotNull(telecom.getPhoneAccount(handle));
    }

    @Test
    public void incomingConnectionRingsForCallerOnlyWithExtras() {
        VoipConnectionService service = Robolectric.setupService(VoipConnectionService.class);
        VoipConnection connection = incoming(service);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals(CALLER, connection.getAddress().getSchemeSpecificPart());
        // A request with no extras yields no connection at all.
        assertNull(service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, null, null)));
    }

    @Test
    public void incomingCallUiOpensCallScreenWhileInCall() {
        // The keyguard is locked, and under that condition the started intent is expected to carry
        // wake_screen=true.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        incoming(Robolectric.setupService(VoipConnectionService.class)).onShowIncomingCallUi();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CALLER, intent.getStringExtra("caller_id"));
        assertEquals(CALL, intent.getStringExtra("call_id"));
        assertTrue(intent.getBooleanExtra("wake_screen", false));
        // Starts MainActivity from the very intent the connection fired, as the system would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
        // The first resume stays on contacts, because telecom does not yet report a call in
        // progress.
        assertEquals(R.id.navigation_contacts, destination());
        shadowOf(telecom).setIsInCall(true);
        // A pause/resume cycle makes the activity look again, and now that telecom is in a call it
        // moves to the call screen.
        controller.pause().resume();
        idle();
        assertEquals(R.id.navigation_call, destination());
        assertEquals(CALL, RuntimeData.getInstance().getCurrentCallId());
        assertTrue(shadowOf(main).getTurnScreenOn());
    }

    @Test
    public void incomingCallUiWhileAppRunsNamesTheCaller() {
        startMain();
        // Drops the activity starts made by startMain, so the next lookup returns the
        // incoming-call intent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        incoming(Robolectric.setupService(VoipConnectionService.class)).onShowIncomingCallUi();
        // Delivers that intent to the activity that is already running, instead of building a new
        // one.
        controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        idle();
        assertEquals(R.id.navigation_call, destination());
        assertEquals(CALLER, ((TextView) main.findViewById(R.id.call_content_big_title)).getText().toString());
        assertEquals(CALLER, ((TextView) main.findViewById(R.id.call_content_title)).getText().toString());
    }

    @Test
    public void answerActivatesTakesAudioFocusAndOpensMainWithCallId() {
        VoipConnection connection = incoming(Robolectric.setupService(VoipConnectionService.class));
        // Answering is expected to do three things together: set the state active, request audio
        // focus, and start MainActivity with the call id.
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CALL, intent.getStringExtra("call_id"));
    }

    @Test
    public void rejectAndDisconnectEndTheCallAndCleanUp() {
        VoipConnectionService service = Robolectric.setupService(VoipConnectionService.class);
        VoipConnection rejected = incoming(service);
        // Sets the call id so the reject has a value to clear.
        RuntimeData.getInstance().setCurrentCallId(CALL);
        rejected.onReject();
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());
        assertNull(RuntimeData.getInstance().getCurrentCallId());

        VoipConnection connection = incoming(service);
        // The latest wake lock is the one taken for this second ringing connection. It is held
        // while ringing and must be released by the disconnect.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        connection.onAnswer();
        // Set after onAnswer, so the assertions show that the disconnect itself clears these
        // values.
        RuntimeData.getInstance().setCurrentCallId(CALL);
        RuntimeData.getInstance().setCacheCallingDestination(CALLER);
        connection.onDisconnect();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        assertNull(RuntimeData.getInstance().getCacheCallingDestination());
        assertFalse(wakeLock.isHeld());
    }

    /**
     * Builds an incoming request carrying both extras. The cast holds because the service returns
     * its own Connection subclass when the extras are present.
     */
    private VoipConnection incoming(VoipConnectionService service) {
        Bundle extras = new Bundle();
        extras.putString(VoipConnectionService.EXTRA_CALLER_ID, CALLER);
        extras.putString(VoipConnectionService.EXTRA_CALL_ID, CALL);
        return (VoipConnection) service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, null, extras));
    }

    /**
     * Id of the current navigation destination in the activity's nav host, compared against the
     * ids in R.id.
     */
    private int destination() {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }
}
