/*
 * Array-backed list that also acts as a queue, with index 0 as the head for offer, poll, peek and
 * element. Elements sit in `array`, and `size` counts them. Adding doubles the capacity when the
 * array is full, with a minimum of 16. Removing shifts later elements down and halves the capacity
 * when under half of it is used. Every mutating method first checks the `mutable` flag, and most
 * do their work inside a `cas.open()` try block; reads take no lock. Iterators walk by index
 * through `get` and `remove`. `equals` and `hashCode` follow the `List` contract.
 */
package org.brivefen.datastructure;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.brivefen.utils.ALock;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

@SuppressWarnings("unchecked")
public final class ArrayList<E> implements Alist<E> {

	/**
	 * Minimum capacity after growth, and the bound that `collapseSize` will not shrink to or
	 * below.
	 */
	private static final int DEFAULT_START_SIZE = 16;
	private static final long serialVersionUID = -1199546598907055339L;

	/**
	 * Slots at `size` and beyond are kept null, because `add` writes only at `size` and `remove`
	 * nulls the slot it vacates; `getIdx` and `lastIndexOf` rely on this when they scan the whole
	 * array.
	 */
	volatile Object[] array = new Object[DEFAULT_START_SIZE];
	/**
	 * Kept as a long for `sizeL`; `size()` narrows it to an int.
	 */
	volatile long size = 0;
	/**
	 * Opened in try-with-resources around mutating blocks and closed when each block exits.
	 */
	ALock cas;

	/**
	 * Appends the elements in array order; a null or empty array leaves the list empty.
	 */
	public ArrayList(E[] arr) {
		this();
		if(!NullCheck.isNullOrEmpty(arr)) {
			for (E e : arr) {
				add(e);
			}
		}
	}

	public ArrayList(Collection<? extends E> col) {
		this();
		addAll(col);
	}

	public ArrayList() {
		cas = Utils.getRentrantLock();
	}

	/**
	 * A capacity of 0 gives an empty array, which `expandSize` grows to 16 on the first add; a
	 * negative value throws `NegativeArraySizeException`.
	 */
	public ArrayList(int size) {
		this();
		array = new Object[size];
	}

	@Override
	public int size() {
		return (int) size;
	}

	@Override
	public boolean isEmpty() {
		return (size == 0);
	}

	@Override
	public boolean contains(Object o) {
		return (getIdx(o) != -1);
	}

	@Override
	public Iterator<E> iterator() {
		final ArrayList<E> that = this;
		return new Iterator<E>() {
			// Index of the element the next call to `next` returns.
			volatile int idx = 0;
			// 0 until `next` is first called, then 1.
			int opr=0;

			@Override
			public boolean hasNext() {
				return (idx != size());
			}

			@Override
			public E next() {
				this.opr = 1;
				// `get` validates the index, so calling `next` past the end throws
				// `ArrayIndexOutOfBoundsException`.
				return get(idx++);
			}

			@Override
			public void remove() {
				that.checkMutable();
				if (opr == 0) {
					that.remove(idx);
				} else if (opr == 1) {
					// the elements after the removed one move down, so the next one is at idx - 1
					that.remove(--idx);
				}
			}
		};
	}

	@Override
	public Object[] toArray() {
		Object[] arr = new Object[size()];
		System.arraycopy(array, 0, arr, 0, size());
		return arr;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		// Reads the field once so the copy works on one array.
		Object[] elementData = array;
		if (a.length < size())
			// Make a new array of a's runtime type, but my contents:
			return (T[]) Arrays.copyOf(elementData, size(), a.getClass());
		System.arraycopy(elementData, 0, a, 0, size());
		// Marks the end of the list when `a` is longer, as the `Collection.toArray` contract
		// requires.
		if (a.length > size())
			a[size()] = null;
		return a;
	}

	@Override
	public boolean add(E e) {
		checkMutable();
		try (ALock l = cas.open();) {
			// Ensures slot `size` exists before the write below.
			expandSize();
			array[size()] = e;
			size++;
			return true;
		}
	}

	/**
	 * Grows only when full; for example, length 16 with size 16 becomes length 32 with all 16
	 * copied, and the empty array left by `clear` becomes length 16.
	 */
	void expandSize() {
		if (size >= array.length) {
			@SuppressWarnings({ "rawtypes" })
			Object[] narr = new Object[(Math.max(DEFAULT_START_SIZE, array.length * 2))];
			System.arraycopy(array, 0, narr, 0, array.length);
			array = narr;
		}
	}

	/**
	 * Example: length 64 with size 20 shrinks to 32, but length 32 stays, since half (16) is not
	 * above 16. Copying the first half keeps every element, because size is below half.
	 */
	void collapseSize() {
		int halfLen = array.length / 2;
		if (halfLen > DEFAULT_START_SIZE && size() < halfLen) {
			@SuppressWarnings({ "rawtypes" })
			Object[] narr = new Object[halfLen];
			System.arraycopy(array, 0, narr, 0, halfLen);
			array = narr;
		}
	}

	/**
	 * Linear scan of the whole capacity that skips null slots, so a null argument never matches
	 * and gives -1. Matching calls `equals` on the stored element.
	 */
	int getIdx(Object o) {
		for (int i = 0; i < array.length; i++) {
			Object ao = array[i];
			if (ao != null) {
				if (ao.equals(o)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean remove(Object o) {
		checkMutable();
		int idx = getIdx(o);
		if (idx == -1)
			return false;
		remove(idx);
		return true;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		if (!NullCheck.isNullOrEmpty(c)) {
			boolean ret = true;
			try (ALock l = cas.open();) {
				for (Object t : c) {
					ret &= contains(t);
				}
			}
			return ret;
		}
		// every list holds all of an empty collection
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		checkMutable();
		if (!NullCheck.isNullOrEmpty(c)) {
			// `add` always returns true, so this stays true.
			boolean ret = true;
			try (ALock l = cas.open();) {
				for (E t : c) {
					ret &= add(t);
				}
			}
			return ret;
		}
		// Returns false for a null or empty collection.
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		checkMutable();
		if (!NullCheck.isNullOrEmpty(c)) {
			// Inserting into an empty list at 0 is a plain append.
			if (index == 0 && size == 0) {
				return addAll(c);
			} else {
				try (ALock l = cas.open();) {
					for (E t : c) {
						// The post-increment places each element after the one just inserted, so
						// `c`'s order is kept.
						add(index++, t);
					}
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean removeAll(Collection<?> c) {
		checkMutable();
		if (!NullCheck.isNullOrEmpty(c)) {
			// true when the list changed
			boolean ret = false;
			try (ALock l = cas.open();) {
				for (Object t : c) {
					// a list may hold t more than once
					while (remove(t))
						ret = true;
				}
			}
			return ret;
		}
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		checkMutable();
		boolean ret = false;
		if (!NullCheck.isNullOrEmpty(c)) {
			// The iterator's `remove` steps its index back, so the element after a removed one is
			// not skipped.
			Iterator<E> i = iterator();
			while (i.hasNext()) {
				if (!c.contains(i.next())) {
					i.remove();
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void clear() {
		checkMutable();
		try (ALock l = cas.open();) {
			// Capacity drops to zero; the next add grows it to 16.
			array = new Object[0];
			size=0;
		}
	}

	/**
	 * With diff 0 the index must be below size; with diff 1 it may equal size (insert at end).
	 * Example with size 3: `get(3)` throws, while `add(3, x)` passes.
	 */
	void validateIndex(final int index, final int diff) {
		if (index >= (size() + diff) || index < 0) {
			throw new ArrayIndexOutOfBoundsException(" validateIndex index=" + index + " size " + size() + " diff " + diff);
		}
	}

	@Override
	public E get(int index) {
		validateIndex(index, 0);
		return (E) array[index];
	}

	@Override
	public E set(int index, E element) {
		checkMutable();
		validateIndex(index, 0);
		E e = (E) array[index];
		array[index] = element;
		return e;
	}

	@Override
	public void add(int index, E element) {
		checkMutable();
		try (ALock l = cas.open();) {
			// checked under the lock, so a concurrent change cannot leave it stale
			validateIndex(index, 1);
			expandSize();
			// Shifts from the top down, so each element moves up one slot before its old slot is
			// overwritten.
			for (int i = size() - 1; i >= index; i--) {
				array[i + 1] = array[i];
			}
			array[index] = element;
			size++;
		}
	}

	@Override
	public E remove(final int index) {
		checkMutable();
		try (ALock l = cas.open();) {
			validateIndex(index, 0);
			if(size == 0) return null;
			E e = (E) array[index];
			for (int i = index; i < size() - 1; i++) {
				array[i] = array[i + 1];
			}
			size--;
			// Nulls the vacated last slot to keep slots past size empty.
			array[size()] = null;
			collapseSize();
			return e;
		}
	}

	@Override
	public int indexOf(Object o) {
		return getIdx(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		// Scans backward over the whole capacity; nulls are skipped as in `getIdx`.
		for (int i = array.length - 1; i >= 0; i--) {
			Object ao = array[i];
			if (ao != null) {
				if (ao.equals(o)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Equal to any List with equal elements in the same order, as the List contract says.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof List))
			return false;
		Iterator<?> other = ((List<?>) o).iterator();
		for (int i = 0; i < size(); i++) {
			// Fails when the other list runs out first or an element differs; `Objects.equals`
			// treats two nulls as equal.
			if (!other.hasNext() || !Objects.equals(get(i), other.next()))
				return false;
		}
		// The other list is longer if it still has elements.
		return !other.hasNext();
	}

	@Override
	public int hashCode() {
		// Same formula as `List.hashCode`; for one element with hash 5 it gives 31*1+5 = 36, and a
		// null element counts as 0.
		int hash = 1;
		for (int i = 0; i < size(); i++)
			hash = 31 * hash + Objects.hashCode(get(i));
		return hash;
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(final int index) {
		final ArrayList<E> that = this;
		return new ListIterator<E>() {
			// Not validated here; `get` checks it on `next` or `previous`.
			int idx = index;
			// 0 means no move yet, 1 means after `next`, and 2 means after `previous`.
			int opr=0;
			@Override
			public boolean hasNext() {
				return (idx != size());
			}

			@Override
			public E next() {
				this.opr = 1;
				return get(idx++);
			}

			@Override
			public boolean hasPrevious() {
				return (idx != 0);
			}

			@Override
			public E previous() {
				this.opr = 2;
				return get(--idx);
			}

			@Override
			public int nextIndex() {
				return idx;
			}

			@Override
			public int previousIndex() {
				return idx - 1;
			}

			@Override
			public void remove() {
				that.checkMutable();
				// After previous the returned element is at idx; after next it is at idx - 1, and
				// the elements after it move down.
				if(this.opr==0 || this.opr==2){
					that.remove(this.idx);
				} else if(this.opr==1){
					that.remove(--this.idx);
				}
			}

			@Override
			public void set(E e) {
				that.checkMutable();
				// With no move yet, the element at the cursor is replaced.
				if(this.opr==0){
					that.set(this.idx, e);
				} else if(this.opr==1){
					that.set(this.idx - 1, e);
				} else if(this.opr==2){
					that.set(this.idx, e);
				}
			}

			@Override
			public void add(E e) {
				that.checkMutable();
				// goes before the element next would return, and next then returns that one
				that.add(this.idx++, e);
			}
		};
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		validateIndex(fromIndex, 0);
		// toIndex is exclusive, so it may equal size()
		validateIndex(toIndex, 1);
		ArrayList<E> l = new ArrayList<>();
		// `copyOfRange` makes an independent array, so later changes to either list do not reach
		// the other. Its length is toIndex - fromIndex, and it throws `IllegalArgumentException`
		// if fromIndex exceeds toIndex.
		l.array = Arrays.copyOfRange(array, fromIndex, toIndex);
		l.size = l.array.length;
		return l;
	}

	@Override
	public boolean offer(E e) {
		return add(e);
	}

	@Override
	public E remove() {
		// The queue head is index 0.
		if(size == 0) throw new NoSuchElementException();
		return remove(0);
	}

	@Override
	public E poll() {
		if(size == 0) return null;
		return remove(0);
	}

	@Override
	public E element() {
		if(size == 0) throw new NoSuchElementException();
		// Reads the slot directly, without `validateIndex`.
		return (E) array[0];
	}

	@Override
	public E peek() {
		if(size == 0) return null;
		return (E) array[0];
	}

	@Override
	public long sizeL() {
		return size;
	}

	@Override
	public String toString() {
		return Utils.toString(this);
	}

	/**
	 * Read by `checkMutable` at the start of every mutator; it is not set under the lock.
	 */
	volatile boolean mutable = true;
	
	@Override
	public boolean isMutable() {
		return this.mutable;
	}
	
	@Override
	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	private void checkMutable() {
		if(!mutable) throw new UnsupportedOperationException("Cannot modify an Immutable object!");
	}
	
	/**
	 * The cast throws `ClassCastException` for any other `List`. The same object is flagged and
	 * returned, so every existing reference to it becomes read-only too.
	 */
	public static <T> List<T> unmodifiableList(final List<T> col) {
		 ((ArrayList<T>)col).setMutable(false);
		 return col;
	}

	@Override
	public E searchAny(E any) {
		// Returns the stored element that equals `any`, not the argument itself.
		int idx = getIdx(any);
		if(idx == -1) return null;
		return (E) array[idx];
	}
}
