/*
 * Makes a lock that keeps hold counts but spins instead of parking, because its waiting and waking
 * overrides do nothing.
 */
package org.brivefen.utils.lock;

import org.brivefen.utils.Utils;

public final class AtomicReentrantLock extends AbstractAtomicReentrantLock {
    
	public AtomicReentrantLock() {
        super(LockAlgo.create(algoName, Utils.is64bit));
    }
    
    AtomicReentrantLock(String algo) {
        super(LockAlgo.create(algo, Utils.is64bit));
    }
	
	void waitForSignal() {
	}
	
	void releaseAllWait() {
	}
	
	void releaseAWait() {
	}
}
