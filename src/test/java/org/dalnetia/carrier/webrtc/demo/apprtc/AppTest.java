/*
 * Resets process-wide state by reflection before each test. It kills and drops every node in
 * Carrier's static NODES map, then nulls each static field listed in SINGLETONS. Tests start
 * MainActivity under Robolectric with startMain, drain the main looper with idle, and poll with
 * waitFor for work done elsewhere. Peers are separate Carrier nodes from peer or friend; received
 * captures a peer's incoming texts, and withText finds a view by its displayed text.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.dalnetia.carrier.AbstractCarrierHandler;
import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared test helper: each test starts as a new app process (singletons cleared, no node on the
 * in-memory Carrier network); peers are second Carrier nodes; the stand-in servers run on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Pairs of class name and static field name. If the app renames one of these, clearSingletons
     * throws and every test fails during setup. A new singleton must be added here, or its state
     * carries over between tests.
     */
    private static final String[][] SINGLETONS = {
            {"org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.WebrtcClient", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData", "instance"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.socketio.SocketCallManager", "instance"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts.ContactsFragment", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.ui.recent.RecentFragment", "INSTANCE"},
            {"org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity", "INSTANCE"}};
    /**
     * Only the signalling process is kept, as the sign that startServers has already run. Both
     * processes are destroyed by shutdown hooks.
     */
    private static Process signalServer;

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void newProcess() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Carrier> nodes = (Map<String, Carrier>) field(Carrier.class, "NODES").get(null);
        // Nodes are killed before the map is cleared, so none is left running once it leaves the
        // network.
        for (Carrier node : nodes.values()) {
            node.kill();
        }
        nodes.clear();
        clearSingletons();
    }

    private static void clearSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            field(Class.forName(singleton[0]), singleton[1]).set(null, null);
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** The app process ends and starts again; peers stay on the network. */
    protected MainActivity restart() throws Exception {
        // The activity is paused, stopped and destroyed before the singletons are cleared, so its
        // teardown still runs against the old instances.
        controller.pause().stop().destroy();
        clearSingletons();
        return startMain();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks about every 20 ms for up to 10 s. The main looper is idled before each check so
        // posted callbacks run first. On timeout, the test fails with the given description.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static Carrier peer(String name) throws Exception {
        // Each peer gets its own temporary data directory and an empty handler. The name is set
        // before start.
        Carrier node = Carrier.createInstance(Files.createTempDirectory("peer").toString(), new AbstractCarrierHandler() {
        });
        node.getSelfInfo().setName(name);
        node.start();
        return node;
    }

    /** The texts a peer receives from now on. */
    protected static List<String> received(Carrier node) {
        // CopyOnWriteArrayList lets the handler append while the test reads, without locking.
        // Bytes are decoded with the platform charset.
        List<String> texts = new CopyOnWriteArrayList<>();
        node.addHandler(new AbstractCarrierHandler() {
            @Override
            public void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean offline) {
                texts.add(new String(message));
            }
        });
        return texts;
    }

    /** A peer that asked the running app for friendship (the app accepts at once). */
    protected static Carrier friend(String name) throws Exception {
        Carrier node = peer(name);
        // Requires a started app, since the address comes from the current RuntimeData.
        node.addFriend(RuntimeData.getInstance().getUserAddress(), "hello");
        idle();
        return node;
    }

    protected static View withText(View root, String text) {
        // Depth-first search that returns the first TextView whose text exactly equals the given
        // string, or null if none does.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the stand-in signalling and push servers (stubs/server) once for the test run. */
    protected static synchronized void startServers() throws Exception {
        if (signalServer == null) {
            // Fixed ports 39002 and 39003. The synchronized null check starts the servers only
            // once per test JVM.
            signalServer = server("signal.js", 39002);
            server("push.js", 39003);
        }
    }

    private static Process server(String script, int port) throws Exception {
        Process process = new ProcessBuilder("node", new File("stubs/server", script).getPath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits for the script's first line of output, stderr included, so tests do not go on
        // before the server has printed anything.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }
}
