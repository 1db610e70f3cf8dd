package de.priritor.ems;

import java.util.HashMap;
import java.util.Map;

public class StreamRegisterHash implements StreamRegister {
	Map<Integer, Stream> streams = new HashMap<Integer, Stream>();

	public synchronized void add(Stream s) {
		streams.put(s.getStreamId(), s);
	}

	public synchronized void remove(Stream s) {
		streams.remove(s.getStreamId());
	}

	public synchronized void removeAll() {
		streams.clear();
	}

	public synchronized Stream get(int id) {
		return streams.get(id);
	}

	public synchronized Stream[] getAll() {
		return streams.values().toArray(new Stream[streams.size()]);
	}

	public synchronized int size() {
		return streams.size();
	}

	/**
	 * Works on a copy, so a stream may unregister itself from periodic().
	 */
	public void doPeriodic(long now) {
		Stream[] s = getAll();
		for (int i = 0; i < s.length; i++)
			s[i].periodic(now);
	}
}
