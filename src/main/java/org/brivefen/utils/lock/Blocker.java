/*
 * Keeps one parking record per thread id, held both in a singly linked list from head to tail and
 * in blockermap, and lets a thread wait on a latch tagged with an owner object. block tags the
 * calling thread's record, releaseOne and releaseAll scan the list for records with that owner and
 * count their latches down, and release clears the tag and stamps the time. A scheduled cleaner
 * re-arms itself and unlinks records idle past the timeout. Changes to owner, wait and the list
 * are made under slock.
 */
package org.brivefen.utils.lock;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.brivefen.utils.ALock;
import org.brivefen.utils.Env;
import org.brivefen.utils.Utils;

@SuppressWarnings("restriction")
final class Blocker {
	static final Map<Long, Blocker> blockermap = Utils.newMap(true);
	/**
	 * The default of 300000 ms, five minutes, serves as both the idle limit and the cleaner's
	 * period.
	 */
	private static final long BLOCKER_TIME_OUT = Long.parseLong(Env.getEnv("brivefen.blocker.timeout", "300000"));//In Millis
	private static final Runnable cleaner = new Runnable() {
		public void run() {
			try {
				Blocker.cleanAll(BLOCKER_TIME_OUT);
			} finally {
				// Rescheduling in finally keeps the sweep running after a sweep that throws.
				Utils.getServerScheduledExe().schedule(cleaner, BLOCKER_TIME_OUT, TimeUnit.MILLISECONDS);
			}
		}
	};
	/**
	 * Guarded by a "cas" AtomicLock, which never parks, so this lock never re-enters Blocker. When
	 * brivefen.blocker.lock is false, no lock is used.
	 */
	private static final ALock slock = Boolean.parseBoolean(Env.getEnv("brivefen.blocker.lock", "true")) ? new AtomicLock("cas") : Utils.getGlobalNoLock();
	final long id;
	@Contended
	volatile Blocker next = null;
	@Contended
	volatile Object owner;
	@Contended
	volatile CountDownLatch wait;
	volatile long timestamp = -1;
	
	Blocker(long id) {
		this.id = id;
		blockermap.put(id, this);
	}
	
	void countDown() {
	    final CountDownLatch twait = this.wait;
	    // The latch is read before release clears the field, so the waiting thread is still
	    // counted down.
	    this.release();
	    if (twait != null) {
	        twait.countDown();
	    }
	}
	
	void release() {
		try (ALock l = slock.open()) {
			owner = null;
			wait = null;
		}
		// cleanAll only drops records with a positive timestamp, so a record that is never
		// released keeps its -1 and stays until a sweep runs with a timeout of 0 or less.
		timestamp = System.currentTimeMillis();
	}
	
	void release(final Object owner) {
	    if (this.owner == owner) {
	        this.release();
	    }
	}

	static Blocker head;
	static Blocker tail;
	
	static {
		Utils.getServerScheduledExe().schedule(cleaner, BLOCKER_TIME_OUT, TimeUnit.MILLISECONDS);
		head = new Blocker(Thread.currentThread().getId());
		tail = head;
	}
	
	static Blocker getLocal() {
		return getById(Thread.currentThread().getId());
	}
	
	static int size() {
		int s =0;
		for (Blocker c = head; c != null; c = c.next) {
			s++;
		}
		return s;
	}
	
	static Blocker search(final long id) {
		// At 16 records or fewer the list is walked; beyond that the map is used.
		if(blockermap.size() <= 16) {
			for (Blocker c = head; c != null; c = c.next) {
				if (c.id == id) {
					return c;
				}
			}
		} else {
			return blockermap.get(id);
		}
		return null;
	}
	
	static Blocker getById(final long id) {
		Blocker b = search(id);
		if(b != null) {
			return b;
		}
		try (ALock l = slock.open()) {
			b = new Blocker(id);
			if (head == null) {
				head = b;
				tail = b;
			} else {
				tail.next = b;
				tail = b;
			}
		}
		return b;
	}
	
	static void cleanAll(final long timeout) {
		final long currentTimeMillis = System.currentTimeMillis();
		Blocker c = head;
		Blocker clast = head;
		while(c != null) {
			// With a timeout of 300000, a record released at t=1000 ms is dropped by the first
			// sweep after t=301000.
			if(timeout <= 0 || (c.timestamp > 0 && currentTimeMillis - c.timestamp > timeout)) {//if timeout<=0 then remove all
				try (ALock l = slock.open()) {
					if (c == head) {
						Blocker b = head.next;
						head.next = null;
						head = b;
						if (clast == c) {
							clast = b;
						}
						// An entry still owned has its latch counted down so its waiter is woken
						// rather than stranded; countDown would take slock again.
						if (c.owner != null) {
							c.wait.countDown();
						}
						blockermap.remove(c.id);
						c = head;
					} else {
						clast.next = c.next;
						c.next = null;
						if (c.owner != null) {
							c.wait.countDown();
						}
						if (c == tail) {
							tail = clast;
						}
						blockermap.remove(c.id);
						c = clast;
					}
				}
			} else {
				clast = c;
				if(c != null) {
					c = c.next;
				}
			}
		}
	}
	
	static Blocker block(final Object owner) {
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		Blocker blocker = getLocal();
		try (ALock l = slock.open()) {
			blocker.owner = owner;
			blocker.wait = countDownLatch;
		}
		return blocker;
	}
	
	static void releaseOne(final Object owner) {
		for (Blocker c = head; c != null; c = c.next) {
			if(c.owner == owner) {
				c.countDown();
				break;
			}
		}
	}
	
	static void releaseAll(final Object owner) {
		for (Blocker c = head; c != null; c = c.next) {
			if(c.owner == owner) {
				c.countDown();
			}
		}
	}
}
