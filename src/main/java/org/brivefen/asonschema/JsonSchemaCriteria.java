/*
 * Predicate on a single value; OR and AND combine two of them through SchemaUtils,
 * short-circuiting.
 */
package org.brivefen.asonschema;

public interface JsonSchemaCriteria {
	boolean check(Object obj);
	default JsonSchemaCriteria OR( JsonSchemaCriteria criteria ) {
		return SchemaUtils.OR(this, criteria);
	}
	default JsonSchemaCriteria AND( JsonSchemaCriteria criteria ) {
		return SchemaUtils.AND(this, criteria);
	}
}
