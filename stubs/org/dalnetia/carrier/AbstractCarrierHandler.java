// Stand-in for the Carrier SDK's empty handler base (outside code not available here).
package org.dalnetia.carrier;

import java.util.Date;

public abstract class AbstractCarrierHandler implements CarrierHandler {
    @Override
    public void onReady(Carrier carrier) {
    }

    @Override
    public void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello) {
    }

    @Override
    public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {
    }

    @Override
    public void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean offline) {
    }

    @Override
    public void onFriendInviteRequest(Carrier carrier, String from, String data) {
    }
}
