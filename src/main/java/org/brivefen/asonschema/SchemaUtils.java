/*
 * Builds schema trees and the criteria they use. The constants and numeric factories return
 * JsonSchemaCriteria predicates; the any, anyList, anyOrList, anyMap and anyValueMap factories
 * wrap a key, a required class, an optional criterion and child entries into Any, AnyList or
 * AnyOrList nodes. A typical root is anyMap(entries...) with key null, whose validate reads the
 * given map directly and lets each entry pick out its own key.
 */
package org.brivefen.asonschema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class SchemaUtils {
	/**
	 * Passes only null; on an Obj leaf this requires the key to be missing or null.
	 */
	public static final JsonSchemaCriteria IS_NULL = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			return ( obj == null );
		}
	};
	
	/**
	 * Leaves hand a missing value to criteria as null, which this rejects, so the key becomes
	 * required.
	 */
	public static final JsonSchemaCriteria NOT_NULL = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			return ( obj != null );
		}
	};
	
	/**
	 * Null passes; other values are truncated to int, so 0.9 becomes 0 and fails, and a non-Number
	 * throws ClassCastException.
	 */
	public static final JsonSchemaCriteria NULL_OR_POSITIVE_INT_NUMBER = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			if( obj == null )
				return true;
			return ((Number) obj).intValue() > 0;
		}
	};
	
	/**
	 * No null guard: null throws NullPointerException. A long 4294967296 truncates to int 0 and
	 * fails.
	 */
	public static final JsonSchemaCriteria POSITIVE_INT_NUMBER = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			return ((Number) obj).intValue() > 0;
		}
	};
	
	/**
	 * Compares the full long, so 4294967296 passes here although it fails POSITIVE_INT_NUMBER.
	 */
	public static final JsonSchemaCriteria POSITIVE_LONG_NUMBER = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			return ((Number) obj).longValue() > 0;
		}
	};
	
	/**
	 * Null passes; otherwise the value's toString is used as a path, and a string Paths.get cannot
	 * parse throws InvalidPathException.
	 */
	public static final JsonSchemaCriteria FILE_EXISTS = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			if( obj == null )
				return true;
			return Files.exists( Paths.get( obj.toString() ) );
		}
	};
	
	/**
	 * Null passes; a path passes only if it names an existing directory, so a plain file fails.
	 */
	public static final JsonSchemaCriteria IS_DIRECTORY = new JsonSchemaCriteria() {
		@Override
		public boolean check(final Object obj) {
			if( obj == null )
				return true;
			String pathStr = obj.toString();
			Path path = Paths.get( pathStr );
			boolean directory = Files.isDirectory(path );
			boolean exists = Files.exists( path );
			if( !directory )
				return false;
			return exists;
		}
	};
	
	/**
	 * Null passes; names must match a constant exactly, so for a constant RED the value red fails
	 * by throwing rather than returning false.
	 */
	public static <T extends Enum<T>> JsonSchemaCriteria  enumType( final Class<T> klass ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				if( obj == null )
					return true;
				// throws IllegalArgumentException when the value is not a constant of the enum
				Enum.valueOf(klass, obj.toString());
				return true;
			}
		};
	}
	
	/**
	 * Matches with equals, so boxed types must agree: eq(1) accepts Integer 1 but rejects Long 1L;
	 * eq(null) accepts only null.
	 */
	public static JsonSchemaCriteria eq( final Object v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				if( v == null ) return ( obj == null );
				return v.equals(obj);
			}
		};
	}
	
	/**
	 * Numeric factories come in int, long, float and double overloads, each reading the value with
	 * the matching Number method and throwing on null or a non-Number. The literal picks the
	 * overload: lthOrEq(5) truncates 5.7 to 5 and passes it, while lthOrEq(5.0) rejects it.
	 */
	public static JsonSchemaCriteria lth(final int v) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				int intValue = ((Number) obj).intValue();
				return intValue < v;
			}
		};
	}

	public static JsonSchemaCriteria lthOrEq( final int v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				int intValue = ((Number) obj).intValue();
				return intValue <= v;
			}
		};
	}
	
	public static JsonSchemaCriteria gth( final int v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				int intValue = ((Number) obj).intValue();
				return intValue > v;
			}
		};
	}

	public static JsonSchemaCriteria gthOrEq( final int v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				int intValue = ((Number) obj).intValue();
				return intValue >= v;
			}
		};
	}
	
	/**
	 * Both ends inclusive: inBetweenInclusive(1, 5) accepts 1 and 5 and rejects 0 and 6; with
	 * start above end nothing passes.
	 */
	public static JsonSchemaCriteria inBetweenInclusive( final int start, final int end ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				int intValue = ((Number) obj).intValue();
				return intValue >= start && intValue <= end;
			}
		};
	}
	
	/**
	 * Long overload, chosen for arguments such as lth(10L).
	 */
	public static JsonSchemaCriteria lth( final long v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				long intValue = ((Number) obj).longValue();
				return intValue < v;
			}
		};
	}

	public static JsonSchemaCriteria lthOrEq( final long v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				long intValue = ((Number) obj).longValue();
				return intValue <= v;
			}
		};
	}
	
	public static JsonSchemaCriteria gth( final long v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				long intValue = ((Number) obj).longValue();
				return intValue > v;
			}
		};
	}

	public static JsonSchemaCriteria gthOrEq( final long v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				long intValue = ((Number) obj).longValue();
				return intValue >= v;
			}
		};
	}
	
	public static JsonSchemaCriteria inBetweenInclusive( final long start, final long end ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				long intValue = ((Number) obj).longValue();
				return intValue >= start && intValue <= end;
			}
		};
	}
	
	/**
	 * Float overloads round the value with floatValue before comparing, so double inputs lose
	 * precision.
	 */
	public static JsonSchemaCriteria lth( final float v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				float intValue = ((Number) obj).floatValue();
				return intValue < v;
			}
		};
	}

	public static JsonSchemaCriteria lthOrEq( final float v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				float intValue = ((Number) obj).floatValue();
				return intValue <= v;
			}
		};
	}
	
	public static JsonSchemaCriteria gth( final float v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				float intValue = ((Number) obj).floatValue();
				return intValue > v;
			}
		};
	}

	public static JsonSchemaCriteria gthOrEq( final float v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				float intValue = ((Number) obj).floatValue();
				return intValue >= v;
			}
		};
	}
	
	public static JsonSchemaCriteria inBetweenInclusive( final float start, final float end ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				float intValue = ((Number) obj).floatValue();
				return intValue >= start && intValue <= end;
			}
		};
	}
	
	/**
	 * Double overloads compare at full precision; a NaN value fails every comparison, so none of
	 * these accept it.
	 */
	public static JsonSchemaCriteria lth( final double v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				double intValue = ((Number) obj).doubleValue();
				return intValue < v;
			}
		};
	}

	public static JsonSchemaCriteria lthOrEq( final double v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				double intValue = ((Number) obj).doubleValue();
				return intValue <= v;
			}
		};
	}
	
	public static JsonSchemaCriteria gth( final double v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				double intValue = ((Number) obj).doubleValue();
				return intValue > v;
			}
		};
	}

	public static JsonSchemaCriteria gthOrEq( final double v ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				double intValue = ((Number) obj).doubleValue();
				return intValue >= v;
			}
		};
	}
	
	public static JsonSchemaCriteria inBetweenInclusive( final double start, final double end ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				double intValue = ((Number) obj).doubleValue();
				return intValue >= start && intValue <= end;
			}
		};
	}
	
	/**
	 * criteria2 runs only when criteria1 fails, so IS_NULL.OR(POSITIVE_INT_NUMBER) accepts null
	 * without calling intValue on it.
	 */
	public static JsonSchemaCriteria OR( final JsonSchemaCriteria criteria1, final JsonSchemaCriteria criteria2 ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				return criteria1.check(obj) || criteria2.check(obj);
			}
		};
	}
	
	/**
	 * criteria2 runs only when criteria1 passes, so NOT_NULL.AND(gth(0)) rejects null without
	 * throwing.
	 */
	public static JsonSchemaCriteria AND( final JsonSchemaCriteria criteria1, final JsonSchemaCriteria criteria2 ) {
		return new JsonSchemaCriteria() {
			@Override
			public boolean check(final Object obj) {
				return criteria1.check(obj) && criteria2.check(obj);
			}
		};
	}
	
	/**
	 * Accepts any Number subtype; a missing key passes since no criteria is set.
	 */
	public static JsonSchema anyNumber( final String key ) {
		return any(key, Number.class);
	}
	
	public static JsonSchema anyNumber( final String key, JsonSchemaCriteria criteria ) {
		return any(key, Number.class, criteria);
	}
	
	/**
	 * Adds NOT_NULL, so a missing or null value makes validate throw.
	 */
	public static JsonSchema anyRequiredNumber( final String key ) {
		return any(key, Number.class, NOT_NULL );
	}
	
	public static JsonSchema anyString( final String key, JsonSchemaCriteria criteria ) {
		return any(key, String.class, criteria);
	}
	
	public static JsonSchema anyString( final String key ) {
		return any(key, String.class);
	}
	
	public static JsonSchema anyRequiredString( final String key ) {
		return any(key, String.class, NOT_NULL);
	}
	
	public static JsonSchema any( final String key ) {
		return any(key, Object.class);
	}
	
	public static JsonSchema anyRequired( final String key ) {
		return any(key, Object.class, NOT_NULL);
	}
	
	public static JsonSchema any( final String key, Class<?> klass ) {
		return any( key, klass, null );
	}
	
	/**
	 * Every single-value leaf ends here: an Any with valueObj false and no entries, checked by
	 * ObjectType.Obj.
	 */
	public static JsonSchema any( final String key, Class<?> klass, JsonSchemaCriteria criteria ) {
		return new Any( key, klass, criteria, false);
	}
	
	public static JsonSchema anyList( final String key ) {
		return anyList( key, Object.class );
	}
	
	/**
	 * The criterion runs on every element too, so this also rejects a list holding a null element.
	 */
	public static JsonSchema anyRequiredList( final String key ) {
		return anyList( key, Object.class, NOT_NULL );
	}
	
	public static JsonSchema anyList( final String key, Class<?> klass ) {
		return anyList( key, klass, null );
	}

	/**
	 * The value must be a collection or array whose non-null elements are klass instances that
	 * pass criteria; a missing key passes unless criteria rejects null.
	 */
	public static JsonSchema anyList( final String key, Class<?> klass, JsonSchemaCriteria criteria ) {
		return new AnyList( key, klass, criteria, false);
	}
	
	public static JsonSchema anyOrList( final String key ) {
		return anyOrList( key, Object.class );
	}
	
	public static JsonSchema anyOrList( final String key, Class<?> klass ) {
		return anyOrList( key, klass, null );
	}

	/**
	 * A scalar that fails klass or criteria is retried as a list, which it then fails.
	 */
	public static JsonSchema anyOrList( final String key, Class<?> klass, JsonSchemaCriteria criteria ) {
		return new AnyOrList( key, klass, criteria, false);
	}
	
	/**
	 * With entries and valueObj set, the value must be one map or a collection or array of maps,
	 * each validated against entries; a non-map element fails.
	 */
	public static JsonSchema anyOrListValues( final String key, Class<?> klass, JsonSchema... entries ) {
		return new AnyOrList( key, klass, null, true, entries);
	}
	
	public static JsonSchema anyOrListValues( final String key, Class<?> klass, JsonSchemaCriteria criteria, JsonSchema... entries ) {
		return new AnyOrList( key, klass, criteria, true, entries);
	}
	
	public static JsonSchema anyMap( JsonSchema... entries ) {
		return anyMap( (String)null, (JsonSchemaCriteria)null, entries );
	}
	
	public static JsonSchema anyMap( final String key, JsonSchema... entries ) {
		return anyMap( key, null, entries );
	}
	
	/**
	 * The value under key, or the given object when key is null, must be a map satisfying entries;
	 * without entries the value is only tested to be a Map.
	 */
	public static JsonSchema anyMap( final String key, JsonSchemaCriteria criteria, JsonSchema... entries  ) {
		return new Any( key, Map.class, criteria, false, entries );
	}
	
	/**
	 * With no entries the node is a leaf, so valueObj has no effect and the value is only tested
	 * to be a Map.
	 */
	public static JsonSchema anyValueMap( final String key ) {
		return anyValueMap( key, (JsonSchemaCriteria)null );
	}
	
	public static JsonSchema anyValueMap( final String key, JsonSchema... entries ) {
		return anyValueMap( key, null, entries );
	}
	
	/**
	 * Each value of the map under key must itself be a map validated against entries, as in
	 * {x:{...},y:{...}}; a null or non-map value fails the node, as does a list in place of the
	 * map, while a missing key passes.
	 */
	public static JsonSchema anyValueMap( final String key, JsonSchemaCriteria criteria, JsonSchema... entries ) {
		return new Any( key, Map.class, criteria, true, entries );
	}
	
}
