package org.dalnetia.carrier.webrtc;

import android.content.Context;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.call.CallHandler;

/**
 * The app-wide call client.
 */
public class WebrtcClient extends CarrierPeerConnectionClient {
    /**
     * Replaced only when createInstance gets a different Carrier.
     */
    private static WebrtcClient INSTANCE;

    private WebrtcClient(Context context, Carrier carrier, CallHandler callHandler, PeerConnectionParameters parameters) {
        super(context, carrier, callHandler, parameters);
    }

    /**
     * A client listens on its Carrier node for good, so a second call for the same node (the activity
     * made again) keeps the existing client instead of adding a second listener.
     */
    public static synchronized WebrtcClient createInstance(Context context, Carrier carrier, CallHandler callHandler,
                                                           PeerConnectionParameters parameters) {
        // For the same node, the handler and parameters of a later call are ignored and the first
        // ones stay.
        if (INSTANCE == null || INSTANCE.carrier != carrier) {
            INSTANCE = new WebrtcClient(context, carrier, callHandler, parameters);
        }
        return INSTANCE;
    }

    /**
     * Null until createInstance has run.
     */
    public static WebrtcClient getInstance() {
        return INSTANCE;
    }
}
