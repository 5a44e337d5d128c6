package org.brivefen.datastructure.primitive;

import java.util.concurrent.atomic.AtomicInteger;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

/**
 * Circular doubly linked list whose own instance is the head sentinel. Every node shares the
 * head's size counter and lock. The head's left is the top (newest) and its right is the oldest.
 */
public final class DoublyLinkedStackLong {
    
    long obj;
    DoublyLinkedStackLong left;
    DoublyLinkedStackLong right;
    DoublyLinkedStackLong top;
    AtomicInteger size;
    ALock cas;

    public DoublyLinkedStackLong() {
	this(Utils.getRentrantLock());
    }

    DoublyLinkedStackLong(ALock cas) {
	// The sentinel holds Long.MIN_VALUE, which poll, peek and push also return for an empty stack,
	// so a pushed Long.MIN_VALUE looks the same as "empty".
	this(Long.MIN_VALUE, new AtomicInteger(0), cas);
    }

    private DoublyLinkedStackLong(long t, AtomicInteger size, ALock cas) {
	left = this;
	right = this;
	top = this;
	obj = t;
	this.size = size;
	this.cas = cas;
    }

    /**
     * Clear it
     */
    public void clear() {
	try (ALock l = cas.open()) {
	    left = this;
	    right = this;
	    top = this;
	    size.set(0);
	}
    }

    /**
     * Returns the 0-based position of the first occurrence of the object,
     * counted from the oldest element.
     * 
     * @param o the desired object.
     * @return the 0-based position where the object is located; the return value
     *         <code>-1</code> indicates that the object is not on the stack.
     */
    public int search(final long o) {
	int idx = 0;
	// Walks from the oldest node and stops on returning to the head.
	DoublyLinkedStackLong ref = right;
	while (ref != null) {
	    if (ref != this) {
		if (ref.obj == o) {
		    return idx;
		}
		ref = ref.right;
		idx++;
	    } else
		return -1;
	}
	return -1;
    }

    /**
     * Fast check for empty
     */
    public boolean empty() {
	// Only the head is on its own left when no nodes are linked.
	return (this == left);
    }

    /**
     * Alias to poll
     */
    public long pop() {
	return poll();
    }

    /**
     * Get element from top of the stack.
     */
    public long poll() {
	if (empty()) {
	    return Long.MIN_VALUE;
	} else {
	    DoublyLinkedStackLong ref = top;
	    // Move top to the left neighbour before unlinking, because remove() nulls the node's
	    // links. remove() also decrements the shared size.
	    top = ref.left;
	    ref.remove();
	    return ref.obj;
	}
    }

    /**
     * Add the element to the top
     * 
     * @param e element to add
     * @return the previous top element
     */
    public long push(long e) {
	final DoublyLinkedStackLong ref = top;
	final DoublyLinkedStackLong ref1 = new DoublyLinkedStackLong(e, size, cas);
	// addRight increments the shared size under the lock.
	this.top.addRight(ref1);
	this.top = ref1;
	// On an empty stack the previous top is the sentinel, so this returns Long.MIN_VALUE.
	return ref.obj;
    }

    /**
     * Value held by this node
     */
    public long element() {
	return this.obj;
    }

    /**
     * Element at the top of the stack
     * 
     * @return Long.MIN_VALUE If the stack is empty
     */
    public long peek() {
	if (empty()) {
	    return Long.MIN_VALUE;
	} else {
	    return top.obj;
	}
    }

    DoublyLinkedStackLong removeRight() {
	final DoublyLinkedStackLong r = this.right;
	if (r == this || r == null) {
	    return null;
	} else {
	    try (ALock l = cas.open()) {
		// remove() takes the node off the shared size.
		r.remove();
		return r;
	    }
	}
    }

    DoublyLinkedStackLong addRight(final DoublyLinkedStackLong r) {
	if (r != null) {
	    try (ALock l = cas.open()) {
		this.size.incrementAndGet();
		r.left = this;
		DoublyLinkedStackLong tr = this.right;
		this.right = r;
		r.right = tr;
		tr.left = r;
	    }
	}
	return r;

    }

    DoublyLinkedStackLong addLeft(final DoublyLinkedStackLong l) {
	if (l != null) {
	    try (ALock lo = cas.open()) {
		this.size.incrementAndGet();
		l.right = this;
		DoublyLinkedStackLong tl = this.left;
		this.left = l;
		l.left = tl;
		tl.right = l;
	    }
	}
	return l;

    }

    DoublyLinkedStackLong searchObj(final long o) {
	DoublyLinkedStackLong ref = this.right;
	while (ref != null) {
	    if (ref != this) {
		if (ref.obj == o) {
		    return ref;
		}
		ref = ref.right;
	    } else
		return null;
	}
	return null;
    }

    long remove() {
	try (ALock l = cas.open()) {
	    final DoublyLinkedStackLong tleft = left;
	    final DoublyLinkedStackLong tright = right;
	    if (tleft != null) {
		tleft.right = tright;
	    }
	    if (tright != null) {
		tright.left = tleft;
	    }
	    // The counter is shared, so this shrinks the whole stack's size. A detached node then has
	    // no counter, and size() on it throws NullPointerException.
	    this.size.decrementAndGet();
	    this.left = null;
	    this.right = null;
	    this.size = null;
	}
	return obj;
    }

    public int size() {
	return size.get();
    }

    boolean contains(long o) {
	return (searchObj(o) == null) ? false : true;
    }

    public long[] toArray() {
	int idx = 0;
	// The array length comes from the counter before the walk.
	final long[] arr = new long[size.get()];
	DoublyLinkedStackLong ref = right;
	while (ref != null) {
	    if (ref != this) {
		arr[idx++] = ref.obj;
		ref = ref.right;
	    } else
		return arr;
	}
	return arr;
    }

    /**
     * Gets the element based on index
     * 
     * @param index
     * @return element or Long.MIN_VALUE
     */
    public long get(int index) {
	validateIndex(index);
	final DoublyLinkedStackLong ref = getLinked(index);
	if (ref != null) {
	    return ref.obj;
	} else {
	    return Long.MIN_VALUE;
	}
    }

    private DoublyLinkedStackLong getLinked(int index) {
	int idx = 0;
	DoublyLinkedStackLong ref = right;
	while (ref != null) {
	    if (ref != this) {
		if (idx == index) {
		    return ref;
		}
		ref = ref.right;
		idx++;
	    } else
		return null;
	}
	return null;
    }

    private void validateIndex(int index) {
	// Valid range is 0 to size-1. The index counts from the oldest element.
	if (index >= this.size.get() || index < 0) {
	    throw new ArrayIndexOutOfBoundsException(index);
	}
    }

    public int indexOf(final long o) {
	int idx = 0;
	DoublyLinkedStackLong ref = right;
	while (ref != null) {
	    if (ref != this) {
		if (ref.obj == o) {
		    return idx;
		}
		ref = ref.right;
		idx++;
	    } else
		break;
	}
	return -1;
    }

    public int lastIndexOf(long o) {
	DoublyLinkedStackLong ref = left;
	// Walks from the newest node backwards, so the index starts at size-1 and counts down.
	int idx = this.size.get() - 1;
	while (ref != null) {
	    if (ref != this) {
		if (ref.obj == o) {
		    return idx;
		}
		ref = ref.left;
		idx--;
	    } else
		break;
	}
	return idx;
    }

}
