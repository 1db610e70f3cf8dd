package de.priritor.dns.resolver;

import de.priritor.Log;
import de.priritor.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * DNS reply received from a source. This class encapsulates a received
 * DNS packet as specified by RFC1035 (section 4.1), providing access to
 * its fields.
 * 
 * @see DNSPacket
 */
// RFC 1035
public class DNSReply extends DNSPacket {
	static final int RCODE_OK             = 0;
	static final int RCODE_FORMAT_ERROR   = 1; // got badly formed packet
	static final int RCODE_SERVER_FAILURE = 2; // server failure
	static final int RCODE_NAME_ERROR     = 3; // name does not exist
	static final int RCODE_NOT_IMPLEMENTED= 4; // query type not implemented
	static final int RCODE_REFUSED        = 5; // refused
	
	// For debugging
	static final boolean DEBUG_REPLY = true;
	static final boolean DEBUG_REPLY_DUMP_IF_FALSE = true;

	DNSSource source;
	boolean   valid;
	boolean   authoritative;
	boolean   truncated;
	int       rcode;
	
	int qdcount; // should be 1
	int ancount;
	int nscount;
	int arcount;
	
	String        qname;
	int           qtype;
	int           qclass;
	
	List<DNSRR>   rr_an = new ArrayList<DNSRR>();
	List<DNSRR>   rr_ns = new ArrayList<DNSRR>();
	List<DNSRR>   rr_ar = new ArrayList<DNSRR>();

	/**
	 * Copies dlen bytes from data at ofs, so the reply owns its buffer, then parses. valid stays
	 * false on any failure.
	 */
	DNSReply(byte[] data, int ofs, int dlen,DNSSource source) {
		this.source = source;
		raw = new byte[dlen];
		System.arraycopy(data, ofs, raw, 0, dlen);
		len = dlen;

		parse();
		if (DEBUG_REPLY && DEBUG_REPLY_DUMP_IF_FALSE && !valid) {
			StringBuilder sb = new StringBuilder();
			Misc.appendHexDump(sb, raw, "bad DNS reply ");
			Log.getLog().debug(sb);
		}
	}
	
	/**
	 * Builds an empty reply with no raw bytes, already marked valid.
	 */
	DNSReply(DNSSource source,int id) {
		this.source = source;
		this.id = id;
		valid = true;
	}
	
	final void parse() {
		// Short packets are rejected before any header field is read, keeping the 12 header byte
		// reads in bounds.
		if (len < 20) {
			Log.getLog().debug("invalid DNS reply: too short to be a proper reply");
			valid = false;
			return;
		}

		// valid is set only by the QR bit, and every later failure clears it. A reply without QR
		// stays invalid while parsing goes on.
		id = ((raw[0]&0xff)<<8) | (raw[1]&0xff);
		// flags
		if ((raw[2]&0x80) != 0)
			valid = true; // QR bit set: message is a response
		if ((raw[2]&0x04) != 0)
			authoritative = true;
		if ((raw[2]&0x02) != 0)
			truncated = true;
		// rcode is the low 4 bits of byte 3; 0x83 gives 3, RCODE_NAME_ERROR.
		rcode = raw[3]&0x0f;

		int ptr = 4;

		qdcount= ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		ancount= ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		nscount= ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		arcount= ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;

		// Only single-question replies are accepted.
		if (qdcount != 1) {
			Log.getLog().debug("invalid DNS reply: qdcount != 1");
			valid = false;
			return;
		}
		
		DNSRR.NameData d;
		
		d = DNSRR.extractName(raw,ptr,len);
		if (d == null) {
			Log.getLog().debug("invalid DNS reply: no question");
			valid = false;
			return;
		}
		qname = d.name;
		ptr = d.newptr;
		
		if (ptr+4>len) {
			Log.getLog().debug("invalid DNS reply: short question");
			valid = false;
			return;
		}

		qtype  = ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		qclass = ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		
		int newptr;
		
		// Answer, authority and additional records are parsed in wire order, each starting where
		// the last ended. A failure stops parsing and leaves the lists partly filled.
		for (int i=0;i<ancount;i++) {
			DNSRR rr = new DNSRR();
			newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an answer");
				valid = false;
				return;
			}
			rr_an.add(rr);
			ptr = newptr;
		}

		for (int i=0;i<nscount;i++) {
			DNSRR rr = new DNSRR();
			newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an NS record");
				valid = false;
				return;
			}
			rr_ns.add(rr);
			ptr = newptr;
		}
		
		for (int i=0;i<arcount;i++) {
			DNSRR rr = new DNSRR();
			newptr = rr.extract(raw, ptr, len);
			if (newptr == 0) {
				Log.getLog().debug("error extracting an additional record");
				valid = false;
				return;
			}
			rr_ar.add(rr);
			ptr = newptr;
		}
		
		// Every byte must be consumed. Trailing bytes mark the reply invalid, though the lists
		// stay filled.
		if (ptr != len) {
			Log.getLog().debug("ptr does not match packet end (len="+len+" ptr="+ptr);
			valid = false;
		}
	}
	
	//********************************************************************************************************************
	
	/**
	 * Return the number of answer resource records (RR).
	 * 
	 * @return an int indicating the number of answer records available
	 */
	public int getAnCount() {
		// The header count can exceed getAnswers().size() when parsing stopped early.
		return ancount;
	}
	
	/**
	 * Return the number of resource records in the additional records section.
	 * 
	 * @return an int indicating the number of additional records available
	 */
	public int getArCount() {
		return arcount;
	}
	
	/**
	 * Return the number of resource records in the NS section.
	 * 
	 * @return an int indicating the number of NS records available
	 */
	public int getNsCount() {
		return nscount;
	}

	/**
	 * Return the list of answer resource records (RR).
	 * 
	 * @return an List<DNSRR> with the result
	 * @see de.priritor.dns.resolver.DNSRR
	 */
	public List<DNSRR> getAnswers() {
		// Returns the internal list itself, so changes show in this reply.
		return rr_an;
	}
	
	/**
	 * Return the list of additional resource records (usually an A record).
	 * 
	 * @return an List<DNSRR> with the additional records
	 * @see de.priritor.dns.resolver.DNSRR
	 */
	public List<DNSRR> getAdditional() {
		return rr_ar;
	}
	
	/**
	 * Return the list of name server resource records.
	 * 
	 * @return an List<DNSRR> with the NS records
	 * @see de.priritor.dns.resolver.DNSRR
	 */
	public List<DNSRR> getNameservers() {
		return rr_ns;
	}

	//********************************************************************************************************************
	
	/**
	 * Return a generic (not necessarily human-readable) representation of the
	 * DNSReply.
	 * 
	 * @return a String representing the DNSReply
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("DNSReply query=");
		sb.append(qname);
		sb.append(" qtype=");
		sb.append(qtype);
		sb.append(" qclass=");
		sb.append(qclass);
		sb.append("\r\n");
		if (source!=null) {
			sb.append(" source=");
			sb.append(source.toString());
			sb.append("\r\n");
		}
		sb.append(" valid=");
		sb.append(valid);
		sb.append(" authoritative=");
		sb.append(authoritative);
		sb.append(" truncated=");
		sb.append(truncated);
		sb.append(" rcode=");
		sb.append(rcode);
		sb.append("\r\n");
		_show(sb,ancount,rr_an,"answers");
		_show(sb,nscount,rr_ns,"nameservers");
		_show(sb,arcount,rr_ar,"additional records");
		
		return sb.toString();
	}
	
	/**
	 * The header count is printed, but only parsed records are listed, so the two can differ.
	 */
	private void _show(StringBuilder sb,int count,List<DNSRR> records,String name) {
		if (count==0)
			return;
		sb.append(name);
		sb.append(": ");
		sb.append(count);
		sb.append(" records\r\n");
		
		for (DNSRR rr : records) {
			sb.append("  ");
			sb.append(rr.toString());
			sb.append("\r\n");
		}
	}
}
