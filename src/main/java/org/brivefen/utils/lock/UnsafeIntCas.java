/*
 * Provides the lock flag for AbstractAtomicReentrantLock as a volatile int updated by
 * compare-and-swap through sun.misc.Unsafe. The static block reaches Unsafe through its theUnsafe
 * field and looks up the offset of cas. If either step fails, class loading fails.
 */
package org.brivefen.utils.lock;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

@SuppressWarnings("restriction")
final class UnsafeIntCas implements LockAlgo {
	static final Unsafe UNSAFE;
	private static final long OFFSET;

	static {
		try {
			final Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (Unsafe) f.get(null);
			OFFSET = UNSAFE.objectFieldOffset(UnsafeIntCas.class.getDeclaredField("cas"));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 0 means free and 1 means held.
	 */
	private volatile int cas = 0;

	@Override
	public boolean cas() {
		// Only the caller that moves cas from 0 to 1 gets true; the others get false until unlock
		// resets it.
		return UNSAFE.compareAndSwapInt(this, OFFSET, 0, 1);
	}

	@Override
	public void unlock(AbstractAtomicReentrantLock lock) {
		// The volatile write makes the release visible before releaseAWait is called on the lock.
		cas = 0;
		lock.releaseAWait();
	}

	@Override
	public boolean tryLock() {
		return cas();
	}
}
