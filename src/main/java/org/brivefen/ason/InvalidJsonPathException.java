/*
 * Checked exception for path or expression text that cannot be parsed; parseStr wraps it with the
 * full input and the index of the failing character.
 */
package org.brivefen.ason;

public class InvalidJsonPathException extends Exception {

	private static final long serialVersionUID = 6690581455542843454L;

	public InvalidJsonPathException() {
	}

	public InvalidJsonPathException(String message) {
		super(message);
	}

	public InvalidJsonPathException(Throwable cause) {
		super(cause);
	}

	public InvalidJsonPathException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidJsonPathException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
