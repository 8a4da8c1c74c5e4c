// Stand-in for the Carrier SDK's exception (outside code not available here).
package org.dalnetia.carrier.exceptions;

public class CarrierException extends Exception {
    public CarrierException(String message) {
        super(message);
    }

    public CarrierException(String message, Throwable cause) {
        super(message, cause);
    }
}
