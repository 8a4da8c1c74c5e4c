/*
 * Runs the call screen: it reads the peer id and starting status from the fragment arguments, sets
 * up video rendering and audio routing, and redraws its button groups and labels from a few fields
 * in renderView. The public setters change one field and post renderView to the main thread
 * through MainActivity.runOnMainThread, so they can be called from other threads. INSTANCE points
 * at the fragment from onCreateView until onDestroyView. Answer, reject and hangup go through
 * SocketCallManager when a current call id exists, and through Carrier friend messages or
 * WebrtcClient otherwise. Every exit ends in disconnect, which releases the views and audio,
 * leaves the screen, saves a call record and chat message, and clears the cached call data.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.call;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.stfalcon.chatkit.utils.DateFormatter;
import com.xuexiang.xui.widget.alpha.XUIAlphaButton;
import com.xuexiang.xui.widget.picker.widget.OptionsPickerView;
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.dalnetia.carrier.webrtc.WebrtcClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.CallRecord;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Message;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.User;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.UserMessage;
import org.dalnetia.carrier.webrtc.demo.apprtc.socketio.SocketCallManager;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.PushUtil;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;
import org.dalnetia.carrier.webrtc.util.WebRTCAudioManager;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public class CallFragment extends Fragment {

    /**
     * Keys of the arguments bundle read in onCreateView; the value under ARG_NAME is only logged,
     * and the display name comes from the contact lookup instead.
     */
    public static final String ARG_TALK_TO = "talkTo";
    public static final String ARG_STATUS = "status";
    public static final String ARG_NAME = "name";
    /**
     * Request code that onRequestPermissionsResult matches before it decides whether to start the
     * call.
     */
    private static final int PERMISSION_REQUEST_BLUETOOTH = 1;

    /**
     * Formats the date string of the call record saved in disconnect, using the default locale and
     * time zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set at the start of onCreateView and cleared in onDestroyView, so it is null while no call
     * view exists.
     */
    public static CallFragment INSTANCE;

    private static final String TAG = "call_fragment";

    /**
     * INVISIBLE rather than GONE, so hidden groups keep their layout space and the remaining views
     * don't shift.
     */
    private static final int HIDDEN = View.INVISIBLE;

    /**
     * Entries of the status picker; the picked index is looked up in this array, so connecting and
     * disconnected can't be chosen.
     */
    private String callStatusOptions[] = {CallStatus.invite.name(), CallStatus.active.name(), CallStatus.calling.name(), CallStatus.reject.name()};
    /**
     * Index of the last picked entry, preselected when the picker opens again.
     */
    private int selectedStatus;

    private SurfaceViewRenderer localVideoRenderer;
    private SurfaceViewRenderer remoteVideoRenderer;
    private LinearLayout callContentLayout;
    private LinearLayout toolBtnLayout;
    private LinearLayout callingLayout;
    private LinearLayout callRejectLayout;
    private LinearLayout callInviteLayout;

    private TextView callBigTitleText;
    private TextView callTitleText;
    private TextView callSubtitleText;

    private ImageButton muteButton;
    private ImageButton speakerButton;
    private ImageButton messageButton;
    private ImageButton switchCameraButton;
    private ImageButton toggleCameraButton;
    private ImageButton hangupButton;
    private ImageButton cancelButton;
    private ImageButton recallButton;

    private ImageButton rejectButton;
    private ImageButton answerButton;

    private XUIAlphaButton selectCallStatusBtn;

    private LinearLayout testLayout;

    /**
     * Display flags that renderView turns into visibility and icons; showHud false hides every
     * group whatever the status.
     */
    private boolean showHud = true;
    private boolean videoOn = true;
    private boolean speakerOn = false;
    private boolean mute = false;

    /**
     * Starts as invite, which is kept when the status argument is missing or unknown.
     */
    private CallStatus callStatus = CallStatus.invite;
    /**
     * talkTo holds the full peer id, talkToName the display name and talkToShow the shortened id
     * shown as the title.
     */
    private String talkTo = "";
    private String talkToName = "";
    private String talkToShow = "";

    private WebRTCAudioManager audioManager;
    /**
     * talkStart is set by the first render of an active call and talkEnd by disconnect; together
     * they give the talk time.
     */
    private Date talkStart;
    private Date talkEnd;

    /**
     * Both are stored in the call record: callOut is true for any starting status other than
     * invite, and answered becomes true on answer or on reaching active.
     */
    private boolean callOut = false;
    private boolean answered = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        INSTANCE = this;
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        // Hides the bottom menu while the call screen is shown; onDestroyView shows it again.
        MainActivity.toggleBottomMenu(false);
        initViews(view);
        initListeners();
        // Without arguments getArguments() returns null, and the NullPointerException lands in the
        // catch, leaving talkTo empty and callStatus invite.
        try {
            String argTalkTo = getArguments().getString(ARG_TALK_TO);
            String argStatus = getArguments().getString(ARG_STATUS);
            String argName = getArguments().getString(ARG_NAME);
            Log.d(TAG, "onCreateView: talkTo = " + argTalkTo);
            Log.d(TAG, "onCreateView: name = " + argName);
            Log.d(TAG, "onCreateView: status = " + argStatus);
            if(!TextUtils.isEmpty(argTalkTo)) {
                talkTo = argTalkTo;
            }
            // When the contact lookup gives nothing, the raw peer id becomes the name, shortened
            // past 10 characters: "abcdefghijkl" becomes "abcde...hijkl".
            talkToName = RuntimeData.getInstance().getContactName(talkTo);
            if (TextUtils.isEmpty(talkToName) && !TextUtils.isEmpty(argTalkTo)){
                talkToName = argTalkTo;
                if (!TextUtils.isEmpty(talkToName) && talkToName.length() > 10){
                    talkToName = talkToName.substring(0, 5) + "..." + talkToName.substring(talkToName.length() - 5);
                }
            }
            // Ids over 20 characters keep their first 10 and last 5 around "...", so a
            // 30-character id is shown in 18 characters.
            if (!TextUtils.isEmpty(talkTo) && talkTo.length() > 20){
                talkToShow = talkTo.substring(0, 10) + "..." + talkTo.substring(talkTo.length() - 5);
            }else talkToShow = talkTo;
            // getCallStatus returns null for a null or unknown name, and the default status is
            // kept then.
            CallStatus status = CallStatus.getCallStatus(argStatus);
            Log.d(TAG, "onCreateView: status = " + status);
            if(status != null) callStatus = status;
            // For example "calling" or "active" gives true and "invite" gives false.
            callOut = !CallStatus.invite.equals(callStatus);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView: get argument error", e);
            XToastUtils.error("get arguments error.");
        }
        // The renderers and audio manager are set up here only when no calling destination is
        // cached.
        if(RuntimeData.getInstance().getCacheCallingDestination() == null) {
            // From API level S on, BLUETOOTH_CONNECT is a runtime permission, so startCall waits
            // for the grant in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                            PERMISSION_REQUEST_BLUETOOTH);
                }else {
                    startCall();
                }
            }else startCall();
        }
        // Runs after the argument fields are set, so the first frame already shows the right group
        // and titles.
        renderView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.toggleBottomMenu(true);
        INSTANCE = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial; then
        // startCall never runs and the call has no renderers or audio manager.
        if (requestCode == PERMISSION_REQUEST_BLUETOOTH) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                startCall();
            } else {
                // 权限被拒绝
                Toast.makeText(requireContext(), "Bluetooth permission is required for this feature", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs initViews to have run, since it dereferences the renderers and camera buttons; with
     * video disabled they become GONE and give up their space. The audio manager it creates is
     * stopped in disconnect, and its device callback only logs.
     */
    public void startCall() {
        if (RuntimeData.getInstance().isVideoCallEnabled()) {
            WebrtcClient.getInstance().renderVideo(localVideoRenderer, remoteVideoRenderer);
            localVideoRenderer.setVisibility(View.VISIBLE);
            remoteVideoRenderer.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
            toggleCameraButton.setVisibility(View.VISIBLE);
        }else {
            localVideoRenderer.setVisibility(View.GONE);
            remoteVideoRenderer.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);
            toggleCameraButton.setVisibility(View.GONE);
        }
        audioManager = WebRTCAudioManager.create(getContext());
        audioManager.start((selectedAudioDevice, availableAudioDevices) -> {
            Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + selectedAudioDevice);
        });
    }

    /**
     * Like the other setters, it posts renderView rather than calling it, so a caller off the main
     * thread still redraws on it.
     */
    public void toggleSpeaker(boolean on) {
        this.speakerOn = on;
        MainActivity.runOnMainThread(() -> renderView());
    }

    public void toggleMute(boolean mute) {
        this.mute = mute;
        MainActivity.runOnMainThread(() -> renderView());
    }

    /**
     * Reaching active marks the call as answered, and the render it posts then records talkStart
     * on its first pass.
     */
    public void setCallStatus(CallStatus status) {
        this.callStatus = status;
        if(CallStatus.active.equals(status)) {
            answered = true;
        }
        MainActivity.runOnMainThread(() -> renderView());
    }

    public void setTalkTo(String talkTo) {
        this.talkTo = talkTo;
        MainActivity.runOnMainThread(() -> renderView());
    }

    public String getTalkTo() {
        return talkTo;
    }

    public void toggleVideoOn(boolean on) {
        this.videoOn = on;
        MainActivity.runOnMainThread(() -> renderView());
    }

    /**
     * Called only from the remote video view, and only while the call is active.
     */
    private void toggleShowHud() {
        this.showHud = !showHud;
        MainActivity.runOnMainThread(() -> renderView());
    }

    /**
     * A current call id selects the socket call and otherwise WebrtcClient rejects; disconnect
     * sits in finally, so the screen is left even when rejecting throws.
     */
    public void onRejectCall() {
        try {
            String callId = RuntimeData.getInstance().getCurrentCallId();
            if(callId != null) {
                SocketCallManager.getInstance(requireContext()).rejectCall(callId);
            }else {
                WebrtcClient.getInstance().rejectCall();
            }
        } catch (Exception e) {
            Log.e(TAG, "Reject call error", e);
        } finally {
            disconnect();
        }
    }

    /**
     * The three optional buttons are hidden first and the switch shows only what the status needs;
     * disconnected changes no group and leaves them as they were. Titles and icons follow, and a
     * hidden HUD then hides everything, overriding the switch.
     */
    private void renderView() {
        Log.d(TAG, "renderView: " + callStatus);
        // only the first render of an active call marks the talk start
        if(callStatus == CallStatus.active && talkStart == null) {
            setTalkStart(new Date());
        }
        // No case shows the message button, so it stays hidden in every status.
        speakerButton.setVisibility(HIDDEN);
        messageButton.setVisibility(HIDDEN);
        muteButton.setVisibility(HIDDEN);
        switch (callStatus) {
            case reject:
                toolBtnLayout.setVisibility(HIDDEN);
                callingLayout.setVisibility(HIDDEN);
                callRejectLayout.setVisibility(View.VISIBLE);
                callInviteLayout.setVisibility(HIDDEN);
                callSubtitleText.setText(callStatus.name());
                break;
            case active:
                toolBtnLayout.setVisibility(View.VISIBLE);
                callingLayout.setVisibility(View.VISIBLE);
                callRejectLayout.setVisibility(HIDDEN);
                callInviteLayout.setVisibility(HIDDEN);
                callSubtitleText.setText(callStatus.name());
                speakerButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
                break;
            case connecting:
            case calling:
                toolBtnLayout.setVisibility(HIDDEN);
                callingLayout.setVisibility(View.VISIBLE);
                callRejectLayout.setVisibility(HIDDEN);
                callInviteLayout.setVisibility(HIDDEN);
                callSubtitleText.setText(callStatus.name());
                break;
            case invite:
                toolBtnLayout.setVisibility(HIDDEN);
                callingLayout.setVisibility(HIDDEN);
                callRejectLayout.setVisibility(HIDDEN);
                callInviteLayout.setVisibility(View.VISIBLE);
                callSubtitleText.setText(callStatus.name());
                break;
            case disconnected:
                break;
        }
        // Titles are only written when there is text, so the layout's own text stays otherwise.
        if (!TextUtils.isEmpty(talkTo)) {
            callTitleText.setText(talkToShow);
        }
        if (!TextUtils.isEmpty(talkToName)) {
            callBigTitleText.setText(talkToName);
        }

        if(speakerOn) {
            speakerButton.setBackgroundResource(R.drawable.speaker_on_1);
        }else {
            speakerButton.setBackgroundResource(R.drawable.speaker_off_1);
        }
        if(mute) {
            muteButton.setBackgroundResource(R.drawable.mute_1);
        }else {
            muteButton.setBackgroundResource(R.drawable.unmute_1);
        }
        if(videoOn) {
            toggleCameraButton.setBackgroundResource(R.drawable.camera_60px);
        }else {
            toggleCameraButton.setBackgroundResource(R.drawable.no_camera_60px);
        }

        // Shown first so that turning the HUD back on restores it; the check below may hide it
        // again.
        callContentLayout.setVisibility(View.VISIBLE);
        if(!showHud) {
            toolBtnLayout.setVisibility(HIDDEN);
            callingLayout.setVisibility(HIDDEN);
            callRejectLayout.setVisibility(HIDDEN);
            callInviteLayout.setVisibility(HIDDEN);
            callContentLayout.setVisibility(HIDDEN);
        }
    }

    /**
     * Must run before initListeners and renderView, which use every field assigned here; the test
     * layout holding the status picker button starts hidden.
     */
    private void initViews(View view) {
        remoteVideoRenderer = view.findViewById(R.id.remote_video_view);
        localVideoRenderer = view.findViewById(R.id.local_video_view);

        callContentLayout = view.findViewById(R.id.call_content);
        callingLayout = view.findViewById(R.id.call_btn_layout_calling);
        callRejectLayout = view.findViewById(R.id.call_btn_layout_reject);
        callBigTitleText = view.findViewById(R.id.call_content_big_title);
        callTitleText = view.findViewById(R.id.call_content_title);
        callSubtitleText = view.findViewById(R.id.call_content_subtitle);
        speakerButton = view.findViewById(R.id.call_btn_speaker);
        hangupButton = view.findViewById(R.id.call_btn_hangup);
        muteButton = view.findViewById(R.id.call_btn_mute);
        cancelButton = view.findViewById(R.id.call_btn_cancel);
        recallButton = view.findViewById(R.id.call_btn_recall);

        toolBtnLayout = view.findViewById(R.id.tool_btn_layout);
        messageButton = view.findViewById(R.id.tool_btn_message);
        switchCameraButton = view.findViewById(R.id.tool_btn_switch_camera);
        toggleCameraButton = view.findViewById(R.id.tool_btn_camera);

        callInviteLayout = view.findViewById(R.id.call_btn_layout_invite);
        rejectButton = view.findViewById(R.id.call_btn_reject);
        answerButton = view.findViewById(R.id.call_btn_answer);

        selectCallStatusBtn = view.findViewById(R.id.btn_call_status_select);
        testLayout = view.findViewById(R.id.test_layout);

        testLayout.setVisibility(HIDDEN);
    }

    private void initListeners() {
        // toggleSpeaker flips speakerOn before the device is chosen, so the new value picks
        // SPEAKER_PHONE when on and EARPIECE when off; audioManager is null if startCall never
        // ran.
        speakerButton.setOnClickListener(v -> {
            toggleSpeaker(!speakerOn);
            WebRTCAudioManager.AudioDevice audioDevice = speakerOn ? WebRTCAudioManager.AudioDevice.SPEAKER_PHONE : WebRTCAudioManager.AudioDevice.EARPIECE;
            if (audioManager != null) audioManager.selectAudioDevice(audioDevice);
        });
        switchCameraButton.setOnClickListener(v -> WebrtcClient.getInstance().switchCamera());
        messageButton.setOnClickListener(v -> {
        });
        // The flag is flipped first, so both the toast and setVideoEnable use the new state.
        toggleCameraButton.setOnClickListener(v -> {
            toggleVideoOn(!videoOn);
            XToastUtils.info(videoOn ? "camera on" : "camera off");
            WebrtcClient.getInstance().setVideoEnable(videoOn);
        });
        muteButton.setOnClickListener(v -> {
            toggleMute(!mute);
            // mute already holds the new value, so audio is enabled exactly when not muted, on
            // both paths (the socket call and the call in WebrtcClient; each does nothing without
            // a call).
            SocketCallManager.getInstance(requireContext()).getSocketProvider().setAudioEnable(!mute);
            WebrtcClient.getInstance().setAudioEnable(!mute);
        });
        hangupButton.setOnClickListener(v -> {
            try {
                // A socket call is ended by dropping the socket connection, and the call in
                // WebrtcClient (one accepted over Carrier included) by hanging it up; each does
                // nothing without a call. disconnect runs either way.
                SocketCallManager.getInstance(requireContext()).getSocketProvider().disconnect();
                WebrtcClient.getInstance().hangupCall();
            } catch (Exception e) {
                Log.e(TAG, "initListeners: hangup call error.", e);
            }
            disconnect();
        });
        // Cancelling only tears down locally; nothing is sent to the other side.
        cancelButton.setOnClickListener(v -> {
            disconnect();
        });
        // Status goes to calling before the new call to talkTo; if makeCall throws, the screen is
        // torn down.
        recallButton.setOnClickListener(v -> {
            XToastUtils.info("recall");
            try {
                setCallStatus(CallStatus.calling);
                WebrtcClient.getInstance().makeCall(talkTo);
            } catch (Exception e) {
                Log.e(TAG, "initListeners: recall error.", e);
                XToastUtils.error("make call error!!!");
                disconnect();
            }
        });
        rejectButton.setOnClickListener(v -> {
            Log.d(TAG, "initListeners: reject call.");
            onRejectCall();
        });
        // Three answer paths: a current call id answers the socket call with the cached incoming
        // call; with only a cached incoming call, it is stored as the cached answer and an accept
        // message is sent over Carrier or queued; otherwise WebrtcClient answers.
        answerButton.setOnClickListener(v -> {
            try {
                // Set here because the connecting status set next doesn't mark the call as
                // answered the way active does.
                answered = true;
                setCallStatus(CallStatus.connecting);
                String callId = RuntimeData.getInstance().getCurrentCallId();
                if(callId != null){
                    String cacheIncomingCall = RuntimeData.getInstance().getCacheIncomingCall();
                    SocketCallManager.getInstance(requireContext()).answerSocketCall(callId, cacheIncomingCall);
                }else if (RuntimeData.getInstance().getCacheIncomingCall() != null) {
                    RuntimeData.getInstance().setCacheAnswer(RuntimeData.getInstance().getCacheIncomingCall());
                    JSONObject msg = new JSONObject();
                    msg.put(PushUtil.PayloadKey.callId.name(), RuntimeData.getInstance().getCurrentCallId());
                    msg.put(PushUtil.PayloadKey.action.name(), "accept");
                    Contact contact = new Contact();
                    contact.setId(RuntimeData.getInstance().getCacheIncomingCall());
                    // The accept message goes out at once only when Carrier is ready and the
                    // caller is online; otherwise it is queued as a UserMessage for the caller.
                    if (RuntimeData.getInstance().isCarrierReady() && RuntimeData.getInstance().isContactOnline(contact)) {
                        CarrierClient.getInstance(MainActivity.getInstance()).getCarrier().sendFriendMessage(RuntimeData.getInstance().getCacheIncomingCall(), msg.toString(), (msgId, state) -> {
                        });
                    }else RuntimeData.getInstance().addCacheMessage(new UserMessage(RuntimeData.getInstance().getCacheIncomingCall(), msg.toString()));
                }else {
                    WebrtcClient.getInstance().answerCall();
                }
            } catch (Exception e) {
                Log.e(TAG, "Answer call error", e);
                XToastUtils.error("Answer call error!");
                disconnect();
            }
        });
        // The first-level index picked is used to look up callStatusOptions, and the same index is
        // kept for preselection next time.
        selectCallStatusBtn.setOnClickListener(v -> {
            OptionsPickerView pickerView = new OptionsPickerBuilder(getContext(), (v1, options1, options2, options3) -> {
                // 返回的分别是三个级别的选中位置
                CallStatus callStatus = CallStatus.getCallStatus(callStatusOptions[options1]);
                if(callStatus != null) setCallStatus(callStatus);
                selectedStatus = options1;
                return false;
            })
                    .setTitleText("choose call status")
                    .setSelectOptions(selectedStatus)
                    .build();
            pickerView.setPicker(callStatusOptions);
            pickerView.show();
        });
        // Tapping the remote video toggles the HUD only during an active call; in any other status
        // taps are ignored.
        remoteVideoRenderer.setOnClickListener(v -> {
            if(callStatus != null && callStatus.equals(CallStatus.active)) toggleShowHud();
        });
    }

    /**
     * Each release has its own try so one failure doesn't skip the rest, and the renderers are
     * nulled so a second call skips them. Audio stops on the main thread, and popping the back
     * stack leads to onDestroyView.
     */
    public void disconnect() {
        try {
            if (localVideoRenderer != null) {
                localVideoRenderer.release();
                localVideoRenderer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "disconnect: release local video renderer error.", e);
        }
        try {
            if (remoteVideoRenderer != null) {
                remoteVideoRenderer.release();
                remoteVideoRenderer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "disconnect: release remote video renderer error.", e);
        }
        if(audioManager != null) {
            MainActivity.runOnMainThread(() -> {
                try {
                    audioManager.stop();
                    audioManager = null;
                } catch (Exception e) {
                    Log.e(TAG, "disconnect: release audio manager error.", e);
                }
            });
        }
        try {
            NavController controller = Navigation.findNavController( getActivity(), R.id.nav_host_fragment);
            controller.popBackStack();
        } catch(Exception e) {
            Log.e(TAG, "disconnect: pop back route error.", e);
        }
        try {
            // The record gets a random UUID id, the peer, both a formatted date and its millis,
            // and the callOut and answered flags.
            CallRecord callRecord = new CallRecord();
            callRecord.setId(UUID.randomUUID().toString());
            callRecord.setUserId(talkTo);
            callRecord.setUserName(talkToName);
            Date now = new Date();
            callRecord.setDate(SIMPLE_DATE_FORMAT.format(now));
            callRecord.setDateMillis(now.getTime());
            callRecord.setCallOut(callOut);
            callRecord.setAnswered(answered);
            RuntimeData.getInstance().addCallRecord(callRecord);

            talkEnd = now;
            // Stays "00:00:00" when the call never became active; otherwise the millisecond
            // difference is cast to int, which holds at most 2,147,483,647 ms, about 24.8 days.
            String talkTime = "00:00:00";
            if (talkStart != null) {
                talkTime = DateFormatter.msecToTime((int)(now.getTime() - talkStart.getTime()));
                Log.d(TAG, "duration" + (talkEnd.getTime() - talkStart.getTime()));
            }
            // The chat entry is the "!!!video!!!" marker followed by the talk time, filed under
            // the peer's chat; for outgoing calls the sender becomes the local user id.
            Message callMessage = new Message(UUID.randomUUID().toString(), new User(talkTo, talkToName, null, true), "!!!video!!!" + talkTime, new Date());
            Log.i(TAG, "disconnect: callRecordMessage = " + (callOut ? "call out" : "call in"));
            callMessage.setChatAt(talkTo);
            if (callOut) {
                callMessage.getUser().setId(RuntimeData.getInstance().getUserId());
            }
            RuntimeData.getInstance().saveMessage(callMessage);
        } catch (Exception e) {
            Log.e(TAG, "disconnect: add call record error", e);
        }
        // Outside the try, so cached call data is cleared even when saving the record or message
        // fails.
        RuntimeData.getInstance().clearCacheCallData();
    }

    public Date getTalkStart() {
        return talkStart;
    }

    /**
     * renderView calls this with the time of the first render of an active call.
     */
    public void setTalkStart(Date talkStart) {
        this.talkStart = talkStart;
    }

    public Date getTalkEnd() {
        return talkEnd;
    }

    public void setTalkEnd(Date talkEnd) {
        this.talkEnd = talkEnd;
    }

    /**
     * Statuses travel as their enum names in the arguments and the picker, so renaming a constant
     * changes the string that must match.
     */
    public enum CallStatus{
        connecting, calling, invite, active, reject, disconnected;

        /**
         * Linear, case-sensitive match on the exact name: "active" gives active, while "Active",
         * an unknown name or null gives null.
         */
        public static CallStatus getCallStatus(String name) {
            for (CallStatus callStatus : values()) {
                if(callStatus.name().equals(name)) return callStatus;
            }
            return null;
        }
    }
}
