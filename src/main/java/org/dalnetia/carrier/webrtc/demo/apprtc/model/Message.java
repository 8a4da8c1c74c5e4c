package org.dalnetia.carrier.webrtc.demo.apprtc.model;

import java.util.Date;

/**
 * A chat message; chatAt is the peer whose conversation holds it (the sender unless set).
 */
public class Message {
    /**
     * Message fields are stored through Gson by name.
     */
    private static final String CALL_PREFIX = "!!!video!!!";
    private String id;
    private User user;
    private String text;
    private Date createdAt;
    private String chatAt;

    public Message(String id, User user, String text) {
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
        // The chat defaults to the sender's id, so user must not be null.
        this.chatAt = user.getId();
    }

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    /**
     * The text as shown: a call message ("!!!video!!!" and its duration) reads as a call.
     */
    public String getDisplayText() {
        // "!!!video!!!05:12" shows as "Call 05:12". Other text is shown unchanged.
        return text.startsWith(CALL_PREFIX) ? "Call " + text.substring(CALL_PREFIX.length()) : text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getChatAt() {
        return chatAt;
    }

    public void setChatAt(String chatAt) {
        this.chatAt = chatAt;
    }
}
