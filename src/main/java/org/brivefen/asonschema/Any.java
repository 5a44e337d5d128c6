/*
 * Schema node whose value is one object, or a map (of maps) with entries.
 */
package org.brivefen.asonschema;

public final class Any extends AbstractAnyType {
	Any( String key,  Class<?> klass,JsonSchemaCriteria criteria, boolean valueObj, JsonSchema... entries ){
		super( key, klass, criteria, valueObj, ObjectType.Obj, entries );
	}
}
