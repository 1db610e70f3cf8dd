/*
 * Caches DNS replies by name, type and class, each with an expiry time taken from the first
 * answer's TTL, or 300 seconds if there is no answer. get removes an expired entry when it finds
 * one, and periodic removes every expired entry. The concurrent skip-list map lets these run
 * alongside put from other threads.
 */
package de.priritor.dns.resolver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DNSCache {
	ConcurrentSkipListMap<String,CacheRecord> cache = new ConcurrentSkipListMap<String,CacheRecord>();
	
	class CacheRecord {
		long expireAt;
		DNSReply reply;
	}
	
	DNSReply get(String name,int type,int cls) {
		String key = genKey(name,type,cls);
		CacheRecord cr = cache.get(key);
		if (cr == null)
			return null;
		if (cr.expireAt < System.currentTimeMillis()) {
			cache.remove(key);
			return null;
		}
		
		return cr.reply;
	}
	
	void put(String name,int type,int cls,DNSReply reply) {
		String key = genKey(name,type,cls);

		int ttl=300; // default in case we don't have an answer
		// Only the first answer's TTL is used; for example, a TTL of 60 gives expireAt = now +
		// 60000 ms.
		if (reply.ancount > 0) {
			DNSRR rr = reply.rr_an.get(0);
			ttl = rr.ttl;
		}
		
		CacheRecord cr = new CacheRecord();
		cr.expireAt = System.currentTimeMillis()+(ttl*1000l);
		cr.reply = reply;
		cache.put(key, cr);
	}
	
	/**
	 * Tabs separate the fields, so "example.com", 1, 1 becomes "example.com\t1\t1".
	 */
	static String genKey(String name,int type,int cls) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append('\t');
		sb.append(type);
		sb.append('\t');
		sb.append(cls);
		return sb.toString();
	}
	
	void periodic() {
		// remove expired entries
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, CacheRecord>> i = cache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, CacheRecord> e = i.next();
			CacheRecord cr = e.getValue();
			if (cr.expireAt < now) {
				i.remove();
			}
		}
	}
}
