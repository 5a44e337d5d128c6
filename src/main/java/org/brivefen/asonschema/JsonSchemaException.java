/*
 * Reports a failed schema check as a checked exception, so callers must catch or declare it.
 */
package org.brivefen.asonschema;

/**
 * Thrown when a JSON value breaks its schema, or when the schema itself has a directive that is
 * not known.
 */
public class JsonSchemaException extends Exception {

	private static final long serialVersionUID = -3150612734260829401L;

	public JsonSchemaException(String message) {
		super(message);
	}
}
