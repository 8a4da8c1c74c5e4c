/*
 * Robolectric tests of the settings tab and of app-wide helpers. They cover the user's id, address
 * and QR code, saving a name that reaches friends and survives restart(), and copying id and
 * address to the clipboard. They also cover push-token registration with the local server,
 * NetworkUtil's retries, and WakeManager's call wake lock with the window flags that wake a locked
 * phone.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;


import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.xuexiang.xui.widget.textview.supertextview.SuperTextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.utils.NetworkUtil;
import org.dalnetia.carrier.webrtc.demo.apprtc.utils.WakeManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsShowAndSaveTheUser() throws Exception {
        startMain();
        Carrier friend = friend("Fred");
        main.findViewById(R.id.navigation_settings).performClick();
        idle();
        String id = RuntimeData.getInstance().getUserId();
        String address = RuntimeData.getInstance().getUserAddress();
        assertEquals(id, ((SuperTextView) main.findViewById(R.id.setting_id)).getRightTextView().getText().toString());
        assertEquals(address, ((SuperTextView) main.findViewById(R.id.setting_address)).getRightTextView().getText().toString());
        // The QR image is decoded with ZXing to check that it encodes the address itself.
        assertEquals(address, decode(((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap()));

        SuperTextView name = main.findViewById(R.id.setting_name);
        View save = withText(main.findViewById(R.id.titleBar_settings), "Save");
        name.getCenterEditText().setText("Zoe");
        save.performClick();
        idle();
        assertEquals("save success", ShadowToast.getTextOfLatestToast());
        // Saving pushes the name to friends through the carrier, so Fred sees "Zoe" as this user's
        // name.
        assertEquals("Zoe", friend.getFriend(id).getName());
        ShadowToast.reset();
        // The toast count was just reset; an empty name and a name equal to the saved one are both
        // rejected without any toast.
        name.getCenterEditText().setText("");
        save.performClick();
        name.getCenterEditText().setText("Zoe");
        save.performClick();
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the address or id row copies its value to the clipboard.
        main.findViewById(R.id.setting_address).performClick();
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        main.findViewById(R.id.setting_id).performClick();
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        main.findViewById(R.id.setting_address).performClick();
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        restart();
        main.findViewById(R.id.navigation_settings).performClick();
        idle();
        assertEquals("Zoe", ((SuperTextView) main.findViewById(R.id.setting_name)).getCenterEditValue());
        assertEquals("Zoe", friend.getFriend(id).getName());
    }

    @Test
    public void pushTokenIsRegisteredAtStart() throws Exception {
        // The local push server on port 39003 answers /tokens with a JSON array of the tokens
        // stored for a user id; here it must hold exactly the Firebase token.
        startServers();
        startMain();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        try (InputStream in = new URL("http://127.0.0.1:39003/tokens?userId=" + RuntimeData.getInstance().getUserId()).openStream()) {
            assertEquals("[\"" + token + "\"]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void executeWithRetryRunsFourTimesWhileOnline() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger failing = new AtomicInteger();
        // While a network is active, a task that always throws runs four times and a succeeding
        // one runs once; ten seconds of main-looper time covers every retry delay.
        NetworkUtil.executeWithRetry(() -> {
            failing.incrementAndGet();
            throw new IllegalStateException("fails");
        }, context);
        AtomicInteger succeeding = new AtomicInteger();
        NetworkUtil.executeWithRetry(succeeding::incrementAndGet, context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, failing.get());
        assertEquals(1, succeeding.get());

        // With no active network the failing task runs only once more, taking the count from 4 to
        // 5, so no retries are made offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkUtil.executeWithRetry(() -> {
            failing.incrementAndGet();
            throw new IllegalStateException("fails");
        }, context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(5, failing.get());
    }

    @Test
    public void wakeManagerHoldsOneCallLockAndWakesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        WakeManager.acquireCallWakeLock(context);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // A second acquire releases the first lock and holds a new one, so at most one call lock
        // is held at a time.
        WakeManager.acquireCallWakeLock(context);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());
        WakeManager.releaseCallWakeLock();
        assertFalse(second.isHeld());

        // an incoming call wakes a locked phone
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // MainActivity started with wake_screen set to true on a locked phone must keep the screen
        // on, turn it on, and show over the lock screen.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("wake_screen", true)).setup();
        int flags = controller.get().getWindow().getAttributes().flags;
        // Masks the window flags down to the two screen flags, so other flags do not affect the
        // comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
        assertTrue(shadowOf(controller.get()).getShowWhenLocked());
        assertTrue(shadowOf(controller.get()).getTurnScreenOn());
    }

    /**
     * Copies the bitmap's ARGB pixels into a row-major array, binarizes them, and lets
     * MultiFormatReader find any supported code. Returns the code's text, or throws if no code is
     * found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
