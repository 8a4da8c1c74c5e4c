package org.dalnetia.carrier.webrtc.call;

/**
 * Why a call ended: the peer rejected the invite, or hung up.
 */
public enum CallReason {
    /**
     * REJECT follows the peer's reject signal, NORMAL_HANGUP the peer's bye.
     */
    REJECT,
    NORMAL_HANGUP
}
