package de.priritor.ems;

/**
 * Byte counters of one stream, and its hog index: the kBytes it has sent lately, halved every
 * second by hogPeriodic. The hog index is the priority of the stream's data frames in the send
 * queue: never below 0 (acks go with 0, retransmits with -1 ahead of all), a quiet stream stays low
 * (below 100 its frames count as urgent), a bulk sender falls behind.
 */
public class StreamStats {
	static final long HOG_HALFLIFE = 1000; // ms

	public volatile long statSentBytes;
	public volatile long statReceivedBytes;
	long hogBytes;
	long hogLast;

	public synchronized void countSentFrame(Frame f) {
		int l = f.getDataLength();
		statSentBytes += l;
		hogBytes += l;
	}

	public synchronized void countReceivedFrame(Frame f) {
		statReceivedBytes += f.getDataLength();
	}

	public synchronized void hogPeriodic(long now) {
		if (hogLast == 0)
			hogLast = now;
		long halvings = (now - hogLast) / HOG_HALFLIFE;
		if (halvings > 0) {
			hogBytes >>= Math.min(halvings, 63);
			hogLast += halvings * HOG_HALFLIFE;
		}
	}

	public synchronized int hogIndex() {
		return (int)Math.min(hogBytes >> 10, Integer.MAX_VALUE);
	}
}
