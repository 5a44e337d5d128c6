/*
 * Gives a list deque and stack behaviour by mapping every Deque method onto List index operations.
 * It also makes the list Externalizable by writing its elements as one array. An implementation
 * supplies the List methods, mutability and a long size. The defaults here rely on add(index, e),
 * remove(index), get, indexOf and lastIndexOf behaving as List specifies.
 */
package org.brivefen.datastructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Searchable;

/**
 * A list that is also a deque, written out as its array of elements. The front is index 0, so
 * push and pop work at index 0.
 */
public interface Alist<E> extends List<E>, Deque<E>, Externalizable, Searchable<E> {

	long sizeL();

	boolean isMutable();

	void setMutable(boolean mutable);

	@Override
	default void push(E e) {
		// So push(1) then push(2) leaves [2, 1], and pop returns 2.
		addFirst(e);
	}

	@Override
	default void addFirst(E e) {
		add(0, e);
	}

	@Override
	default void addLast(E e) {
		// Relies on add accepting index == size() to append.
		add(size(), e);
	}

	@Override
	default boolean offerFirst(E e) {
		addFirst(e);
		// Always true, as addFirst either adds the element or throws.
		return true;
	}

	@Override
	default boolean offerLast(E e) {
		addLast(e);
		return true;
	}

	@Override
	default E removeFirst() {
		// On an empty list remove(0) throws rather than returning null.
		return remove(0);
	}

	@Override
	default E removeLast() {
		return remove(size() - 1);
	}

	@Override
	default E pollFirst() {
		// Delegates to poll, which the implementation supplies, so pollFirst follows poll's
		// behaviour on an empty list.
		return poll();
	}

	/**
	 * pollLast and peekLast return null on an empty stack, while getLast throws
	 * NoSuchElementException.
	 */
	@Override
	default E pollLast() {
		int size = size();
		if (size == 0) {
			return null;
		} else {
			return remove(size - 1);
		}
	}

	@Override
	default E getFirst() {
		return element();
	}

	@Override
	default E getLast() {
		int size = size();
		if (size == 0) {
			throw new NoSuchElementException();
		} else {
			return get(size - 1);
		}
	}

	@Override
	default E peekFirst() {
		return peek();
	}

	@Override
	default E peekLast() {
		int size = size();
		if (size == 0) {
			return null;
		} else {
			return get(size - 1);
		}
	}

	/**
	 * Removes only the first match found by indexOf, and removeLastOccurrence only the last match
	 * from lastIndexOf.
	 */
	@Override
	default boolean removeFirstOccurrence(Object o) {
		int idx = indexOf(o);
		if (idx == -1) {
			return false;
		} else {
			remove(idx);
			return true;
		}
	}

	@Override
	default boolean removeLastOccurrence(Object o) {
		int idx = lastIndexOf(o);
		if (idx == -1) {
			return false;
		} else {
			remove(idx);
			return true;
		}
	}

	@Override
	default E pop() {
		return removeFirst();
	}

	@Override
	default Iterator<E> descendingIterator() {
		// The list is captured so the anonymous iterator can call the list's remove, which its own
		// remove method would otherwise shadow.
		final Alist<E> that = this;
		return new Iterator<E>() {
			// Starts at the last index. For an empty stack this is -1, so hasNext is false at
			// once.
			volatile int idx = that.size() - 1;
			// 0 before the first call to next, 1 after any call to next.
			int opr=0;
			@Override
			public boolean hasNext() {
				return (idx >= 0);
			}

			@Override
			public E next() {
				this.opr = 1;
				// Returns the element at idx, then steps down: on [a, b, c] the calls return c, b,
				// a and leave idx at -1.
				return get(idx--);
			}

			@Override
			public void remove() {
				if(this.opr==0){
					that.remove(idx);
				} else if(this.opr==1){
					// After next, idx is one below the element just returned, so idx + 1 is that
					// element. Removing it shifts only the later indices, so the walk toward index
					// 0 goes on unchanged.
					that.remove(idx + 1);
				}
			}
		};
	}

	@Override
	default void writeExternal(ObjectOutput out) throws IOException {
		// toArray lists the elements in index order, front first, so readExternal adds them back
		// in the same order.
		out.writeObject(toArray());
	}

	@SuppressWarnings("unchecked")
	@Override
	default void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Object[] arr = (Object[]) in.readObject();
		// A null or empty array adds nothing. The elements are appended to whatever the list
		// already holds.
		if (!NullCheck.isNullOrEmpty(arr)) {
			for (Object o : arr) {
				add((E) o);
			}
		}
	}
}
