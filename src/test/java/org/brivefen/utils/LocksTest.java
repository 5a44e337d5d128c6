package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.utils.lock.AtomicReentrantLock;
import org.brivefen.utils.lock.NoLock;
import org.junit.jupiter.api.Test;

class LocksTest {
	int counter;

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
		for (Thread th : threads)
			th.join(60000);
		assertEquals(20000, counter);
	}

	@Test
	void locksKeepACounterRightAcrossThreads() throws InterruptedException {
		count(Utils.decorate(new ReentrantLock()));
		count(new AtomicReentrantLock());
		count(Utils.getGlobalRentrantLock());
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
}
