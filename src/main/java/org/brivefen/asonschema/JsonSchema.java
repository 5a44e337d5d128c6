/*
 * Contract for schema nodes; the one-argument form validates strictly, rejecting undeclared keys.
 */
package org.brivefen.asonschema;

public interface JsonSchema {
	public boolean validate( final Object obj, boolean lenient ) throws JsonSchemaException ;
	public default boolean validate( final Object obj ) throws JsonSchemaException {
		return validate( obj, false );
	}
}
