package org.dalnetia.carrier.webrtc.demo.apprtc.model;

/**
 * A message kept for a friend that is offline, sent when the friend comes online.
 */
public class UserMessage {
    private String userId;
    private String message;

    /**
     * userId is the friend the text is for; MessagesActivity keeps one per text sent while that
     * friend is offline.
     */
    public UserMessage(String userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return userId + ": " + message;
    }
}
