// Stand-in for the Carrier SDK's user info (outside code not available here).
package org.dalnetia.carrier;

public class UserInfo {
    private final String userId;
    private String name;

    public UserInfo(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
