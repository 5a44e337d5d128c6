/*
 * Reports malformed JSON from the parser, either with a message or by wrapping the underlying
 * cause.
 */
package org.brivefen.ason;

/**
 * Thrown by the parser on malformed JSON. It is unchecked, as the parsing methods declare
 * nothing.
 */
public class JsonParseException extends RuntimeException {

	private static final long serialVersionUID = -2086414317542316620L;

	public JsonParseException(String message) {
		super(message);
	}

	/**
	 * RuntimeException takes its message from the cause's toString.
	 */
	public JsonParseException(Throwable cause) {
		super(cause);
	}
}
