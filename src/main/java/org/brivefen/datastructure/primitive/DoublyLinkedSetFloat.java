/*
 * Keeps a set of distinct float values in a circular doubly linked ring whose head node is the set
 * object itself; the ring is empty when the head links only to itself. add searches the ring and,
 * on a miss, links a new node just left of the head, which is the tail, while poll and remove take
 * the node right of the head, so elements leave in first-in first-out order. Every inserted node
 * shares the head's AtomicInteger count and ALock. Link changes in addLeft, removeRight and
 * remove(float) run inside a block opened on that lock.
 */
package org.brivefen.datastructure.primitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

public final class DoublyLinkedSetFloat {
	float obj;
	DoublyLinkedSetFloat left = this;
	DoublyLinkedSetFloat right = this;

	/**
	 * This counter is shared by the head and each node it inserts; removeRef sets it to null on a
	 * node once that node leaves the ring.
	 */
	AtomicInteger size;
	ALock cas;

	public DoublyLinkedSetFloat() {
		this(Utils.getRentrantLock());
	}

	DoublyLinkedSetFloat(ALock cas) {
		// The head's obj is Float.MIN_VALUE, the smallest positive float, so peek and element
		// return it on an empty set because right is then the head.
		this(Float.MIN_VALUE, new AtomicInteger(0), cas);
	}

	private DoublyLinkedSetFloat(float t, AtomicInteger size, ALock cas) {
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

	public float poll() {
		DoublyLinkedSetFloat removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		// An empty set and a stored Float.MIN_VALUE both yield Float.MIN_VALUE here.
		return Float.MIN_VALUE;
	}

	DoublyLinkedSetFloat removeRight() {
		final DoublyLinkedSetFloat r = right;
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

	DoublyLinkedSetFloat addLeft(final DoublyLinkedSetFloat l) {
		if (l != null) {
			try (ALock lo = cas.open()) {
				this.size.incrementAndGet();
				// Splices l between the old tail and the head: for the ring H,A, tl is A, and both
				// A.right and H.left become l, which gives H,A,l.
				l.right = this;
				DoublyLinkedSetFloat tl = this.left;
				this.left = l;
				l.left = tl;
				tl.right = l;
			}
		}
		return l;
	}

	DoublyLinkedSetFloat search(final float o) {
		for (DoublyLinkedSetFloat ref = this.right; ref != null && ref != this; ref = ref.right) {
			// Comparison uses ==, so NaN never matches and add(NaN) links a new node each time,
			// while 0.0f and -0.0f count as one value.
			if (ref.obj == o)
				return ref;
		}
		return null;
	}

	public float remove() {
		DoublyLinkedSetFloat removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		return Float.MIN_VALUE;
	}

	private float removeRef() {
		DoublyLinkedSetFloat tleft = left;
		DoublyLinkedSetFloat tright = right;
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

	public boolean contains(float o) {
		DoublyLinkedSetFloat search = this.search(o);
		if (search == null)
			return false;
		return true;
	}

	public float[] toArray() {
		int idx = 0;
		final float[] arr = new float[size.get()];
		for (DoublyLinkedSetFloat ref = this.right; ref != null && ref != this; ref = ref.right) {
			arr[idx++] = ref.obj;
		}
		return arr;
	}

	public boolean add(float e) {
		DoublyLinkedSetFloat search = this.search(e);
		if (search == null) {
			this.addLeft(new DoublyLinkedSetFloat(e, this.size, this.cas));
			return true;
		} else {
			return false;
		}
	}

	public boolean remove(float o) {
		// Found and unlinked under the lock that add and poll take.
		try (ALock l = cas.open()) {
			DoublyLinkedSetFloat search = this.search(o);
			if (search != null) {
				search.removeRef();
				this.size.decrementAndGet();
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean containsAll(float[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (float t : c) {
				// && skips the remaining searches once one value is missing.
				ret = ret && this.contains(t);
			}
			return ret;
		}
		return false;
	}

	public boolean addAll(float[] c) {
		if (c != null && c.length > 0) {
			for (float t : c) {
				this.add(t);
			}
			return true;
		}
		return false;
	}

	public boolean removeAll(float[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (float t : c) {
				ret &= this.remove(t);
			}
			return ret;
		}
		return false;
	}

	public boolean retainAll(float[] c) {
		boolean ret = false;
		if (c != null && c.length > 0) {
			for (DoublyLinkedSetFloat ref = this.right; ref != null && ref != this; ref = ref.right) {
				boolean ccon = false;
				for (float lc : c) {
					if (ref.obj == lc) {
						ccon = true;
						break;
					}
				}
				if (!ccon) {
					DoublyLinkedSetFloat ll = ref;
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

	public boolean offer(float e) {
		return this.add(e);
	}

	public float element() {
		return this.right.obj;
	}

	public float peek() {
		return this.right.obj;
	}
}
