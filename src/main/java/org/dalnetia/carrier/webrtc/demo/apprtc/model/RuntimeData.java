/*
 * Holds the app's state in one lazily made instance: the user, contacts, online presence, chat
 * messages, call records, cached messages and the transient call fields. init must run before
 * loadFromCache, since reading goes straight to the preferences, while save does nothing until
 * then. Each list is stored as Gson JSON under its own key, read back into a mutable ArrayList,
 * and written again on each add or on finish. The methods that change or walk contacts and
 * messages are synchronized on the instance; the plain getters and setters are not.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's state. The user name, contacts, messages, call records and cached messages are kept
 * in shared preferences, so they are there again after a restart; call state lives in memory.
 */
public class RuntimeData {
    private static final String PREFS = "runtime_data";
    private static final String UNKNOWN = "Unknown";
    private static RuntimeData instance;

    /**
     * Message dates are written with this pattern and must be read with the same one, or stored
     * messages would not parse.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private SharedPreferences prefs;

    private String userId;
    private String userAddress;
    private String userName = "";
    private boolean carrierReady;
    /**
     * Kept only in memory, so it is true again on every launch.
     */
    private boolean videoCallEnabled = true;

    private String currentCallId;
    private String cacheIncomingCall;
    private String cacheCallingDestination;
    private String cacheAnswer;
    private Bundle cacheInviteBundle;

    private List<Contact> contacts = new ArrayList<>();
    private List<ContactItem> contactItems = new ArrayList<>();
    /**
     * Presence is kept only in memory, in a synchronized set so that threads other than the UI can
     * change it.
     */
    private final Set<String> onlineContacts = Collections.synchronizedSet(new HashSet<>());
    private List<Message> messages = new ArrayList<>();
    private List<CallRecord> callRecords = new ArrayList<>();
    private List<UserMessage> cacheMessages = new ArrayList<>();

    public static synchronized RuntimeData getInstance() {
        if (instance == null) {
            instance = new RuntimeData();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each list is replaced by what was stored; a key that was never written gives an empty list.
     */
    public void loadFromCache() {
        userName = prefs.getString("userName", "");
        loadContacts();
        messages = read("messages", Message[].class);
        callRecords = read("callRecords", CallRecord[].class);
        cacheMessages = read("cacheMessages", UserMessage[].class);
    }

    /**
     * Writes everything back, including changes made through the live lists (such as cached
     * messages removed once sent).
     */
    public void finish() {
        save("contacts", contacts);
        save("messages", messages);
        save("callRecords", callRecords);
        save("cacheMessages", cacheMessages);
    }

    /**
     * Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that later add
     * calls can grow.
     */
    private <T> List<T> read(String key, Class<T[]> type) {
        String json = prefs.getString(key, null);
        return json == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(gson.fromJson(json, type)));
    }

    private void save(String key, Object value) {
        if (prefs != null) {
            // Strings are stored as they are and everything else as JSON; apply writes in the
            // background.
            prefs.edit().putString(key, value instanceof String ? (String) value : gson.toJson(value)).apply();
        }
    }

    public void loadContacts() {
        // Without init the current list is kept as it is.
        if (prefs != null) {
            contacts = read("contacts", Contact[].class);
        }
    }

    /**
     * Adds a new contact, or gives a known one a name where it had none yet; a name it already
     * has (such as one set by the user) is kept.
     */
    public synchronized void mergeContact(Contact contact) {
        for (Contact c : contacts) {
            if (c.getId().equals(contact.getId())) {
                // Example: a stored name "Unknown" or null with an incoming name A becomes A; a
                // stored A with an incoming B stays A; an incoming "Unknown" never replaces a
                // name. Only the first contact with the id is looked at.
                if (!UNKNOWN.equals(contact.getName()) && (c.getName() == null || UNKNOWN.equals(c.getName()))) {
                    c.setName(contact.getName());
                    save("contacts", contacts);
                }
                return;
            }
        }
        contacts.add(contact);
        save("contacts", contacts);
    }

    public synchronized void renameContact(String id, String name) {
        // Every contact with the id is renamed, and the list is saved even when none matched.
        for (Contact c : contacts) {
            if (c.getId().equals(id)) {
                c.setName(name);
            }
        }
        save("contacts", contacts);
    }

    public String getContactName(String id) {
        for (Contact c : contacts) {
            if (c.getId().equals(id)) {
                return c.getName();
            }
        }
        return null;
    }

    /**
     * Contacts sorted by name, under one header for each first letter ("#" for other characters).
     */
    public synchronized void refreshContactItems() {
        List<Contact> sorted = new ArrayList<>(contacts);
        // String.valueOf turns a null name into "null", so such a contact sorts and groups as
        // "NULL", under "N".
        Collections.sort(sorted, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        List<ContactItem> items = new ArrayList<>();
        String group = null;
        for (Contact contact : sorted) {
            String name = String.valueOf(contact.getName()).toUpperCase();
            // Example: names "bob", "Ann", "9x" and "" sort to "", "9x", "Ann", "bob" and give the
            // items "#", "", "9x", "A", "Ann", "B", "bob". A header is added only when the first
            // character changes, which relies on the sort above.
            String first = !name.isEmpty() && Character.isLetter(name.charAt(0)) ? name.substring(0, 1) : "#";
            if (!first.equals(group)) {
                group = first;
                items.add(new ContactItem(group));
            }
            items.add(new ContactItem(contact));
        }
        // Replaced whole, so a caller still holding the old list keeps an unchanged snapshot.
        contactItems = items;
    }

    public List<ContactItem> getContactItems() {
        return contactItems;
    }

    public boolean isContactOnline(Contact contact) {
        return onlineContacts.contains(contact.getId());
    }

    public void addOnlineContact(Contact contact) {
        onlineContacts.add(contact.getId());
    }

    public void removeOnlineContact(String id) {
        onlineContacts.remove(id);
    }

    public synchronized void saveMessage(Message message) {
        messages.add(message);
        save("messages", messages);
    }

    /**
     * The messages of one conversation, oldest first.
     */
    public synchronized List<Message> getMessages(String peerId) {
        List<Message> result = new ArrayList<>();
        for (Message message : messages) {
            if (peerId.equals(message.getChatAt())) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * The newest message of each conversation, newest first.
     */
    public synchronized List<Message> getRecentMessages() {
        Map<String, Message> newest = new LinkedHashMap<>();
        for (Message message : messages) {
            Message known = newest.get(message.getChatAt());
            // Ties go to the later message in the list, since only a strictly older one is
            // skipped.
            if (known == null || !message.getCreatedAt().before(known.getCreatedAt())) {
                newest.put(message.getChatAt(), message);
            }
        }
        List<Message> result = new ArrayList<>(newest.values());
        // Example: conversation X with messages at 10:00 and 10:05 and conversation Y at 10:03
        // give [X at 10:05, Y at 10:03].
        Collections.sort(result, (a, b) -> b.getCreatedAt().compareTo(a.getCreatedAt()));
        return result;
    }

    public synchronized void addCallRecord(CallRecord callRecord) {
        callRecords.add(callRecord);
        save("callRecords", callRecords);
    }

    public List<CallRecord> getCallRecords() {
        // Returns the live list, not a copy; changes made through it are stored by finish or by
        // the next addCallRecord.
        return callRecords;
    }

    public List<UserMessage> getCacheMessages() {
        // Returns the live list; changes made through it are stored by finish or by the next
        // addCacheMessage.
        return cacheMessages;
    }

    public synchronized void addCacheMessage(UserMessage userMessage) {
        cacheMessages.add(userMessage);
        save("cacheMessages", cacheMessages);
    }

    /**
     * Only the in-memory call fields are reset; none of them is ever saved.
     */
    public void clearCacheCallData() {
        currentCallId = null;
        cacheIncomingCall = null;
        cacheCallingDestination = null;
        cacheAnswer = null;
        cacheInviteBundle = null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        // The only setter that persists its value; the other setters keep theirs in memory until
        // the process ends.
        save("userName", userName);
    }

    public boolean isCarrierReady() {
        return carrierReady;
    }

    public void setCarrierReady(boolean carrierReady) {
        this.carrierReady = carrierReady;
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public void setVideoCallEnabled(boolean videoCallEnabled) {
        this.videoCallEnabled = videoCallEnabled;
    }

    public String getCurrentCallId() {
        return currentCallId;
    }

    public void setCurrentCallId(String currentCallId) {
        this.currentCallId = currentCallId;
    }

    public String getCacheIncomingCall() {
        return cacheIncomingCall;
    }

    public void setCacheIncomingCall(String cacheIncomingCall) {
        this.cacheIncomingCall = cacheIncomingCall;
    }

    public String getCacheCallingDestination() {
        return cacheCallingDestination;
    }

    public void setCacheCallingDestination(String cacheCallingDestination) {
        this.cacheCallingDestination = cacheCallingDestination;
    }

    public String getCacheAnswer() {
        return cacheAnswer;
    }

    public void setCacheAnswer(String cacheAnswer) {
        this.cacheAnswer = cacheAnswer;
    }

    public Bundle getCacheInviteBundle() {
        return cacheInviteBundle;
    }

    public void setCacheInviteBundle(Bundle cacheInviteBundle) {
        this.cacheInviteBundle = cacheInviteBundle;
    }
}
