/*
 * Keeps a set of distinct long values in a circular doubly linked ring whose head node is the set
 * object itself; the ring is empty when the head links only to itself. add searches the ring and,
 * on a miss, links a new node just left of the head, which is the tail, while poll and remove take
 * the node right of the head, so elements leave in first-in first-out order. Every inserted node
 * shares the head's AtomicInteger count and ALock. Link changes in addLeft, removeRight and
 * remove(long) run inside a block opened on that lock.
 */
package org.brivefen.datastructure.primitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

public final class DoublyLinkedSetLong {
	long obj;
	DoublyLinkedSetLong left = this;
	DoublyLinkedSetLong right = this;

	/**
	 * This counter is shared by the head and each node it inserts; removeRef sets it to null on a
	 * node once that node leaves the ring.
	 */
	AtomicInteger size;
	ALock cas;

	public DoublyLinkedSetLong() {
		this(Utils.getRentrantLock());
	}

	DoublyLinkedSetLong(ALock cas) {
		// The head's obj is Long.MIN_VALUE, so peek and element return it on an empty set because
		// right is then the head.
		this(Long.MIN_VALUE, new AtomicInteger(0), cas);
	}

	private DoublyLinkedSetLong(long t, AtomicInteger size, ALock cas) {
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

	public long poll() {
		DoublyLinkedSetLong removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		// An empty set and a stored Long.MIN_VALUE both yield Long.MIN_VALUE here.
		return Long.MIN_VALUE;
	}

	DoublyLinkedSetLong removeRight() {
		final DoublyLinkedSetLong r = right;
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

	DoublyLinkedSetLong addLeft(final DoublyLinkedSetLong l) {
		if (l != null) {
			try (ALock lo = cas.open()) {
				this.size.incrementAndGet();
				// Splices l between the old tail and the head: for the ring H,A, tl is A, and both
				// A.right and H.left become l, which gives H,A,l.
				l.right = this;
				DoublyLinkedSetLong tl = this.left;
				this.left = l;
				l.left = tl;
				tl.right = l;
			}
		}
		return l;
	}

	DoublyLinkedSetLong search(final long o) {
		for (DoublyLinkedSetLong ref = this.right; ref != null && ref != this; ref = ref.right) {
			if (ref.obj == o)
				return ref;
		}
		return null;
	}

	public long remove() {
		DoublyLinkedSetLong removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		return Long.MIN_VALUE;
	}

	private long removeRef() {
		DoublyLinkedSetLong tleft = left;
		DoublyLinkedSetLong tright = right;
		if (tleft != null)
			tleft.right = tright;
		if (tright != null)
			tright.left = tleft;
		this.left = null;
		this.right = null;
		this.size = null;
		return this.obj;
	}

	public int size() {
		return size.get();
	}

	public boolean contains(long o) {
		DoublyLinkedSetLong search = this.search(o);
		if (search == null)
			return false;
		return true;
	}

	public long[] toArray() {
		int idx = 0;
		// The array length comes from the shared counter, and the walk fills it from the oldest
		// element to the newest.
		final long[] arr = new long[size.get()];
		for (DoublyLinkedSetLong ref = this.right; ref != null && ref != this; ref = ref.right) {
			arr[idx++] = ref.obj;
		}
		return arr;
	}

	public boolean add(long e) {
		DoublyLinkedSetLong search = this.search(e);
		if (search == null) {
			this.addLeft(new DoublyLinkedSetLong(e, this.size, this.cas));
			return true;
		} else {
			return false;
		}
	}

	public boolean remove(long o) {
		// Found and unlinked under the lock that add and poll take.
		try (ALock l = cas.open()) {
			DoublyLinkedSetLong search = this.search(o);
			if (search != null) {
				search.removeRef();
				this.size.decrementAndGet();
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean containsAll(long[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (long t : c) {
				ret = ret && this.contains(t);
			}
			return ret;
		}
		return false;
	}

	public boolean addAll(long[] c) {
		if (c != null && c.length > 0) {
			for (long t : c) {
				this.add(t);
			}
			return true;
		}
		return false;
	}

	public boolean removeAll(long[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (long t : c) {
				// &= still tries every value, so each value that is present is removed even after
				// a miss; the result is true only if all were found.
				ret &= this.remove(t);
			}
			return ret;
		}
		return false;
	}

	public boolean retainAll(long[] c) {
		boolean ret = false;
		if (c != null && c.length > 0) {
			for (DoublyLinkedSetLong ref = this.right; ref != null && ref != this; ref = ref.right) {
				boolean ccon = false;
				for (long lc : c) {
					if (ref.obj == lc) {
						ccon = true;
						break;
					}
				}
				if (!ccon) {
					DoublyLinkedSetLong ll = ref;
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

	public boolean offer(long e) {
		return this.add(e);
	}

	public long element() {
		return this.right.obj;
	}

	public long peek() {
		return this.right.obj;
	}
}
