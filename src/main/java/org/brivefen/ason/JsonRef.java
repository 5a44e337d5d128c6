/*
 * Holds a root object for later retrieval; the no-argument constructor leaves it null.
 */
package org.brivefen.ason;

final class JsonRef {
	Object root;
	JsonRef(Object root){
		this.root = root;
	}
	
	JsonRef() {};
	
	Object get() {
		return root;
	}
}
