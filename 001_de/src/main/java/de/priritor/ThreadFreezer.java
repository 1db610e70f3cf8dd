/*
 * Blocks threads in freeze or sleep until another thread calls thaw, which wakes all current
 * waiters and leaves later callers blocking again.
 */
package de.priritor;

public class ThreadFreezer {
	volatile boolean frozen=true;

	public void freeze() {
		if (!frozen) return;
		synchronized (this) {
			// An interrupt ends the wait silently.
			try { if (frozen) wait(); }
			catch (InterruptedException _e) { ; }
		}
	}

	public void sleep(long _time) {
		if (_time<=0L) return;

		if (!frozen) return;
		synchronized (this) {
			if (frozen) {
				try { wait(_time); }
				catch (InterruptedException _e) { ; }
			}
		}
	}

	public void thaw() {
		frozen=false;
		synchronized (this) {
			notifyAll();
		        frozen=true; // release the current waiters only, freeze again for later callers
		}
	}
}
