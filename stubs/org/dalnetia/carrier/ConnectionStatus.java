// Stand-in for the Carrier SDK's friend connection status (outside code not available here).
package org.dalnetia.carrier;

public enum ConnectionStatus {
    Connected,
    Disconnected
}
