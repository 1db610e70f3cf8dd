/*
 * Lets threads wait on this object, for up to a minute or a given time, until thaw wakes them all;
 * frozen counts current waiters, and interrupts are swallowed.
 */
package de.priritor;

public class ThreadFreezer {
	static final long MAX_FREEZE_TIME=60*1000; 
	
	int frozen=0;
	
	public synchronized void freeze() {
		frozen++;
		try {
			wait(MAX_FREEZE_TIME);
		} catch (InterruptedException e) {	}
		frozen--;
	}
	
	public synchronized void sleep(long period) {
		if (period<=0) return;
		frozen++;
		try {
			wait(period);
		} catch (InterruptedException e) {	}
		frozen--;
	}
	
	public synchronized void thaw() {
		if (frozen>0) notifyAll();
	}
	
}
