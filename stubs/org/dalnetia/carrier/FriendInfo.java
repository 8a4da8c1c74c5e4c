// Stand-in for the Carrier SDK's friend info (outside code not available here).
package org.dalnetia.carrier;

public class FriendInfo extends UserInfo {
    public FriendInfo(String userId, String name) {
        super(userId, name);
    }
}
