/*
 * Checked exception for the WebRTC client layer, with the four standard Exception constructors and
 * no extra state.
 */
package org.dalnetia.carrier.webrtc.exception;

public class WebrtcException extends Exception {
	private static final long serialVersionUID = 559610221817300994L;

	public WebrtcException() {
		super();
	}

	public WebrtcException(String message) {
		super(message);
	}

	public WebrtcException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebrtcException(Throwable cause) {
		super(cause);
	}

}
