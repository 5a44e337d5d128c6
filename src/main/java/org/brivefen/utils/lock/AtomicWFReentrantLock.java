/*
 * Uses the base lock as it is: hold counts and parking waiters.
 */
package org.brivefen.utils.lock;

public final class AtomicWFReentrantLock extends AbstractAtomicReentrantLock {
	
}
