/*
 * Provides the same flag as UnsafeIntCas but holds it in a long, reusing that class's Unsafe
 * instance, so loading this class initialises UnsafeIntCas first.
 */
package org.brivefen.utils.lock;

import static org.brivefen.utils.lock.UnsafeIntCas.UNSAFE;

@SuppressWarnings("restriction")
final class UnsafeLongCas implements LockAlgo {
	private static final long OFFSET;

	static {
		try {
			OFFSET = UNSAFE.objectFieldOffset(UnsafeLongCas.class.getDeclaredField("cas"));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 0 means free and 1 means held.
	 */
	private volatile long cas = 0;

	@Override
	public boolean cas() {
		// Only one caller can move cas from 0 to 1; the others see false until unlock sets it back
		// to 0.
		return UNSAFE.compareAndSwapLong(this, OFFSET, 0, 1);
	}

	@Override
	public void unlock(AbstractAtomicReentrantLock lock) {
		cas = 0;
		lock.releaseAWait();
	}

	@Override
	public boolean tryLock() {
		return cas();
	}
}
