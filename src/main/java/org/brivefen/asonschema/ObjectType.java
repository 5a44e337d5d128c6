/*
 * Tells a leaf node how to read its value: Obj tests one object against klass and then criteria,
 * List tests each element of a collection or array, and ObjOrList accepts what either accepts. A
 * null value goes to criteria when one is set and passes otherwise, so NOT_NULL is what makes a
 * key required.
 */
package org.brivefen.asonschema;

import java.lang.reflect.Array;
import java.util.Collection;

enum ObjectType {
	Obj,
	List {
		@Override
		boolean validateObj(Object obj, AbstractAnyType at, boolean lenient) {
			if( obj == null ) {
				if( at.criteria != null ) {
					return at.criteria.check( obj );
				} 
				return true;
			}
			if( Collection.class.isAssignableFrom( obj.getClass() ) ) {
				Collection<?> c = (Collection<?>) obj;
				if( c.size() == 0 ) {
					if( at.criteria != null ) {
						return at.criteria.check( obj );
					} 
					return true;
				}
				// Null elements skip the class test but still reach criteria.
				for( Object o : c.toArray() ) {
					if( o != null && !at.klass.isAssignableFrom( o.getClass() ) ) {
						return false;
					} 
					if( at.criteria != null ) {
						if( !at.criteria.check( o ) ) {
							return false;
						}
					}
				}
				return true;
			} 
			if( obj.getClass().isArray() ) {
				int length = Array.getLength(obj);
				if( length == 0 ) {
					if( at.criteria != null ) {
						return at.criteria.check( obj );
					}
					return true;
				}
				for( int i = 0; i < length; i++ ) {
					Object o = Array.get(obj, i);
					if( o != null && !at.klass.isAssignableFrom( o.getClass() ) ) {
						return false;
					} 
					if( at.criteria != null ) {
						if( !at.criteria.check( o ) ) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}
	},
	ObjOrList {
		@Override
		boolean validateObj(Object obj, AbstractAnyType at, boolean lenient) {
			// With klass Object a list already passes Obj, so criteria first sees the whole list;
			// its elements are checked only if that fails.
			return Obj.validateObj(obj, at, lenient) || List.validateObj(obj, at, lenient);
		}
	};
	
	boolean validateObj( Object obj, AbstractAnyType at, boolean lenient ) {
		if( obj == null ) {
			if( at.criteria != null ) {
				return at.criteria.check( obj );
			} 
			return true;
		}
		boolean assignableFrom = at.klass.isAssignableFrom( obj.getClass() );
		if( at.criteria != null && assignableFrom ) {
			assignableFrom = at.criteria.check( obj );
		}
		return assignableFrom;
	}
}
