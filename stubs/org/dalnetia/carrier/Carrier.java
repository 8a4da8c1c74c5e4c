// Stand-in for the Carrier SDK's node (outside code not available here): every node made in this JVM
// joins one in-memory network (a static map userId -> node). Like a real node, it joins after start()
// returns: readiness, friends online and waiting friend requests are reported from a task posted to the
// main looper; other callbacks are delivered synchronously on the caller's thread, each friend's
// connection once per change. Identity, name and friends persist in carrier.properties under dataPath.
package org.dalnetia.carrier;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.dalnetia.carrier.exceptions.CarrierException;

public class Carrier {
    private static final String TAG = "Carrier";
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final int ID_LENGTH = 44;
    private static final int CHECK_LENGTH = 8;
    private static final String FRIEND_PREFIX = "friend.";

    private static final Map<String, Carrier> NODES = new ConcurrentHashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private final File file;
    private final String userId;
    private final UserInfo selfInfo;
    // friend id -> last known name
    private final Map<String, String> friends = new ConcurrentHashMap<>();
    // ids this node sent a friend request to -> hello
    private final Map<String, String> requested = new ConcurrentHashMap<>();
    private final List<CarrierHandler> handlers = new CopyOnWriteArrayList<>();
    // friends reported connected to the handlers
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private volatile boolean online;

    private Carrier(File file, String userId, String name) {
        this.file = file;
        this.userId = userId;
        this.selfInfo = new UserInfo(userId, name) {
            @Override
            public void setName(String name) {
                super.setName(name);
                try {
                    save();
                } catch (CarrierException e) {
                    Log.e(TAG, "setName: ", e);
                }
            }
        };
    }

    public static Carrier createInstance(String dataPath, CarrierHandler handler) throws CarrierException {
        File file = new File(dataPath, "carrier.properties");
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new CarrierException("cannot read " + file, e);
            }
        }
        String userId = props.getProperty("userId");
        if (userId == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < ID_LENGTH; i++) {
                id.append(BASE58.charAt(random.nextInt(BASE58.length())));
            }
            userId = id.toString();
        }
        // The same data restarted in this JVM replaces the old node on the network.
        Carrier old = NODES.get(userId);
        if (old != null) {
            old.kill();
        }
        Carrier node = new Carrier(file, userId, props.getProperty("name", ""));
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(FRIEND_PREFIX)) {
                node.friends.put(key.substring(FRIEND_PREFIX.length()), props.getProperty(key));
            }
        }
        node.handlers.add(handler);
        node.save();
        NODES.put(userId, node);
        Log.d(TAG, "createInstance: " + userId);
        return node;
    }

    public static String getIdFromAddress(String address) {
        if (address == null || address.length() != ID_LENGTH + CHECK_LENGTH) {
            return null;
        }
        for (int i = 0; i < address.length(); i++) {
            if (BASE58.indexOf(address.charAt(i)) < 0) {
                return null;
            }
        }
        String id = address.substring(0, ID_LENGTH);
        return address.substring(ID_LENGTH).equals(checkChars(id)) ? id : null;
    }

    public void addHandler(CarrierHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(CarrierHandler handler) {
        handlers.remove(handler);
    }

    public void start() {
        if (online) {
            return;
        }
        online = true;
        Log.d(TAG, "start: " + userId);
        new Handler(Looper.getMainLooper()).post(this::join);
    }

    private void join() {
        if (!online) {
            return;
        }
        for (CarrierHandler h : handlers) {
            h.onReady(this);
        }
        for (String friendId : friends.keySet()) {
            Carrier friend = onlineNode(friendId);
            if (friend != null && friend.friends.containsKey(userId)) {
                notifyConnection(friendId, ConnectionStatus.Connected);
                friend.notifyConnection(userId, ConnectionStatus.Connected);
            }
        }
        // Requests sent while this node was away reach it now.
        for (Carrier node : NODES.values()) {
            String hello = node.requested.get(userId);
            if (node.online && hello != null && !friends.containsKey(node.userId)) {
                deliverRequest(node, hello);
            }
        }
    }

    public void kill() {
        if (!online) {
            return;
        }
        online = false;
        connected.clear();
        Log.d(TAG, "kill: " + userId);
        for (String friendId : friends.keySet()) {
            Carrier friend = onlineNode(friendId);
            if (friend != null && friend.friends.containsKey(userId)) {
                friend.notifyConnection(userId, ConnectionStatus.Disconnected);
            }
        }
    }

    public String getUserId() throws CarrierException {
        return userId;
    }

    public String getAddress() throws CarrierException {
        return userId + checkChars(userId);
    }

    public UserInfo getSelfInfo() {
        return selfInfo;
    }

    public void addFriend(String address, String hello) throws CarrierException {
        String id = getIdFromAddress(address);
        if (id == null) {
            throw new CarrierException("malformed address: " + address);
        }
        if (id.equals(userId) || friends.containsKey(id)) {
            throw new CarrierException("already a friend: " + id);
        }
        requested.put(id, hello);
        Carrier target = onlineNode(id);
        if (online && target != null) {
            target.deliverRequest(this, hello);
        }
    }

    public void acceptFriend(String userId) throws CarrierException {
        Carrier requester = NODES.get(userId);
        if (requester == null || requester.requested.remove(this.userId) == null) {
            throw new CarrierException("no friend request from " + userId);
        }
        friends.put(userId, nameOf(requester));
        requester.friends.put(this.userId, nameOf(this));
        save();
        requester.save();
        if (online && requester.online) {
            requester.notifyConnection(this.userId, ConnectionStatus.Connected);
            notifyConnection(userId, ConnectionStatus.Connected);
        }
    }

    public FriendInfo getFriend(String userId) throws CarrierException {
        String name = friends.get(userId);
        if (name == null) {
            throw new CarrierException("not a friend: " + userId);
        }
        Carrier node = NODES.get(userId);
        if (node != null && !nameOf(node).equals(name)) {
            name = nameOf(node);
            friends.put(userId, name);
            save();
        }
        return new FriendInfo(userId, name);
    }

    public void sendFriendMessage(String to, String message, FriendMessageReceiptHandler receipt) throws CarrierException {
        Carrier peer = reachableFriend(to);
        long messageId = MESSAGE_IDS.incrementAndGet();
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        for (CarrierHandler h : peer.handlers) {
            h.onFriendMessage(peer, userId, bytes, new Date(), false);
        }
        if (receipt != null) {
            receipt.onReceipt(messageId, FriendMessageReceiptHandler.ReceiptState.Delivered);
        }
    }

    public void inviteFriend(String to, String data) throws CarrierException {
        Carrier peer = reachableFriend(to);
        for (CarrierHandler h : peer.handlers) {
            h.onFriendInviteRequest(peer, userId, data);
        }
    }

    private Carrier reachableFriend(String to) throws CarrierException {
        if (!friends.containsKey(to)) {
            throw new CarrierException("not a friend: " + to);
        }
        Carrier peer = onlineNode(to);
        if (!online || peer == null) {
            throw new CarrierException("friend offline: " + to);
        }
        return peer;
    }

    private void deliverRequest(Carrier from, String hello) {
        UserInfo info = new UserInfo(from.userId, nameOf(from));
        for (CarrierHandler h : handlers) {
            h.onFriendRequest(this, from.userId, info, hello);
        }
    }

    private void notifyConnection(String friendId, ConnectionStatus status) {
        if (status == ConnectionStatus.Connected ? !connected.add(friendId) : !connected.remove(friendId)) {
            return;
        }
        for (CarrierHandler h : handlers) {
            h.onFriendConnection(this, friendId, status);
        }
    }

    private void save() throws CarrierException {
        Properties props = new Properties();
        props.setProperty("userId", userId);
        props.setProperty("name", nameOf(this));
        for (Map.Entry<String, String> friend : friends.entrySet()) {
            props.setProperty(FRIEND_PREFIX + friend.getKey(), friend.getValue());
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "carrier node");
        } catch (IOException e) {
            throw new CarrierException("cannot write " + file, e);
        }
    }

    private static Carrier onlineNode(String userId) {
        Carrier node = NODES.get(userId);
        return node != null && node.online ? node : null;
    }

    private static String nameOf(Carrier node) {
        String name = node.selfInfo.getName();
        return name != null ? name : "";
    }

    private static String checkChars(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder check = new StringBuilder();
            for (int i = 0; i < CHECK_LENGTH; i++) {
                check.append(BASE58.charAt((digest[i] & 0xff) % BASE58.length()));
            }
            return check.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
