package de.priritor.ems;

/**
 * The streams of a connection by stream id. Callers synchronize on the register.
 */
public interface StreamRegister {
	void add(Stream s);
	void remove(Stream s);
	void removeAll();
	Stream get(int id);
	/** never null */
	Stream[] getAll();
	int size();
	/** calls periodic(now) on every stream */
	void doPeriodic(long now);
}
