package de.priritor;

/**
 * This container is used to store a pending schedule at a particular time
 */
public class TimeOuterContainer implements Comparable<TimeOuterContainer> {
		
	final TimeOuter t;
	/**
	 * Immutable. Rescheduling always creates a new container instead of changing this one.
	 */
	final long when;
	
	TimeOuterContainer child;
	TimeOuterContainer left;
	TimeOuterContainer parent;
	TimeOuterContainer right;
	double key;
	boolean mark;
	int degree;

	/**
	 * Create a container for a particular time stamp of a scheduled
	 * TimeOuter object
	 * @param to
	 * @param whenToFire
	 */
	TimeOuterContainer(TimeOuter to,long whenToFire) {
		t=to;
		when=whenToFire;
	}
	
	@Override
	public int compareTo(TimeOuterContainer other) {
		// Ordered by time, then by TimeOuter creation order, so two TimeOuters due at the same
		// instant never compare equal and both stay in a sorted set.
		if (when < other.when) return -1;
		if (when > other.when) return 1;
		return t.compareTo(other.t);
	}

	/**
	 * Compare the content of a container (time stamp and TimeOuter)
	 * @param other
	 * @return true if both have the same time stamp and the same TimeOuter
	 */
	public boolean equals(TimeOuterContainer other) {
		return compareTo(other) == 0;
	}
	
}
