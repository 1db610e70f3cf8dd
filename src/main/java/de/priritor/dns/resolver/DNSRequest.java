/*
 * Builds one DNS query packet with a nonzero id and then drives sending it to a ranked list of
 * servers until a reply is accepted or a deadline passes. runQueries() blocks on this object's
 * monitor, and receivedReply(), called from a reply-delivery thread, stores the reply and calls
 * notify() to end that wait.
 */
package de.priritor.dns.resolver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DNSRequest extends DNSPacket {

	static final int REQUEST_MAX_PACKET_SIZE = 512;

	final AtomicInteger gen_id;

	final List<Source> sources;

	int query_times;
	int requery_delay;
	int alternative_delay;
	int query_timeout;

	DNSReply receivedReply;

	DNSRequest() {
		// Each request seeds its own counter from SecureRandom, so ids start at an unpredictable
		// value.
		gen_id = new AtomicInteger(new SecureRandom().nextInt());
		sources = new ArrayList<Source>();
		raw = new byte[REQUEST_MAX_PACKET_SIZE];
		while (id == 0) {
			id = obfuscate(gen_id.incrementAndGet() & 0xffff);
		}
	}

	/**
	 * XORs with a fixed mask, then swaps the two nibbles inside each byte; 16-bit inputs map
	 * one-to-one onto 16-bit outputs.
	 */
	final int obfuscate(int id) {
		id ^= 0xabcd;
		id = (id & 0xf0f) << 4 | (id&0xf0f0) >> 4;
		return id;
	}

	static DNSRequest make(String name, int type, int cls, boolean wantRecursion, List<DNSRR> additionalRecords) {
		DNSRequest r = new DNSRequest();
		r._make(name, type, cls, wantRecursion, additionalRecords);
		return r;
	}

	/**
	 * Writes the header, the question and the additional records in wire order, big-endian, and
	 * sets len to the bytes used; all of it must fit the 512-byte buffer.
	 */
	void _make(String name, int type, int cls, boolean wantRecursion, List<DNSRR> additionalRecords) {
		int ptr = 0;
		raw[ptr++] = (byte) (id >> 8);
		raw[ptr++] = (byte) (id & 0xff);
		raw[ptr++] = (byte) (wantRecursion ? 1 : 0);
		raw[ptr++] = 0;
		raw[ptr++] = 0;
		raw[ptr++] = 1; // qdcount
		raw[ptr++] = 0;
		raw[ptr++] = 0; // ancount
		raw[ptr++] = 0;
		raw[ptr++] = 0; // nscount
		int arnum = additionalRecords != null ? additionalRecords.size() : 0;
		raw[ptr++] = (byte) (arnum >> 8);
		raw[ptr++] = (byte) (arnum & 0xff); // arcount
		ptr = DNSRR.fillInCompressedName(name, raw, ptr);
		raw[ptr++] = (byte) (type >> 8);
		raw[ptr++] = (byte) (type & 0xff);
		raw[ptr++] = (byte) (cls >> 8);
		raw[ptr++] = (byte) (cls & 0xff);
		if (additionalRecords != null) {
			for (DNSRR r : additionalRecords) {
				ptr = r.fillIn(raw, ptr);
			}
		}
		len = ptr;
	}

	void setQueryTimes(int query_times) {
		this.query_times = query_times;
	}

	void setRequeryDelay(int requery_delay) {
		this.requery_delay = requery_delay;
	}

	void setAlternativeDelay(int alternative_delay) {
		this.alternative_delay = alternative_delay;
	}
	
	void setTimeout(int query_timeout) {
	    this.query_timeout = query_timeout;
	}

	/**
	 * Sorting puts higher priority first, e.g. servers with priorities 5, 2 and 7 are queried in
	 * the order 7, 5, 2.
	 */
	void setSources(List<DNSSource> dnsSources) {
		for (DNSSource dnsSource : dnsSources) {
			Source s = new Source();
			s.dnsSource = dnsSource;
			sources.add(s);
		}
		Collections.sort(sources);
	}

	/**
	 * Returns false for invalid or truncated replies so the resolver keeps the request registered;
	 * otherwise it stores the reply and wakes runQueries().
	 */
	boolean receivedReply(DNSReply reply) {
		if (!reply.valid) {
			return false;
		}
		if (reply.truncated) {
			// retrying over TCP is the responsibility of DNSSource
			return false;
		}
		synchronized (this) {
			receivedReply = reply;
			notify();
		}
		return true;
	}

	static class Source implements Comparable<Source> {
		DNSSource dnsSource;
		long nextTime;
		int count;

		@Override
		public int compareTo(Source other) {
			if (dnsSource.priority < other.dnsSource.priority)
				return 1;
			if (dnsSource.priority > other.dnsSource.priority)
				return -1;
			// we have to use hashCode here, since we have to maintain sorting order
			// and thus must never return 0 when comparing two different Source
			// objects (but might return 0 when comparing Source to other).
			if (hashCode() < other.hashCode())
				return -1;
			if (hashCode() > other.hashCode())
				return 1;
			return 0;
		}
	}

	void runQueries() {
		// initialize

		long now = System.currentTimeMillis();
		long timeout = now + query_timeout;
		
		Iterator<Source> i = sources.iterator();
		long when = now;

		while (i.hasNext()) {
			Source s = i.next();
			// Staggers first sends: with alternative_delay 1000 and three sources they fall due at
			// now, now+1000 and now+2000.
			s.nextTime = when;
			when += alternative_delay;
		}

		// main loop

		while (now < timeout) {
			// send out as many as needed
			
			i = sources.iterator();

			while (i.hasNext()) {
				Source s = i.next();

				if (s.nextTime == Long.MAX_VALUE) {
					s.dnsSource.priority--; // discourage fruitless servers
				}

				if (s.nextTime <= now) {
					s.dnsSource.sendRequest(this, false);
					s.count++;
					// With query_times 3 and requery_delay 3000, a source due at 0 sends at 0,
					// 3000 and 6000, then is marked finished with Long.MAX_VALUE.
					if (s.count < query_times) {
						s.nextTime += requery_delay;
					} else {
						s.nextTime = Long.MAX_VALUE; // no longer sending this one
					}
				}
			}

			// reply received?

			long waitUntil = 0;

			// waitUntil becomes the earliest pending time of a non-terminated source; if none is
			// pending it ends as Long.MAX_VALUE when any source is terminated, which stops the
			// loop, and otherwise 0, which falls back to the deadline.
			for (Source s : sources) {
				if (!s.dnsSource.terminated) {
					if (s.nextTime < (waitUntil == 0 ? Long.MAX_VALUE : waitUntil))
						waitUntil = s.nextTime;
				} else {
					if (waitUntil == 0) {
						waitUntil = Long.MAX_VALUE;
					}
				}
			}

			if (waitUntil == 0) {
				waitUntil = timeout;
			}
			if (waitUntil == Long.MAX_VALUE) {
				break;
			}

			synchronized (this) {
				long rightNow = System.currentTimeMillis();
				// Checking and waiting under the monitor that receivedReply() also takes means a
				// reply stored before the wait is not missed; an interrupt ends the query without
				// a reply.
				if (waitUntil > rightNow && receivedReply == null) {
					try {
						wait(waitUntil - rightNow);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (receivedReply != null) {

					// since that particular source replied, boost it a bit

					if (receivedReply.source.terminated)
						return;
					receivedReply.source.priority++;
					return;
				}
			}

			// no reply yet, go around again
			now = System.currentTimeMillis();
		}
	}
}
