/*
 * Checks the ALock implementations (a decorated ReentrantLock, AtomicReentrantLock,
 * AtomicWFReentrantLock, the global reentrant lock and NoLock) for mutual exclusion, for
 * reentrancy through open() in try-with-resources, for tryLock ownership and for Condition
 * signalling.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.utils.lock.AtomicReentrantLock;
import org.brivefen.utils.lock.AtomicWFReentrantLock;
import org.brivefen.utils.lock.NoLock;
import org.junit.jupiter.api.Test;

class LocksTest {
	int counter;

	/**
	 * Four threads each add 1 to an unsynchronized field 5000 times and take the lock twice per
	 * step to test reentrancy, so any lost update leaves the total below 20000.
	 */
	private void count(ALock lock) throws InterruptedException {
		counter = 0;
		List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			Thread th = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					try (ALock l = lock.open(); ALock again = lock.open()) {
						counter++;
					}
				}
			});
			threads.add(th);
			th.start();
		}
		// Each join waits at most a minute, so a deadlocked lock fails the count instead of
		// hanging the run.
		for (Thread th : threads)
			th.join(60000);
		assertEquals(20000, counter);
	}

	@Test
	void locksKeepACounterRightAcrossThreads() throws InterruptedException {
		count(Utils.decorate(new ReentrantLock()));
		count(new AtomicReentrantLock());
		// a missed signal shows in about half the runs of a wait-free lock
		for (int run = 0; run < 3; run++)
			count(new AtomicWFReentrantLock());
		count(Utils.getGlobalRentrantLock());
	}

	@Test
	void tryLockTakesTheLockForItsHolderOnly() throws InterruptedException {
		ALock lock = new AtomicWFReentrantLock();
		assertTrue(lock.tryLock());
		// The holder's second tryLock succeeds as a reentrant acquire, so two unlocks are needed
		// before another thread can get the lock.
		assertTrue(lock.tryLock());
		boolean[] other = new boolean[1];
		Thread th = new Thread(() -> other[0] = lock.tryLock());
		th.start();
		th.join();
		assertFalse(other[0]);
		lock.unlock();
		lock.unlock();
		th = new Thread(() -> other[0] = lock.tryLock());
		th.start();
		th.join();
		assertTrue(other[0]);
		// The other thread took the lock and ended without unlocking, so the lock stays held: this
		// thread's tryLock fails, and the timed one must give up after about 10 ms, checked
		// loosely against 5 seconds.
		assertFalse(lock.tryLock());
		long start = System.nanoTime();
		assertFalse(lock.tryLock(10, TimeUnit.MILLISECONDS));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
	}

	@Test
	void noLockLetsEveryCallerThrough() throws InterruptedException {
		ALock l = new NoLock();
		try (ALock a = l.open(); ALock b = l.open()) {
			assertTrue(l.tryLock());
			assertTrue(l.tryLock(1, TimeUnit.MILLISECONDS));
		}
		assertSame(Utils.getGlobalNoLock(), Utils.decorate(Utils.getGlobalNoLock()));
	}

	@Test
	void conditionWakesItsWaiter() throws InterruptedException {
		ALock lock = new AtomicReentrantLock();
		Condition c = lock.newCondition();
		Thread th = new Thread(() -> {
			// The signaller keeps looping until it is interrupted, because a signal sent before
			// await starts would be lost.
			while (!Thread.currentThread().isInterrupted())
				c.signal();
		});
		th.start();
		try {
			c.await();
		} finally {
			th.interrupt();
			th.join();
		}
		assertFalse(c.await(1, TimeUnit.MILLISECONDS));
	}

	@Test
	void aWaiterLetsTheLockGoSoASignallerCanTakeIt() throws InterruptedException {
		ALock lock = new AtomicReentrantLock();
		Condition c = lock.newCondition();
		Thread th = new Thread(() -> {
			lock.lock();
			try {
				c.signal();
			} finally {
				lock.unlock();
			}
		});
		th.setDaemon(true);
		lock.lock();
		try {
			th.start();
			assertTrue(c.await(5, TimeUnit.SECONDS));
		} finally {
			lock.unlock();
		}
	}
}
