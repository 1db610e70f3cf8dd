/*
 * Holds a packet's raw bytes, its used length and its id.
 */
package de.priritor.dns.resolver;

public class DNSPacket {
	byte[]	raw;
	int	len;
	int     id;
	
	byte[] getRaw() {
		return raw;
	}
	
	int getRawLength() {
		return len;
	}
}
