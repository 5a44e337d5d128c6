/*
 * Keeps a set of distinct int values in a circular doubly linked ring whose head node is the set
 * object itself; the ring is empty when the head links only to itself. add searches the ring and,
 * on a miss, links a new node just left of the head, which is the tail, while poll and remove take
 * the node right of the head, so elements leave in first-in first-out order. Every inserted node
 * shares the head's AtomicInteger count and ALock. Link changes in addLeft, removeRight and
 * remove(int) run inside a block opened on that lock.
 */
package org.brivefen.datastructure.primitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

public final class DoublyLinkedSetInt {
	int obj;
	/**
	 * A fresh node links to itself, which is the empty state that isEmpty tests for.
	 */
	DoublyLinkedSetInt left = this;
	DoublyLinkedSetInt right = this;

	AtomicInteger size;
	ALock cas;

	public DoublyLinkedSetInt() {
		this(Utils.getRentrantLock());
	}

	public DoublyLinkedSetInt(ALock cas) {
		// The head's obj is Integer.MIN_VALUE, so peek and element return it on an empty set
		// because right is then the head.
		this(Integer.MIN_VALUE, new AtomicInteger(0), cas);
	}

	private DoublyLinkedSetInt(int t, AtomicInteger size, ALock cas) {
		this.obj = t;
		this.size = size;
		this.cas = cas;
	}

	public void clear() {
		this.left = this;
		this.right = this;
		this.size.set(0);
	}

	public boolean isEmpty() {
		return this == this.left;
	}

	public int poll() {
		DoublyLinkedSetInt removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		// An empty set and a stored Integer.MIN_VALUE both yield Integer.MIN_VALUE here.
		return Integer.MIN_VALUE;
	}

	DoublyLinkedSetInt removeRight() {
		final DoublyLinkedSetInt r = right;
		if (r != this) {
			if (r != null) {
				try (ALock l = cas.open()) {
					r.removeRef();
					size.decrementAndGet();
					return r;
				}
			}
		}
		return null;
	}

	DoublyLinkedSetInt addLeft(final DoublyLinkedSetInt l) {
		if (l != null) {
			try (ALock lo = cas.open()) {
				this.size.incrementAndGet();
				// Splices l between the old tail and the head: for the ring H,A, tl is A, and both
				// A.right and H.left become l, which gives H,A,l.
				l.right = this;
				DoublyLinkedSetInt tl = this.left;
				this.left = l;
				l.left = tl;
				tl.right = l;
			}
		}
		return l;
	}

	DoublyLinkedSetInt search(final int o) {
		for (DoublyLinkedSetInt ref = this.right; ref != null && ref != this; ref = ref.right) {
			if (ref.obj == o)
				return ref;
		}
		return null;
	}

	public int remove() {
		DoublyLinkedSetInt removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		return Integer.MIN_VALUE;
	}

	private int removeRef() {
		DoublyLinkedSetInt tleft = left;
		DoublyLinkedSetInt tright = right;
		if (tleft != null)
			tleft.right = tright;
		if (tright != null)
			tright.left = tleft;
		// Once unlinked, the node keeps no links or counter, and only the returned value or its
		// obj is read afterwards.
		this.left = null;
		this.right = null;
		this.size = null;
		return this.obj;
	}

	public int size() {
		return size.get();
	}

	public boolean contains(int o) {
		DoublyLinkedSetInt search = this.search(o);
		if (search == null)
			return false;
		return true;
	}

	public int[] toArray() {
		int idx = 0;
		final int[] arr = new int[size.get()];
		for (DoublyLinkedSetInt ref = this.right; ref != null && ref != this; ref = ref.right) {
			arr[idx++] = ref.obj;
		}
		return arr;
	}

	public boolean add(int e) {
		DoublyLinkedSetInt search = this.search(e);
		if (search == null) {
			this.addLeft(new DoublyLinkedSetInt(e, this.size, this.cas));
			return true;
		} else {
			return false;
		}
	}

	public boolean remove(int o) {
		// Found and unlinked under the lock that add and poll take.
		try (ALock l = cas.open()) {
			DoublyLinkedSetInt search = this.search(o);
			if (search != null) {
				search.removeRef();
				this.size.decrementAndGet();
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean containsAll(int[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (int t : c) {
				ret = ret && this.contains(t);
			}
			return ret;
		}
		return false;
	}

	public boolean addAll(int[] c) {
		if (c != null && c.length > 0) {
			for (int t : c) {
				this.add(t);
			}
			// This is true for any non-empty array, even when every value was already present and
			// nothing was added.
			return true;
		}
		return false;
	}

	public boolean removeAll(int[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (int t : c) {
				// &= still tries every value, so each value that is present is removed even after
				// a miss; the result is true only if all were found.
				ret &= this.remove(t);
			}
			return ret;
		}
		return false;
	}

	public boolean retainAll(int[] c) {
		boolean ret = false;
		if (c != null && c.length > 0) {
			for (DoublyLinkedSetInt ref = this.right; ref != null && ref != this; ref = ref.right) {
				boolean ccon = false;
				for (int lc : c) {
					if (ref.obj == lc) {
						ccon = true;
						break;
					}
				}
				if (!ccon) {
					DoublyLinkedSetInt ll = ref;
					// Stepping back to the left neighbour lets the loop's ref.right step reach the
					// node after the removed one: in ring 1,2,3 with c={1,3}, ref at 2 becomes 1,
					// 2 is unlinked, and 1.right is then 3.
					ref = ref.left;
					ll.removeRef();
					this.size.decrementAndGet();
					ret = true;
				}
			}
		}
		return ret;
	}

	public boolean offer(int e) {
		return this.add(e);
	}

	public int element() {
		return this.right.obj;
	}

	public int peek() {
		return this.right.obj;
	}
}
