/*
 * Counts holds for the creating thread, starting at 1; only that thread's acquire adds a hold, and
 * release returns true at 0.
 */
package org.brivefen.utils.lock;

final class ReentrantInt implements Reentrant {
	final long id;
	volatile int cnt = 1;
	
	ReentrantInt() {
		this.id = Thread.currentThread().getId();
	}
	
	@Override
	public boolean acquire() {
		if(this.id ==  Thread.currentThread().getId()) {
			this.cnt++;
			return true;
		}
		return false;
	}

	@Override
	public boolean release() {
		return --this.cnt == 0;
	}
}
