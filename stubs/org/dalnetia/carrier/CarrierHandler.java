// Stand-in for the Carrier SDK's node callbacks (outside code not available here).
package org.dalnetia.carrier;

import java.util.Date;

public interface CarrierHandler {
    void onReady(Carrier carrier);

    void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello);

    void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status);

    void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean offline);

    void onFriendInviteRequest(Carrier carrier, String from, String data);
}
