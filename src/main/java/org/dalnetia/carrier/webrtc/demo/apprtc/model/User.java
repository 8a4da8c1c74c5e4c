/*
 * Holds a chat sender's id, display name, avatar and online flag as the constructor receives them.
 * After construction, only the id can be replaced.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.model;

/**
 * The sender of a chat message.
 */
public class User {
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public User(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
