// Stand-in for the Carrier SDK's message receipt callback (outside code not available here).
package org.dalnetia.carrier;

public interface FriendMessageReceiptHandler {
    void onReceipt(long messageId, ReceiptState state);

    enum ReceiptState {
        Delivered,
        Error
    }
}
