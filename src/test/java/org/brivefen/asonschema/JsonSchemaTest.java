/*
 * Checks that a schema built from SchemaUtils factories accepts maps that match it and throws
 * JsonSchemaException on a missing required key, a zero size, an item without its id, an
 * undeclared key or a value that is not a map, unless lenient validation is asked for.
 */
package org.brivefen.asonschema;

import static org.brivefen.asonschema.SchemaUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonSchemaTest {
	final JsonSchema schema = anyMap(anyRequiredString("name"), anyNumber("size", NULL_OR_POSITIVE_INT_NUMBER),
			anyOrListValues("items", Map.class, anyRequiredString("id")));

	@Test
	void mapMatchingItsSchemaPasses() throws JsonSchemaException {
		assertTrue(schema.validate(Map.of("name", "a", "size", 3, "items", List.of(Map.of("id", "x")))));
		// The items value may be a single map rather than a list of maps, and size may be left
		// out.
		assertTrue(schema.validate(Map.of("name", "a", "items", Map.of("id", "x"))));
		assertTrue(anyMap(anyValueMap("m")).validate(Map.of("m", Map.of("a", Map.of("x", 1)))));
		// A null element in a string list passes, while a null value in a map whose values must
		// carry an id throws in the test below.
		assertTrue(anyMap(anyList("l", String.class)).validate(Map.of("l", Arrays.asList("a", null))));
	}

	@Test
	void violationsThrow() {
		assertThrows(JsonSchemaException.class, () -> schema.validate(Map.of("size", 3)));
		assertThrows(JsonSchemaException.class, () -> schema.validate(Map.of("name", "a", "size", 0)));
		assertThrows(JsonSchemaException.class, () -> schema.validate(Map.of("name", "a", "items", List.of(Map.of()))));
		assertThrows(JsonSchemaException.class, () -> schema.validate(Map.of("name", "a", "extra", 1)));
		assertThrows(JsonSchemaException.class, () -> schema.validate("not a map"));
		assertThrows(JsonSchemaException.class, () -> anyMap(anyValueMap("m", anyRequiredString("id"))).validate(Map.of("m", Collections.singletonMap("a", null))));
	}

	@Test
	void lenientAcceptsUndeclaredKeys() throws JsonSchemaException {
		assertTrue(schema.validate(Map.of("name", "a", "extra", 1), true));
	}
}
