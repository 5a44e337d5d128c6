/*
 * Contract for a set that also exposes `Queue`, `Deque` and search operations, a long size and a
 * mutability switch. Its defaults map most `Deque` methods onto `poll`, `element`, `peek`,
 * `addFirst`, `addLast` and `removeFirst`. Externalization writes `toArray()` as one object and
 * reads it back by adding each element.
 */
package org.brivefen.datastructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Deque;
import java.util.Queue;
import java.util.Set;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Searchable;

public interface Aset<E>
		extends Set<E>
		, Queue<E>
		, Iterable<E>
		, Deque<E>
		, Serializable
		, Externalizable
		, Searchable<E> {

		long sizeL();

		boolean isMutable();
		
		void setMutable(boolean mutable);

		@Override
		default E pollLast() {
			// Returns null on empty instead of letting `removeLast` run.
			int size = size();
			if (size == 0) {
				return null;
			} else {
				return removeLast();
			}
		}

		@Override
		default boolean removeFirstOccurrence(Object o) {
			// For a set there is at most one occurrence, so both first and last occurrence go
			// through plain `remove`.
			return remove(o);
		}

		@Override
		default boolean removeLastOccurrence(Object o) {
			return remove(o);
		}

		@Override
		default boolean offerFirst(E e) {
			addFirst(e);
			return true;
		}

		@Override
		default boolean offerLast(E e) {
			addLast(e);
			return true;
		}

		@Override
		default E pollFirst() {
			return poll();
		}

		@Override
		default E getFirst() {
			return element();
		}

		@Override
		default E peekFirst() {
			return peek();
		}

		@Override
		default void push(E e) {
			addFirst(e);
		}

		@Override
		default E pop() {
			return removeFirst();
		}

		@Override
		default void writeExternal(ObjectOutput out) throws IOException {
			// Elements are written in `toArray` order as a single array object.
			out.writeObject(toArray());
		}

		@SuppressWarnings("unchecked")
		@Override
		default void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			Object[] arr = (Object[]) in.readObject();
			// A null or empty array adds nothing.
			if (!NullCheck.isNullOrEmpty(arr)) {
				for (Object o : arr) {
					add((E) o);
				}
			}
		}

}
