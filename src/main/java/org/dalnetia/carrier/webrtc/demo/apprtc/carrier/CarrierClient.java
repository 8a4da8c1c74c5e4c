/*
 * Creates the app's single Carrier node on the first getInstance and keeps it, with the node's
 * data under "carrier" in the app's files directory. addCarrierHandler keeps one app handler
 * registered at a time, next to the handler the node was created with, and starts the node after
 * registering it.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.carrier;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.dalnetia.carrier.AbstractCarrierHandler;
import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.CarrierHandler;
import org.dalnetia.carrier.exceptions.CarrierException;

/**
 * The app's one Carrier node; its data lives in the app's files dir under "carrier".
 */
public class CarrierClient {
    private static final String TAG = "CarrierClient";

    private static CarrierClient INSTANCE;

    private final Carrier carrier;
    private CarrierHandler appHandler;

    /**
     * The handler given at creation only logs readiness; app events go through addCarrierHandler.
     */
    private CarrierClient(Context context) throws CarrierException {
        File dataDir = new File(context.getApplicationContext().getFilesDir(), "carrier");
        carrier = Carrier.createInstance(dataDir.getAbsolutePath(), new AbstractCarrierHandler() {
            @Override
            public void onReady(Carrier carrier) {
                Log.d(TAG, "onReady: ");
            }
        });
    }

    public static synchronized CarrierClient getInstance(Context context) {
        if (INSTANCE == null) {
            try {
                INSTANCE = new CarrierClient(context);
            } catch (CarrierException e) {
                Log.e(TAG, "getInstance: create carrier error", e);
                throw new IllegalStateException("Carrier node could not be created", e);
            }
        }
        return INSTANCE;
    }

    public Carrier getCarrier() {
        return carrier;
    }

    /**
     * The handler the app adds replaces the one it added before (a re-created activity's).
     */
    public void addCarrierHandler(CarrierHandler handler) {
        // The previous handler is removed before the new one is added, so a re-created activity's
        // events are not delivered twice.
        carrier.removeHandler(appHandler);
        appHandler = handler;
        carrier.addHandler(handler);
        // Called only after the handler is registered, and called again on every later
        // addCarrierHandler.
        carrier.start();
    }
}
