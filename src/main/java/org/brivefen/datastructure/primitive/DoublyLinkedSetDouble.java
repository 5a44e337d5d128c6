/*
 * Keeps a set of distinct double values in a circular doubly linked ring whose head node is the
 * set object itself; the ring is empty when the head links only to itself. add searches the ring
 * and, on a miss, links a new node just left of the head, which is the tail, while poll and remove
 * take the node right of the head, so elements leave in first-in first-out order. Every inserted
 * node shares the head's AtomicInteger count and ALock. Link changes in addLeft, removeRight and
 * remove(double) run inside a block opened on that lock.
 */
package org.brivefen.datastructure.primitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

public final class DoublyLinkedSetDouble {
	double obj;
	/**
	 * A fresh node links to itself, which is the empty state that isEmpty tests for.
	 */
	DoublyLinkedSetDouble left = this;
	DoublyLinkedSetDouble right = this;

	AtomicInteger size;
	ALock cas;

	public DoublyLinkedSetDouble() {
		this(Utils.getRentrantLock());
	}

	DoublyLinkedSetDouble(ALock cas) {
		// The head's obj is Double.MIN_VALUE, the smallest positive double, so peek and element
		// return it on an empty set because right is then the head.
		this(Double.MIN_VALUE, new AtomicInteger(0), cas);
	}

	private DoublyLinkedSetDouble(double t, AtomicInteger size, ALock cas) {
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

	public double poll() {
		// An empty set and a stored Double.MIN_VALUE both yield Double.MIN_VALUE here.
		DoublyLinkedSetDouble removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		return Double.MIN_VALUE;
	}

	DoublyLinkedSetDouble removeRight() {
		final DoublyLinkedSetDouble r = right;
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

	DoublyLinkedSetDouble addLeft(final DoublyLinkedSetDouble l) {
		if (l != null) {
			try (ALock lo = cas.open()) {
				this.size.incrementAndGet();
				// Splices l between the old tail and the head: for the ring H,A, tl is A, and both
				// A.right and H.left become l, which gives H,A,l.
				l.right = this;
				DoublyLinkedSetDouble tl = this.left;
				this.left = l;
				l.left = tl;
				tl.right = l;
			}
		}
		return l;
	}

	DoublyLinkedSetDouble search(final double o) {
		for (DoublyLinkedSetDouble ref = this.right; ref != null && ref != this; ref = ref.right) {
			// Comparison uses ==, so NaN never matches and add(NaN) links a new node each time,
			// while 0.0 and -0.0 count as one value.
			if (ref.obj == o)
				return ref;
		}
		return null;
	}

	public double remove() {
		DoublyLinkedSetDouble removeRight = removeRight();
		if (removeRight != null)
			return removeRight.obj;
		return Double.MIN_VALUE;
	}

	private double removeRef() {
		DoublyLinkedSetDouble tleft = left;
		DoublyLinkedSetDouble tright = right;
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

	public boolean contains(double o) {
		DoublyLinkedSetDouble search = this.search(o);
		if (search == null)
			return false;
		return true;
	}

	public double[] toArray() {
		int idx = 0;
		final double[] arr = new double[size.get()];
		for (DoublyLinkedSetDouble ref = this.right; ref != null && ref != this; ref = ref.right) {
			arr[idx++] = ref.obj;
		}
		return arr;
	}

	public boolean add(double e) {
		DoublyLinkedSetDouble search = this.search(e);
		if (search == null) {
			this.addLeft(new DoublyLinkedSetDouble(e, this.size, this.cas));
			return true;
		} else {
			return false;
		}
	}

	public boolean remove(double o) {
		// Found and unlinked under the lock that add and poll take.
		try (ALock l = cas.open()) {
			DoublyLinkedSetDouble search = this.search(o);
			if (search != null) {
				search.removeRef();
				this.size.decrementAndGet();
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean containsAll(double[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (double t : c) {
				ret = ret && this.contains(t);
			}
			return ret;
		}
		return false;
	}

	public boolean addAll(double[] c) {
		if (c != null && c.length > 0) {
			for (double t : c) {
				this.add(t);
			}
			return true;
		}
		return false;
	}

	public boolean removeAll(double[] c) {
		if (c != null && c.length > 0) {
			boolean ret = true;
			for (double t : c) {
				// &= still tries every value, so each value that is present is removed even after
				// a miss; the result is true only if all were found.
				ret &= this.remove(t);
			}
			return ret;
		}
		return false;
	}

	public boolean retainAll(double[] c) {
		boolean ret = false;
		if (c != null && c.length > 0) {
			for (DoublyLinkedSetDouble ref = this.right; ref != null && ref != this; ref = ref.right) {
				boolean ccon = false;
				for (double lc : c) {
					if (ref.obj == lc) {
						ccon = true;
						break;
					}
				}
				if (!ccon) {
					DoublyLinkedSetDouble ll = ref;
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

	public boolean offer(double e) {
		return this.add(e);
	}

	public double element() {
		return this.right.obj;
	}

	public double peek() {
		return this.right.obj;
	}
}
