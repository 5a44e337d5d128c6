/*
 * Random-access list contract that adds a long size and a mutability switch.
 */
package org.brivefen.datastructure;

import java.util.RandomAccess;

public interface Astack<E> extends Alist<E>, RandomAccess, Cloneable {

	long sizeL();

	boolean isMutable();
	
	void setMutable(boolean mutable);

}
