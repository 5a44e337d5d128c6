/*
 * Schema node accepting either a single klass value or a collection or array of them.
 */
package org.brivefen.asonschema;

public final class AnyOrList extends AbstractAnyType {
	public AnyOrList( String key, Class<?> klass,JsonSchemaCriteria criteria, boolean valueObj, JsonSchema... entries ){
		super( key, klass, criteria, valueObj, ObjectType.ObjOrList, entries );
	}
}
