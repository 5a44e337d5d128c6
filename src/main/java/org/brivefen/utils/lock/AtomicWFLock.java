/*
 * Makes a parking lock with no hold count, so a holder that locks again waits.
 */
package org.brivefen.utils.lock;

public final class AtomicWFLock extends AbstractAtomicReentrantLock {
	void createReentrant() {
	}
}
