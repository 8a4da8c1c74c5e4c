/*
 * Main screen of a call and messaging demo: it asks for permissions, sets up bottom-tab
 * navigation, and starts the runtime data store, the carrier client, the WebRTC client and
 * push-token registration before registering a self-managed telecom phone account. A static
 * INSTANCE, set in onCreate and cleared in onDestroy, lets fragments, handlers and the inner
 * carrier handler reach the activity to post UI work, navigate to the call screen or toggle the
 * bottom menu. Launch and new intents flow through onNewIntent and onResume, which either start an
 * outgoing call from a contact or open the call screen for an incoming call, storing the call id
 * and peer in RuntimeData first. Carrier events arrive in CarrierHandlerImpl, which accepts friend
 * requests, tracks who is online, flushes cached messages when a friend connects, and splits
 * incoming messages into JSON call-control replies and plain chat text.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.xuexiang.xui.XUI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.dalnetia.carrier.AbstractCarrierHandler;
import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.ConnectionStatus;
import org.dalnetia.carrier.FriendInfo;
import org.dalnetia.carrier.UserInfo;
import org.dalnetia.carrier.exceptions.CarrierException;
import org.dalnetia.carrier.webrtc.CarrierPeerConnectionClient;
import org.dalnetia.carrier.webrtc.PeerConnectionParametersBuilder;
import org.dalnetia.carrier.webrtc.WebrtcClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.User;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.UserMessage;
import org.dalnetia.carrier.webrtc.demo.apprtc.socketio.SocketCallManager;
import org.dalnetia.carrier.webrtc.demo.apprtc.telecom.VoipConnectionService;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts.ContactsFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.recent.RecentFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.PushUtil;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;
import org.dalnetia.carrier.webrtc.demo.apprtc.utils.WakeManager;
import org.dalnetia.carrier.webrtc.demo.apprtc.webrtc.CallHandlerImpl;
import org.dalnetia.carrier.webrtc.exception.WebrtcException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until onCreate reaches the assignment below and again after onDestroy, so every static
     * helper reading it must cope with null; volatile plus the class lock makes the latest
     * assignment visible to callback threads.
     */
    private static volatile MainActivity INSTANCE;
    /**
     * Shared by onCreate, checkCallPermissions and checkPermissions; onRequestPermissionsResult
     * reacts only to this code, so results for PERMISSION_REQUEST (1) pass through without any
     * action.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    private BottomNavigationView navView;
    private NavController navController;

    private static final String XIAOMI_APPID = "YOUR_XIAOMI_APP_ID";
    private static final String XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY";

    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST = 1;
    private boolean commandLineRun = false;

    /**
     * May return null before onCreate has set the instance or after it has been destroyed.
     */
    public static MainActivity getInstance() {
        return INSTANCE;
    }

    // Helper function to run code on UI thread
    public static void runOnMainThread(Runnable runnable) {
        // Reading INSTANCE once into a local means a concurrent onDestroy clearing the field
        // between the null check and the call cannot turn into a NullPointerException.
        MainActivity instance = getInstance();
        if (instance != null) {
            instance.runOnUiThread(runnable);
        } else {
            Log.e(TAG, "Cannot run on UI thread - MainActivity instance is null");
        }
    }

    /**
     * Runs the whole start-up inside one try, so an exception at any step is logged and the
     * activity finishes instead of staying half initialised.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Request the call-related permissions (READ_PHONE_NUMBERS among them) immediately,
            // together with every other missing one: Android drops a request made while another
            // is pending
            String[] permissions = getMissingPermissions();
            if (permissions.length != 0) requestPermissions(permissions, PERMISSION_REQUEST_CODE);

            // If this registers the phone account, the second registerPhoneAccount call further
            // down finds it through getPhoneAccount and returns early.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                // If we already have permission, register phone account
                registerPhoneAccount();
            }

            // Published before setContentView, so static helpers can see the activity while its
            // views and navController are not yet set.
            synchronized (MainActivity.class) {
                INSTANCE = this;
            }

            // Initialize XUI
            XUI.init(getApplication());
            XUI.debug(true);

            // Must come before initializeUI, because findViewById and findNavController need the
            // inflated layout.
            setContentView(R.layout.activity_main);
            // May issue a second permission request under the same code while the one above is
            // still pending.
            checkCallPermissions();
            // Order matters: initializeUI fills navView and navController, which setupNavigation
            // then uses; init starts Firebase before retrieveExistingToken needs it.
            initializeUI();
            setupNavigation();
            setupWindow();
            init();
            handleFcm();
            registerPhoneAccount();

            // Asks the user to make this package the default dialer on every onCreate, whether or
            // not it already is.
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            startActivity(intent);

            // On Android 12 and later this can open a settings screen on top of the dialer prompt
            // started above.
            checkAlarmPermission();
        } catch (Exception e) {
            Log.e(TAG, "Error during onCreate", e);
            finish();
        }
    }

    /**
     * Until this runs both fields stay null; onResume checks navController for null before use.
     */
    private void initializeUI() {
        navView = findViewById(R.id.nav_view);
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);
    }

    /**
     * The instance is cleared only if it still points to this activity, so a newer MainActivity
     * that already replaced it is left in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        synchronized (MainActivity.class) {
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }

        try {
            // Wrapped so that a failure while releasing runtime data is logged rather than thrown
            // out of onDestroy.
            RuntimeData.getInstance().finish();
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy", e);
        }
    }

    /**
     * Lets content draw under a fully transparent status bar while keeping a stable layout.
     */
    private void setupWindow() {
        Window window = getWindow();

        // Clear translucent status bar flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Lay out content behind the status bar
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Add flag to tell System UI to use custom background colors
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Make the status bar use our custom background
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Reads getIntent, which onNewIntent updates with setIntent, so extras from the newest intent
     * are handled here too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        if (intent.getBooleanExtra("wake_screen", false)) {
            WakeManager.handleActivityScreenWake(this);
        }

        // navController is null when onCreate failed before initializeUI, and then nothing in the
        // intent is handled.
        if (navController != null && navController.getCurrentDestination() != null) {
            // Incoming-call path: the intent carries caller_id and call_id; its extras stay on the
            // intent, so each resume repeats this branch while a call is active.
            if (intent.getBooleanExtra("start_call_fragment", false)) {
                String callerId = intent.getStringExtra("caller_id");
                String callId = intent.getStringExtra("call_id");

                TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                // A stale intent is dropped when telecom reports no ongoing call; a null
                // TelecomManager skips this check and the call screen still opens.
                if (telecomManager != null && !telecomManager.isInCall()) {
                    Log.d(TAG, "Call no longer active, ignoring start_call_fragment intent");
                    return;
                }

                // Without a call_id nothing happens; a null caller_id still reaches the bundle as
                // a null talkTo.
                if (callId != null) {
                    RuntimeData.getInstance().setCurrentCallId(callId);
                    if (callerId != null) {
                        RuntimeData.getInstance().setCacheIncomingCall(callerId);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("talkTo", callerId);
                    bundle.putString("status", CallFragment.CallStatus.connecting.name());
                    // navigateToCall only moves from the three tab destinations, so a resume while
                    // already on the call screen does not push it again.
                    navigateToCall(bundle);
                }
            } else {
                handleCallRequest(intent);
            }
        } else {
            Log.e(TAG, "NavController not initialized");
        }
    }

    /**
     * Any value other than 1 selects video, for example 2 gives setVideoEnable(true) and a video
     * call in RuntimeData.
     */
    private void setupCallType(int actionType) {
        if (actionType == 1) {
            // Audio call
            WebrtcClient.getInstance().setVideoEnable(false);
            RuntimeData.getInstance().setVideoCallEnabled(false);
        } else {
            // Video call
            WebrtcClient.getInstance().setVideoEnable(true);
            RuntimeData.getInstance().setVideoCallEnabled(true);
        }
    }

    private void handleCallRequest(Intent intent) {
        // An outgoing call request sits under the key "callrequst", with the Contact as a separate
        // serializable extra.
        Bundle bundle = intent.getBundleExtra("callrequst");
        // An emptied request (bundle.clear() below) has been handled already.
        if (bundle == null || bundle.isEmpty()) return;

        try {
            // When the contact is missing this returns before bundle.clear(), so the request stays
            // pending and is tried again on the next resume.
            Contact contact = (Contact) intent.getSerializableExtra("contact");
            if (contact == null) {
                Log.e(TAG, "Contact is null");
                return;
            }

            // Defaults to 1, an audio call, when the request has no action type.
            int actionType = bundle.getInt("actiontype", 1);
            // Clearing the bundle that belongs to the intent marks the request handled, so a later
            // resume returns at the isEmpty check.
            bundle.clear();

            setupCallType(actionType);
            // createCallBundle gives talkTo and name, handleCallSetup adds status, and only then
            // does navigation carry the bundle to the call screen.
            Bundle callBundle = createCallBundle(contact);
            handleCallSetup(contact, callBundle);
            navigateToCall(callBundle);

        } catch (Exception e) {
            Log.e(TAG, "Error handling call request", e);
            XToastUtils.error("Error setting up call");
        }
    }

    private Bundle createCallBundle(Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putString("talkTo", contact.getId());
        bundle.putString("name", contact.getName());
        return bundle;
    }

    /**
     * Tears down the socket connection, resets call state in RuntimeData, creates a fresh random
     * call id and places the socket call after a delay; a WebrtcException goes back to
     * handleCallRequest, which shows an error toast.
     */
    private void handleCallSetup(Contact contact, Bundle bundle) throws WebrtcException {
        // First disconnect existing socket connection completely
        SocketCallManager socketCallManager = SocketCallManager.getInstance(this);
        socketCallManager.getSocketProvider().disconnect();

        // Clear any existing call state
        RuntimeData.getInstance().setCurrentCallId(null);
        RuntimeData.getInstance().setCacheCallingDestination(null);

        RuntimeData.getInstance().isContactOnline(contact);

        // Generate a new unique call ID for this call
        String newCallId = UUID.randomUUID().toString();
        Log.d(TAG, "Starting new socket call with ID: " + newCallId);
        // The destination is stored before the new call id; onFriendMessage later matches both
        // against an "accept" reply.
        RuntimeData.getInstance().setCacheCallingDestination(contact.getId());
        bundle.putString("status", CallFragment.CallStatus.connecting.name());
        RuntimeData.getInstance().setCurrentCallId(newCallId);

        // Create fresh call with new ID
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs 500 ms after posting on the main looper, so navigateToCall in handleCallRequest
            // has already run when the socket call starts.
            SocketCallManager.getInstance(MainActivity.this)
                    .makeSocketCall(contact.getId(), true);
        }, 500);
    }

    /**
     * setIntent makes onResume, which follows this callback, see the new extras rather than the
     * launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null) {
            // A call-ended action only clears call state and ends the telecom call; it never
            // reaches handleCallIntent.
            if ("org.dalnetia.carrier.ACTION_CALL_ENDED".equals(intent.getAction())) {
                onCallEnded();
            } else {
                handleCallIntent(intent);
            }
        }

    }

    /**
     * Unlike onResume, this path does not check whether telecom still has a call, and it passes
     * all the intent extras to the call screen instead of a bundle with talkTo and status.
     */
    private void handleCallIntent(Intent intent) {

        if (intent == null) return;

        boolean isCall = intent.getBooleanExtra("start_call_fragment", false);

        if (isCall) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            // The ids are stored only when call_id is present; caller_id alone is ignored.
            String callerId = intent.getStringExtra("caller_id");
            String callId = intent.getStringExtra("call_id");

            if (callId != null) {
                RuntimeData.getInstance().setCurrentCallId(callId);
                if (callerId != null) {
                    RuntimeData.getInstance().setCacheIncomingCall(callerId);
                }
            }

            // Run navigation on UI thread
            runOnUiThread(() -> {
                // Navigation always uses the contacts-to-call action, and any failure, including a
                // null current destination, is caught and logged.
                try {
                    NavController controller = Navigation.findNavController(
                            this, R.id.nav_host_fragment);

                    // Skipping when already on the call screen keeps this path and the onResume
                    // path, which both read the same intent, from stacking two call screens.
                    if (controller.getCurrentDestination().getId() != R.id.navigation_call) {
                        controller.navigate(R.id.action_navigation_contacts_to_navigation_call, bundle);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Navigation failed", e);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Don't allow back press on call screen
        if (navController.getCurrentDestination().getId() == R.id.navigation_call) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Changes view visibility, so callers must be on the main thread; it does nothing while no
     * activity instance exists.
     */
    public static void toggleBottomMenu(boolean show) {
        if (INSTANCE == null) return;

        if (show) {
            INSTANCE.showBottomMenu();
        } else {
            INSTANCE.hideBottomMenu();
        }
    }

    /**
     * Firebase must be initialised before retrieveExistingToken, RuntimeData before initCarrier
     * loads its cache, and initCarrier before initWebRTC hands the carrier to the WebRTC client.
     */
    private void init() {
        // Computes the missing set again and requests it under PERMISSION_REQUEST, or calls
        // onPermissionsGranted when nothing is missing.
        requestPermissions();
        FirebaseApp.initializeApp(this);
        RuntimeData.getInstance().init(this);
        initCarrier();
        initWebRTC();
        retrieveExistingToken();
        Log.d(TAG, "init: success");
    }

    private void initCarrier() {
        // The handler is added before any other carrier use, then the cached runtime data supplies
        // the user name set on the carrier's self info.
        CarrierClient.getInstance(this).addCarrierHandler(new CarrierHandlerImpl());
        RuntimeData.getInstance().loadFromCache();
        // A failure to read the user id or address is logged and start-up goes on to initWebRTC.
        try {
            RuntimeData.getInstance().setUserId(CarrierClient.getInstance(this).getCarrier().getUserId());
            RuntimeData.getInstance().setUserAddress(CarrierClient.getInstance(this).getCarrier().getAddress());
            CarrierClient.getInstance(this).getCarrier().getSelfInfo().setName(RuntimeData.getInstance().getUserName());
            Log.d(TAG, "initCarrier: success");
        } catch (Exception e) {
            Log.e(TAG, "initCarrier: get user id/address error");
            Log.e(TAG, "initCarrier: ", e);
        }
    }

    private void initWebRTC() {
        // Data channels and video are enabled here; setupCallType later switches video off for
        // audio calls.
        CarrierPeerConnectionClient.PeerConnectionParameters parameters = PeerConnectionParametersBuilder
                .builder()
                .enableData(true)
                .enableVideo(true)
                .build();
        // Creates the shared client that setupCallType and onFriendMessage later reach through
        // WebrtcClient.getInstance().
        WebrtcClient.createInstance(this, CarrierClient.getInstance(this).getCarrier(), new CallHandlerImpl(), parameters);
        Log.d(TAG, "initWebRTC: success");
    }

    private void onPermissionsGranted() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // VIEW intents need no further handling here
        }
    }

    private void requestPermissions() {
        String[] missingPermissions = getMissingPermissions();
        if (missingPermissions.length != 0) {
            requestPermissions(missingPermissions, PERMISSION_REQUEST);
        } else {
            onPermissionsGranted();
        }
    }

    /**
     * Walks the permissions declared in the manifest and keeps those whose grant flag is clear;
     * for example, with CAMERA granted and RECORD_AUDIO not, it returns just RECORD_AUDIO.
     */
    private String[] getMissingPermissions() {
        PackageInfo info;
        try {
            // A failed package lookup or a manifest with no permissions yields an empty array, so
            // callers make no request.
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to retrieve permissions.");
            return new String[0];
        }

        if (info.requestedPermissions == null) {
            Log.w(TAG, "No requested permissions.");
            return new String[0];
        }

        ArrayList<String> missingPermissions = new ArrayList<>();
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            // requestedPermissionsFlags lines up index by index with requestedPermissions, so flag
            // i belongs to permission i.
            if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                missingPermissions.add(info.requestedPermissions[i]);
            }
        }
        Log.d(TAG, "Missing permissions: " + missingPermissions);

        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    /**
     * The user id is read at once, before the token request; the token arrives later in the
     * completion listener, and a false result or exception from registerToken is only logged.
     */
    private void registerFCM() {
        try {
            String userId = CarrierClient.getInstance(INSTANCE).getCarrier().getUserId();

            // Get the token and register it
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        try {
                            if (!PushUtil.registerToken(userId, token, "")) {
                                Log.e(TAG, "Failed to register token with backend");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to register token", e);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error in registerFCM", e);
        }
    }

    /**
     * Configures the XG push SDK with debug output, vendor app id and key and vendor channels,
     * then registers; on success the returned token is sent through PushUtil.registerToken with
     * the carrier user id.
     */
    private void registerTPush() {
        XGPushConfig.enableDebug(this, true);

        // Xiaomi devices need the MiPush APPID & Key
        XGPushConfig.setMiPushAppId(this, XIAOMI_APPID);
        XGPushConfig.setMiPushAppKey(this, XIAOMI_KEY);

        // Enable vendor push channels
        XGPushConfig.enableOtherPush(this, true);

        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d(TAG, "onSuccess: " + data);
                try {
                    String userId = CarrierClient.getInstance(MainActivity.INSTANCE).getCarrier().getUserId();
                    // Concatenation turns the callback data into a string, so null data becomes
                    // the text "null".
                    String token = data + "";
                    PushUtil.registerToken(userId, token, "");

                    new PushUtil.PayloadBuilder()
                            .addPayload("userId", userId)
                            .addPayload("name", "xiaomi")
                            .addPayload("token", token)
                            .build();
                } catch (Exception e) {
                    Log.e(TAG, "onSuccess: ", e);
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d(TAG, "onFail: code = " + errCode + ", msg = " + msg);
            }
        });
    }

    // Log the extras delivered with the launch intent
    private void handleFcm() {
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Values are printed with toString, and keys mapped to null are skipped; any
                // exception from reading the extras is logged.
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        Log.d(TAG, "Key: " + key + " Value: " + value.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleFcm: ", e);
        }
    }

    /**
     * Resets all three tabs to their unselected icons; the item listener calls this before setting
     * the chosen tab's selected icon.
     */
    private void setDefaultMenuIcon() {
        navView.getMenu().findItem(R.id.navigation_recent).setIcon(R.drawable.menu_message);
        navView.getMenu().findItem(R.id.navigation_contacts).setIcon(R.drawable.menu_call);
        navView.getMenu().findItem(R.id.navigation_settings).setIcon(R.drawable.menu_setting);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the content does not reflow while the call screen
     * is shown.
     */
    private void hideBottomMenu() {
        navView.setVisibility(View.INVISIBLE);
    }

    private void showBottomMenu() {
        navView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the fragments' static instances, skipping any that are null, and is always posted to
     * the UI thread by its callers.
     */
    private void refreshContactList() {
        try {
            if (ContactsFragment.INSTANCE != null) {
                ContactsFragment.INSTANCE.refreshContactList();
            }
            if (RecentFragment.INSTANCE != null) {
                RecentFragment.INSTANCE.loadRecords();
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshContactList: error", e);
        }
    }

    /**
     * Handle incoming chat message and refresh UI
     */
    private void handleChatMessage(String senderId, String messageContent, Date timestamp) {
        // Create a user for the sender
        User sender = new User(senderId, senderId, null, true);

        // Each incoming chat text gets a new random id, and the sender User uses the sender id as
        // its name too.
        String messageId = UUID.randomUUID().toString();
        // Create a new message object
        Message message = new Message(messageId, sender, messageContent, timestamp);
        message.setChatAt(senderId);

        // If MessagesActivity is open, update it directly
        if (MessagesActivity.INSTANCE != null) {
            // When the messages screen is open the text goes straight to it and the Message built
            // above is not saved here.
            runOnUiThread(() -> {
                MessagesActivity.INSTANCE.receiveMessage(messageContent, senderId);
            });
        } else {
            // Saved to RuntimeData only while no messages screen is open, for display later.
            RuntimeData.getInstance().saveMessage(message);
        }

        // Show toast
        runOnUiThread(() -> {
            // UI work is posted with runOnUiThread, so handleChatMessage can be called from a
            // non-UI callback thread.
            XToastUtils.info("New message from " + senderId);
            refreshRecentView();
        });
    }

    /**
     * Refresh the current RecentFragment instance.
     */
    private void refreshRecentView() {
        // Looks up the fragment currently shown in the nav host and reloads it only if it is the
        // recent list; the static instance in refreshContactList is not used here.
        Fragment recentFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        if (recentFragment instanceof RecentFragment) {
            ((RecentFragment) recentFragment).loadRecords();
        }
    }

    /**
     * Runs at every start-up; the user id is read inside the completion callback after the token
     * arrives, and any error there is logged.
     */
    private void retrieveExistingToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    try {
                        String userId = CarrierClient.getInstance(MainActivity.INSTANCE).getCarrier().getUserId();
                        // Re-register token on app start
                        PushUtil.registerToken(userId, token, "");
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to register existing token", e);
                    }
                });
    }

    /**
     * Creates a high-importance channel for calls and a default-importance channel for messages;
     * on versions before Android O it does nothing.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Create call notification channel
            NotificationChannel callChannel = new NotificationChannel(
                    "call_notifications",
                    "Call Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Notifications for incoming calls");
            callChannel.enableVibration(true);
            callChannel.setShowBadge(true);

            // Create message notification channel
            NotificationChannel messageChannel = new NotificationChannel(
                    "message_notifications",
                    "Message Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            messageChannel.setDescription("Notifications for new messages");
            messageChannel.enableVibration(true);
            messageChannel.setShowBadge(true);

            // Register both channels
            notificationManager.createNotificationChannel(callChannel);
            notificationManager.createNotificationChannel(messageChannel);
        }
    }

    /**
     * Picks the action that leads from the current tab to the call screen; from any other
     * destination, including the call screen itself, it does nothing.
     */
    public static void navigateToCall(Bundle bundle) {
        if (INSTANCE == null) {
            Log.e(TAG, "MainActivity instance is null");
            return;
        }

        try {
            NavController controller = Navigation.findNavController(INSTANCE, R.id.nav_host_fragment);

            // A null current destination throws here and ends up in the catch below, so no
            // navigation happens.
            int currentId = controller.getCurrentDestination().getId();

            if (currentId == R.id.navigation_recent) {
                controller.navigate(R.id.action_navigation_recent_to_navigation_call, bundle);
            } else if (currentId == R.id.navigation_contacts) {
                controller.navigate(R.id.action_navigation_contacts_to_navigation_call, bundle);
            } else if (currentId == R.id.navigation_settings) {
                controller.navigate(R.id.action_navigation_settings_to_navigation_call, bundle);
            }
        } catch (Exception e) {
            Log.e(TAG, "Navigation failed", e);
        }
    }

    /**
     * The custom listener replaces the one NavigationUI installed in initializeUI, so tab taps go
     * through the icon-swapping code.
     */
    private void setupNavigation() {
        setDefaultMenuIcon();
        navView.setOnNavigationItemSelectedListener(new BottomNavigationItemSelectedListener());
        // Hide the bottom menu while on the call screen
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Hides the bottom menu on the call screen and shows it on every other destination,
            // whatever toggleBottomMenu set before.
            if (destination.getId() == R.id.navigation_call) {
                hideBottomMenu();
            } else {
                navView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each tap resets all icons, sets the tapped one to its selected drawable and navigates to
     * that tab's destination.
     */
    class BottomNavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener {

        private void navigateToRecent(@NonNull MenuItem item) {
            item.setIcon(R.drawable.menu_message_selected);
            navController.navigate(R.id.navigation_recent);
        }

        private void navigateToContacts(@NonNull MenuItem item) {
            item.setIcon(R.drawable.menu_call_selected);
            navController.navigate(R.id.navigation_contacts);

        }

        private void navigateToSettings(@NonNull MenuItem item) {
            item.setIcon(R.drawable.menu_setting_selected);
            navController.navigate(R.id.navigation_settings);
        }

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            setDefaultMenuIcon();
            switch (item.getItemId()) {
                case R.id.navigation_recent: {
                    navigateToRecent(item);
                    break;
                }
                case R.id.navigation_contacts: {
                    navigateToContacts(item);
                    break;
                }
                case R.id.navigation_settings: {
                    navigateToSettings(item);
                    break;
                }
            }
            // Returns true for every item, so an unknown id is still shown as selected without any
            // navigation.
            return true;
        }
    }

    /**
     * On Android 8.1 and later it uses the activity's lock-screen APIs and asks for the keyguard
     * to be dismissed; older versions use the equivalent window flags.
     */
    private void handleScreenWake() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    /**
     * Without READ_PHONE_NUMBERS it requests permissions under PERMISSION_REQUEST_CODE and
     * returns; onRequestPermissionsResult calls this again once that permission is held.
     */
    private void registerPhoneAccount() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Missing READ_PHONE_NUMBERS permission");
            checkPermissions(); // Request permissions if not granted
            return;
        }

        TelecomManager telecomManager = getSystemService(TelecomManager.class);
        if (telecomManager == null) {
            Log.e(TAG, "TelecomManager is null");
            return;
        }

        // The handle always uses the same component and id, so the getPhoneAccount lookup makes
        // repeated calls return early once the account exists.
        ComponentName componentName = new ComponentName(this, VoipConnectionService.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(
                componentName,
                "VoipConnectionService");

        // Check if the account is already registered
        if (telecomManager.getPhoneAccount(handle) != null) {
            // Only a first registration opens the phone-accounts settings screen; later calls
            // return here.
            Log.d(TAG, "Phone account already registered");
            return;
        }

        // Build the phone account
        PhoneAccount phoneAccount = PhoneAccount.builder(handle, getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .build();

        // A self-managed account with the SIP scheme is registered, then the settings screen opens
        // in a new task; any exception from either step is logged.
        try {
            // Register the new account
            telecomManager.registerPhoneAccount(phoneAccount);
            Log.d(TAG, "Phone account registered successfully");

            // Open settings to allow user to verify/enable the account if needed
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register phone account", e);
        }
    }

    /**
     * Clears the call id, calling destination and incoming caller in RuntimeData before asking
     * telecom to end the call.
     */
    public void onCallEnded() {
        // Clear all call-related state
        RuntimeData.getInstance().setCurrentCallId(null);
        RuntimeData.getInstance().setCacheCallingDestination(null);
        RuntimeData.getInstance().setCacheIncomingCall(null);

        // Request telecom service to clean up the connection
        TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            try {
                // endCall throws SecurityException without the ANSWER_PHONE_CALLS permission; that
                // case is only logged and the cleared state stays cleared.
                tm.endCall();
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception when ending call", e);
            }
        }

    }

    /**
     * Requests whichever of four call permissions are missing under PERMISSION_REQUEST_CODE;
     * unlike checkPermissions it leaves out READ_PHONE_NUMBERS.
     */
    private void checkCallPermissions() {
        String[] permissions = {
                Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS
        };

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Handles only PERMISSION_REQUEST_CODE; the all-granted result is only logged, and an empty
     * grantResults array from a cancelled request also counts as all granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.d(TAG, "All call permissions granted");
            }
            // The phone account waits for READ_PHONE_NUMBERS, which may just have been granted
            if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                // Checked on every matching result, so the phone account is registered once
                // READ_PHONE_NUMBERS has been granted by any of the requests.
                registerPhoneAccount();
            }
        }
    }

    /**
     * Same check as checkCallPermissions plus READ_PHONE_NUMBERS, used by registerPhoneAccount
     * when that permission is missing.
     */
    private void checkPermissions() {
        String[] permissions = {
                Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ANSWER_PHONE_CALLS
        };

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * On Android 12 and later, without exact-alarm access, it opens the matching settings page for
     * this package through a package: URI.
     */
    private void checkAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                // Guide user to settings
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Inner class, so its callbacks use the outer activity's runOnUiThread to post UI work from
     * the carrier's callback thread.
     */
    class CarrierHandlerImpl extends AbstractCarrierHandler {
        /**
         * Shadows the activity's TAG, so log lines from these callbacks carry their own tag.
         */
        private static final String TAG = "carrier_handler_impl";

        /**
         * Every friend request is accepted without asking; a CarrierException from accepting skips
         * the contact merge and the UI updates.
         */
        @Override
        public void onFriendRequest(Carrier carrier, String userId, UserInfo userInfo, String hello) {
            Log.d(TAG, "onFriendRequest: " + userId);
            try {
                carrier.acceptFriend(userId);
                Contact contact = new Contact();
                // An empty or null name becomes "Unknown" before the contact is merged into
                // RuntimeData.
                contact.setName(TextUtils.isEmpty(userInfo.getName()) ? "Unknown" :  userInfo.getName());
                contact.setId(userId);
                RuntimeData.getInstance().mergeContact(contact);
                runOnUiThread(() -> refreshContactList());
                runOnUiThread(() -> XToastUtils.success("new friend: " + userId));
            } catch (CarrierException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReady(Carrier carrier) {
            Log.d(TAG, "onReady: ");
            runOnUiThread(() -> XToastUtils.success("carrier is ready."));
            RuntimeData.getInstance().setCarrierReady(true);
        }

        /**
         * Each status change re-reads the friend and merges the contact; Connected adds it online,
         * flushes its cached messages and may move the call screen to calling, Disconnected
         * removes it, and other statuses only refresh the list.
         */
        @Override
        public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {
            Log.d(TAG, "onFriendConnection: " + friendId);
            try {
                FriendInfo friendInfo = carrier.getFriend(friendId);
                Contact contact = new Contact();
                contact.setName(TextUtils.isEmpty(friendInfo.getName()) ? "Unknown" :  friendInfo.getName());
                contact.setId(friendId);
                RuntimeData.getInstance().mergeContact(contact);
                switch (status) {
                    case Connected: {
                        runOnUiThread(() -> XToastUtils.success(friendId + " is online"));
                        RuntimeData.getInstance().addOnlineContact(contact);
                        if (!RuntimeData.getInstance().getCacheMessages().isEmpty()) {
                            // The iterator's own remove is used so entries can be dropped from the
                            // cache while it is being walked.
                            Iterator<UserMessage> it = RuntimeData.getInstance().getCacheMessages().iterator();
                            while (it.hasNext()) {
                                UserMessage userMessage = it.next();
                                // Matches cached messages to the friend ignoring case, for example
                                // "AbC" matches "abc".
                                if (friendId.equalsIgnoreCase(userMessage.getUserId())) {
                                    Log.d(TAG, "addOnlineFriend(send cache message): " + userMessage);
                                    try {
                                        CarrierClient.getInstance(MainActivity.INSTANCE).getCarrier().sendFriendMessage(userMessage.getUserId(), userMessage.getMessage(), (messageId, state) -> {
                                        });
                                        // Only a sent message leaves the cache
                                        it.remove();
                                    } catch (CarrierException e) {
                                        // A failed send leaves the message in the cache for the
                                        // next time this friend connects.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Uses a case-sensitive equals, unlike the case-insensitive matches
                        // elsewhere in this handler.
                        if (friendId.equals(RuntimeData.getInstance().getCacheCallingDestination())) {
                            if (CallFragment.INSTANCE != null)
                                CallFragment.INSTANCE.setCallStatus(CallFragment.CallStatus.calling);
                        }
                        break;
                    }
                    case Disconnected: {
                        RuntimeData.getInstance().removeOnlineContact(friendId);
                        break;
                    }
                }
                runOnUiThread(() -> refreshContactList());
            } catch (Exception e) {
                Log.e(TAG, "onFriendConnection: ", e);
            }
        }

        /**
         * JSON with both callId and action is a call-control reply; JSON without them and any
         * non-JSON text are shown as chat.
         */
        @Override
        public void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean offline) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String messageStr = new String(message);
            Log.d(TAG, "onFriendMessage("+ from + "): " + messageStr);

            try {
                JSONObject messageJson = new JSONObject(messageStr);
                if (messageJson.has(PushUtil.PayloadKey.callId.name()) && messageJson.has(PushUtil.PayloadKey.action.name())) {
                    String callId = messageJson.getString(PushUtil.PayloadKey.callId.name());
                    String action = messageJson.getString(PushUtil.PayloadKey.action.name());
                    Log.d(TAG, "onFriendMessage: action = " + action + ", call_id = " + callId);
                    Log.d(TAG, "onFriendMessage: cache_peer = " + RuntimeData.getInstance().getCacheCallingDestination() + ", c_call_id = " + RuntimeData.getInstance().getCurrentCallId());

                    // For example, {"callId":"c1","action":"accept"} from the cached destination
                    // while the current call id is "c1" starts the WebRTC call; "reject", another
                    // sender or another id goes to the else branch.
                    if (from.equalsIgnoreCase(RuntimeData.getInstance().getCacheCallingDestination())
                            && "accept".equalsIgnoreCase(action)
                            && callId.equalsIgnoreCase(RuntimeData.getInstance().getCurrentCallId())) {
                        // Removes the disconnect runnable posted on the contacts screen's handler
                        // before the call is placed.
                        ContactsFragment.DISCONNECT_HANDLER.removeCallbacks(ContactsFragment.DISCONNECT_CALLBACK);
                        runOnUiThread(() -> {
                            try {
                               WebrtcClient.getInstance().makeCall(RuntimeData.getInstance().getCacheCallingDestination());
                                CallFragment.INSTANCE.startCall();
                            } catch (WebrtcException e) {
                                Log.e(TAG, "onFriendMessage: ", e);
                            }
                        });
                    } else {
                        // Any call-control reply that is not a matching accept ends the call
                        // screen through onRejectCall, if that screen exists.
                        if (CallFragment.INSTANCE != null) CallFragment.INSTANCE.onRejectCall();
                    }
                } else {
                    // Handle as regular chat message
                    handleChatMessage(from, messageStr, timestamp);
                }
            } catch (JSONException e) {
                // If not JSON, treat as regular message
                handleChatMessage(from, messageStr, timestamp);
            } catch (Exception e) {
                // Errors other than parsing, for example from the call-control branch, are logged
                // and the message is dropped.
                Log.e(TAG, "onFriendMessage: Error processing message", e);
            }
        }

    }
}
