/*
 * Validates a decoded JSON value, held as nested Maps, Collections and arrays, against a tree of
 * schema nodes. validate takes the value under key from the enclosing map, or the given object
 * itself when key is null. A node without entries checks that value through its ObjectType. A node
 * with entries treats the value as a map, or as a list or map of maps, and passes each map to
 * validateMap, which runs every entry's validate on it. Failures come back as JsonSchemaException,
 * never as a false result.
 */
package org.brivefen.asonschema;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

abstract class AbstractAnyType implements JsonSchema {
	
	/**
	 * Name looked up in the enclosing map; null makes the node validate the object it is handed
	 * directly, as a root map does.
	 */
	final String key;
	/**
	 * Child schemas; empty makes this a leaf checked by type and criteria. validateMap casts each
	 * entry to AbstractAnyType, so only nodes of this hierarchy fit here.
	 */
	final Collection<JsonSchema> entries;
	// when set, each value (or element) is itself a map validated against the entries
	final boolean valueObj; 
	/**
	 * Optional extra check; null leaves only the class test.
	 */
	final JsonSchemaCriteria criteria;
	/**
	 * Class the leaf value, or each list element, must be assignable to.
	 */
	final Class<?> klass;
	/**
	 * Decides whether a leaf value is read as one object, a list, or either.
	 */
	final ObjectType type;
	
	AbstractAnyType( String key, Class<?> klass, JsonSchemaCriteria criteria, boolean valueObj, final ObjectType type, JsonSchema... entries ){
		this.key = key;
		this.klass = klass;
		this.criteria = criteria;
		this.entries = new ArrayList<JsonSchema>( Arrays.asList(entries) );
		this.valueObj = valueObj;
		this.type = type;
	}
	
	@Override
	public boolean validate( final Object obj, boolean lenient ) throws JsonSchemaException {
		boolean innerValidate = innerValidate(obj, lenient); 
		if( !innerValidate  ) {
			throw new JsonSchemaException("Invalid Directive "+this.key+" defined "+getObj(obj));
		}
		return innerValidate;
	}
	
	/**
	 * Chooses a leaf check or a structured check, run on the value under key or, when key is null,
	 * on obj itself; getObj throws if obj is not a map.
	 */
	final boolean innerValidate( final Object obj, boolean lenient ) throws JsonSchemaException {
		if( NullCheck.isNullOrEmpty(this.entries) ) {
			if( this.key == null ) {
				return validateObjExp(obj, lenient) ;
			}
			return validateObjExp(getObj(obj), lenient) ;
		} 
		if( this.key == null ) {
			return validateKeyObject(obj, lenient);
		}
		return validateKeyObject(getObj(obj), lenient);
	}
	
	/**
	 * A null value passes here without consulting criteria, so an absent nested map is accepted; a
	 * scalar that is neither map, collection nor array fails.
	 */
	final boolean validateKeyObject( final Object object, boolean lenient ) throws JsonSchemaException {
		if( object == null ) {
			return true;
		}
		
		if( Map.class.isAssignableFrom( object.getClass() ) ) {
			Map<String, Object> map = (Map<String, Object>) object;
			// A map of maps for an Any node; for a list node a single map is one element.
			if( this.valueObj && Any.class.isAssignableFrom( getClass() ) ) {
				for( Map.Entry<String, Object> e : map.entrySet() ) {
					Object vo = e.getValue();
					if( vo != null && Map.class.isAssignableFrom( vo.getClass() ) ) {
						Map<String, Object> mapv = (Map<String, Object>) vo;
						if( !validateMap(mapv, lenient) ) {
							return false;
						}
					} else {
						return false;
					}
				}
				return true;
			} else {
				return validateMap(map, lenient);
			}
		} else if( Collection.class.isAssignableFrom( object.getClass() ) ) {
			// An Any node never accepts a list, even when it has entries.
			if( Any.class.isAssignableFrom( getClass() ) ) {
				return false;
			}
			// An empty collection passes in both branches without running criteria, unlike the
			// array branch below.
			if( this.valueObj ) {
				for( Object vo : (Collection<Object>) object ) {
					if( vo != null && Map.class.isAssignableFrom( vo.getClass() ) ) {
						Map<String, Object> mapv = (Map<String, Object>) vo;
						if( !validateMap(mapv, lenient) ) {
							return false;
						}
					} else {
						return false;
					}
				}
			} else {
				for( Object vo : (Collection<Object>) object ) {
					if( !validateObj(vo, lenient) ) {
						return false;
					}
				}
			}
			return true;
		} else if( object.getClass().isArray() ) {
			if( Any.class.isAssignableFrom( getClass() ) ) {
				return false;
			}
			if( this.valueObj ) {
				int length = Array.getLength(object);
				// An empty array is handed to criteria as a whole, so NOT_NULL passes new
				// Object[0].
				if( length == 0 ) {
					if( this.criteria != null ) {
						return this.criteria.check( object );
					}
					return true;
				}
				for( int i = 0; i < length; i++ ) {
					Object vo = Array.get(object, i);
					if( vo != null && Map.class.isAssignableFrom( vo.getClass() ) ) {
						Map<String, Object> mapv = (Map<String, Object>) vo;
						if( !validateMap(mapv, lenient) ) {
							return false;
						}
					} else {
						return false;
					}
				}
			} else {
				int length = Array.getLength(object);
				if( length == 0 ) {
					if( this.criteria != null ) {
						return this.criteria.check( object );
					}
					return true;
				}
				for( int i = 0; i < length; i++ ) {
					Object vo = Array.get(object, i);
					if( !validateObj(vo, lenient) ) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A missing key yields null, which leaf checks then pass to criteria; a container that is not
	 * a map throws.
	 */
	final Object getObj( Object obj ) throws JsonSchemaException {
		if( obj == null ) {
			return null;
		}
		if( !Map.class.isAssignableFrom( obj.getClass() ) ) {
			throw new  JsonSchemaException("Invalid Directive "+this.key+" defined "+obj );
		}
		return ((Map<String, Object>) obj).get( this.key );
	}
	
	/**
	 * Throws instead of returning false, so innerValidate's leaf path gives only true or an
	 * exception.
	 */
	final boolean validateObjExp( Object obj, boolean lenient ) throws JsonSchemaException {
		boolean validateObj = validateObj(obj, lenient);
		if( !validateObj  ) {
			throw new JsonSchemaException("Invalid Directive "+this.key+" defined "+obj);
		}
		return true;
	}
	
	/**
	 * The enum constant in type reads klass and criteria back from this node.
	 */
	final boolean validateObj( Object obj, boolean lenient ) {
		return type.validateObj(obj, this, lenient);
	}
	
	final boolean validateMap( Map<String, Object> map, boolean lenient)  throws JsonSchemaException{
		if( !lenient ) {
			// in strict mode, keys not declared by any entry are rejected
			Set<String> keySet = Utils.newSet( map.keySet() );

			// Entries with a null key add nothing. Example: map {a:1,b:2} with one entry keyed a
			// leaves [b], and the exception below is thrown.
			Set<String> entryKey = Utils.newSet();
			for( JsonSchema vt : this.entries ) {
				AbstractAnyType aat = (AbstractAnyType) vt;
				if( aat.key != null )
					entryKey.add(aat.key);
			}
			keySet.removeAll(entryKey);
			if( !keySet.isEmpty() ) {
				throw new JsonSchemaException("Invalid Directive defined "+keySet);
			}
		}
		// Each entry pulls its own key from the same map; since validate throws on failure, the
		// first failing entry ends the loop with an exception.
		for( JsonSchema vt : this.entries ) {
			if( !vt.validate(map, lenient) ) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "AbstractAnyType [key=" + key + ", entries=" + entries + ", valueObj=" + valueObj + ", criteria="
				+ criteria + ", klass=" + klass + ", type=" + type + "]";
	}
	
}
