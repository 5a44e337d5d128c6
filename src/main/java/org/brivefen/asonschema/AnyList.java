/*
 * Schema node whose value must be a collection or array of klass elements.
 */
package org.brivefen.asonschema;

public final class AnyList extends AbstractAnyType {
	AnyList( String key, Class<?> klass,JsonSchemaCriteria criteria, boolean valueObj,  JsonSchema... entries ){
		super( key, klass, criteria, valueObj, ObjectType.List, entries );
	}
}
