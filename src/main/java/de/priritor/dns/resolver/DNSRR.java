package de.priritor.dns.resolver;

import de.priritor.Misc;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

/**
 * A DNS Resource Record (RFC 1035 - 4.1.3).
 *
 * DNSRR instances are the components of a DNS reply entry. These
 * entities <b>may</b> have a corresponding binary (RDATA).
 */
public class DNSRR {
	public static final int TYPE_A       = 1;
	public static final int TYPE_NS      = 2;
	public static final int TYPE_MD      = 3;  // OBSOLETE
	public static final int TYPE_MF      = 4;  // OBSOLETE
	public static final int TYPE_CNAME   = 5;
	public static final int TYPE_SOA     = 6;
	public static final int TYPE_MB      = 7;
	public static final int TYPE_MG      = 8;
	public static final int TYPE_MR      = 9;
	public static final int TYPE_NULL    = 10;
	public static final int TYPE_WKS     = 11;
	public static final int TYPE_PTR     = 12;
	public static final int TYPE_HINFO   = 13;
	public static final int TYPE_MINFO   = 14;
	public static final int TYPE_MX      = 15;
	public static final int TYPE_TXT     = 16;
	public static final int TYPE_NSAP    = 22;
	
	public static final int TYPE_AAAA    = 28;
	public static final int TYPE_LOC     = 29;
	
	public static final int QTYPE_AXFR   = 252;
	public static final int QTYPE_MAILB  = 253;
	public static final int QTYPE_MAILA  = 254;
	public static final int QTYPE_ALL    = 255;
	
	public static final int CLASS_IN     = 1;  // The Internet
	public static final int CLASS_CS     = 2;  // CSNET (obsolete)
	public static final int CLASS_CH     = 3;  // CHAOS
	public static final int CLASS_HS     = 4;  // Hesiod (MIT)
	
	public static final int QCLASS_ANY   = 255;

	
	String	name;
	int	type;
	int	cls;
	int	ttl;
	int	rdlen;
	byte[]	rdata;
	
	byte[]	raw;
	int	ptr_rdata;
	int	len_raw;
	
	static final boolean DEBUG_EXTRACTION = false;
	
	/**
	 * Parses one record starting at ptr and returns the offset just past it, or 0 on any overrun.
	 * The packet buffer and rdata offset are kept because names inside rdata may point elsewhere
	 * in the packet.
	 */
	int extract(byte[] raw,int ptr,int len) {
		// extract the name (a tricky piece of work)
		NameData	d;

		d = extractName(raw, ptr, len);
		if (d == null)
			return 0;
		
		name = d.name;
		ptr = d.newptr;

		// Fixed part after the name: type 2, class 2, TTL 4, rdlength 2, which makes 10 bytes.
		if (ptr+10 > len)
			return 0;

		type = ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		cls  = ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		ttl  = ((raw[ptr]&0xff)<<24)| ((raw[ptr+1]&0xff)<<16) |
		       ((raw[ptr+2]&0xff)<<8)| (raw[ptr+3]&0xff);	ptr+=4;
		rdlen= ((raw[ptr]&0xff)<<8) | (raw[ptr+1]&0xff);	ptr+=2;
		
		if (ptr+rdlen > len) // not enough data in it?
			return 0;
		
		// rdata is a private copy, so later changes to raw do not reach getBinary.
		rdata = new byte[rdlen];
		System.arraycopy(raw, ptr, rdata, 0, rdlen);
		
		this.raw = raw;
		this.ptr_rdata = ptr;
		this.len_raw = len;
				
		ptr+=rdlen;
		
		return ptr;
	}
	
	/**
	 * Writes this record in wire order at ptr and returns the offset after it. raw must have room,
	 * since nothing is bounds-checked here. rdata bytes are written only when rdlen is positive
	 * and rdata is non-null.
	 */
	int fillIn(byte[] raw,int ptr) {
		ptr=fillInCompressedName(name, raw, ptr);
		raw[ptr++] = (byte) (type>>8);
		raw[ptr++] = (byte) (type&0xff);
		raw[ptr++] = (byte) (cls>>8);
		raw[ptr++] = (byte) (cls&0xff);
		raw[ptr++] = (byte) (ttl>>24);
		raw[ptr++] = (byte) (ttl>>16);
		raw[ptr++] = (byte) (ttl>>8);
		raw[ptr++] = (byte) (ttl);
		raw[ptr++] = (byte) (rdlen>>8);
		raw[ptr++] = (byte) (rdlen&0xff);
		if (rdlen>0&&rdata!=null) {
			System.arraycopy(rdata, 0, raw, ptr, rdlen);
			ptr+=rdlen;
		}
		
		return ptr;
	}
	
	/**
	 * Writes name at ptr. When its encoding already occurs in raw between offset 12, just past the
	 * header, and ptr, it writes a two-byte pointer instead. Names of 3 bytes or less, and writes
	 * right after the header, skip the search.
	 */
	static int fillInCompressedName(String name,byte[] raw, int ptr) {
		byte[]	rawname = makeRawName(name);
		int qptr,mptr;
		
		if (ptr > 12 && rawname.length>3) { // make sense to only run on names we wanna encode
			for (mptr=0;mptr<rawname.length;) {
				boolean matched=false;
				for (qptr=12;qptr<ptr;) {
					if (byteCompare(rawname, mptr, raw, qptr)) {
						// BINGO!
						matched=true;
						byte[] shortened = new byte[mptr+2];
						System.arraycopy(rawname, 0, shortened, 0, mptr);
						// Pointer form: top two bits set, then the offset; qptr 12 gives bytes c0
						// 0c.
						shortened[mptr] = (byte) ((0xc0) | (qptr>>8)); // pointer
						shortened[mptr+1] = (byte) (qptr&0xff);
						rawname=shortened;
						break;
					}
					// next fragment
					qptr+=(raw[qptr]&0xff)+1;
					if (raw[qptr]==0) // end?
						break;
				}
				if (matched)
					break;
				// next fragment to compare
				mptr+=(rawname[mptr]&0xff)+1;
				if (rawname[mptr]==0) // stop when the end of the name is reached
					break;
			}
		}
		System.arraycopy(rawname, 0, raw, ptr, rawname.length);
		ptr+=rawname.length;
		
		return ptr;
	}
	
	/**
	 * True only when b2 from b2ofs matches b1 from b1ofs through b1's last byte. If b2 ends first
	 * the result is false. Encoded names end in a zero byte, so a match covers the terminator too.
	 */
	static boolean byteCompare(byte[] b1,int b1ofs,byte[] b2,int b2ofs) {
		while (b1ofs<b1.length&&b2ofs<b2.length) {
			if (b1[b1ofs]!=b2[b2ofs])
				return false;
			b1ofs++;b2ofs++;
		}
		if (b1ofs==b1.length)
			return true;
		return false;
	}
	
	static byte[] makeRawName(String name) {
		byte[] buffer;
		
		if (name == null||name.length()<1) { // root domain
			buffer = new byte[1];
			buffer[0] = 0;
		} else {
			name = name.toLowerCase(Locale.ROOT); // because of IDN encoding
			// split drops trailing empty strings, so a trailing dot encodes the same as none.
			String[] parts = name.split("\\.");
			// One byte for the closing zero, plus each label and its length byte.
			int totalLength=1;
			for (int i=0;i<parts.length;i++) {
				// Labels are rewritten to "xn--" plus Punycode before lengths are summed, so
				// totalLength matches the bytes written.
				if (Punycode.needsEncoding(parts[i])) {
					String tmp = "xn--"+Punycode.encode(parts[i]);
					parts[i] = tmp;
				}
				totalLength+=parts[i].length()+1;
			}
			buffer = new byte[totalLength];
			int ptr=0;
			for (String part : parts) {
				byte[] b = part.getBytes();
				buffer[ptr++]=(byte)b.length;
				System.arraycopy(b, 0, buffer, ptr, b.length);
				ptr+=b.length;
			}
			buffer[ptr]=0;
		}
		
		return buffer;
	}
	
	static class NameData {
		String name;
		int newptr;
	}
	
	/**
	 * Reads a possibly compressed name at ptr, never past blen. newptr is where parsing resumes:
	 * two bytes past the first pointer, otherwise one past the closing zero. Returns null when the
	 * name runs to or past blen.
	 */
	static NameData extractName(byte[] buffer,int ptr,int blen) { // blen = usable length of buffer
		NameData      data = new NameData();
		int            rcount = 10;
		StringBuilder  sb = new StringBuilder();
		
		while (ptr > 0&&ptr<blen&&buffer[ptr]!=0) {
			int len = (buffer[ptr++]&0xff);
			if ((len&0xc0)==0xc0) { // pointer
				// Only the first pointer fixes newptr; later hops do not move it.
				if (data.newptr == 0)
					data.newptr=ptr+1;
				
				// rcount 10 allows at most nine jumps, so pointer loops end in null.
				if (--rcount == 0) // do not allow chains of pointers
					return null;   // that are too long
				if (ptr >= blen)
					return null;
				
				ptr = ((len&0x3f)<<8) | (buffer[ptr]&0xff);
				continue;
			}
			if (sb.length()!=0)
				sb.append('.');
			while (len>0&&ptr<blen) {
				sb.append((char)buffer[ptr++]);
				len--;
			}
		}
		if (ptr >= blen)
			return null;
	
		if (data.newptr == 0)
			data.newptr=ptr+1;
		
		String[] fragments = sb.toString().split("\\.");
		sb.setLength(0);
		for (int i=0;i<fragments.length;i++) {
			String fragment = fragments[i];
			
			// Convert IDN part back to whatever it really is
			if (fragment.startsWith("xn--")) {
				fragment = Punycode.decode(fragment.substring(4));
			}
			
			if (i>0)
				sb.append('.');
			sb.append(fragment);
		}
		
		data.name = sb.toString();
		
		return data;
	}
	
	//*********************************************************************
	
	/**
	 * Return the name this DNSRR entry is associated to.
	 * 
	 * @return a String containing the entity name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Return the type of this DNSRR entry (see TYPE_ constants).
	 * 
	 * @return an int containing the type this entity represents
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Return the class of this DNSRR entry (see CLASS_ constants).
	 * @see #CLASS_IN
	 * 
	 * @return an int containing the class this entity represents
	 */
	public int getCls() {
		return cls;
	}
	
	/**
	 * Return the Time To Live (TTL) for this DNSRR entry in seconds.
	 * This value is how long the entry is supposed to be kept and
	 * re-used before it needs to be re-retrieved.
	 * 
	 * @return an int containing the TTL
	 */
	public int getTTL() {
		return ttl;
	}
	
	// TYPE_A and TYPE_AAAA
	/**
	 * Return a InetAddress representation in the case of an
	 * address record (A or AAAA).
	 * 
	 * @return an InetAddress instance or null
	 */
	public InetAddress getInetAddress() {
		// getByAddress picks the address family from the array length, 4 or 16. Other lengths
		// throw and give null, as do all other record types.
		InetAddress ia = null;
		try {
			switch (type) {
			case TYPE_A:
				ia = Inet4Address.getByAddress(rdata);
				break;
			case TYPE_AAAA:
				ia = Inet6Address.getByAddress(rdata);
				break;
			}
		} catch (UnknownHostException u) {
		}
		
		return ia;
	}

	
	/**
	 * Return a String representation of a Host Address in the case
	 * of an address record (A or AAAA). This is equivalent to 
	 * getInetAddress().getHostAddress(), but returns null if
	 * getInetAddress() returns null.
	 * 
	 * @return a String containing the Host Address or null
	 */
	public String getHostAddress() {
		InetAddress ia;
		
		ia = getInetAddress();
		if (ia == null)
			return null;
		
		return ia.getHostAddress();
	}
	
	// TYPE_CNAME, TYPE_NS, TYPE_MX
	public String getDomainName() {
		NameData	nd;
		String		dname=null;
		
		// Names are read from the kept packet buffer, not rdata, because they may hold compression
		// pointers into the whole message. Returns null for other types or a malformed name.
		switch (type) {
		case TYPE_CNAME:
		case TYPE_NS:
			nd = extractName(raw, ptr_rdata, len_raw);
			if (nd!=null)
				dname=nd.name;
			break;
		case TYPE_MX:
			if (rdlen < 2)
				break;
			nd = extractName(raw, ptr_rdata+2, len_raw); // skip the preference
			if (nd!=null)
				dname=nd.name;
			break;
		}
		
		return dname;
	}
	
	// TYPE_MX
	public int getMXPreference() {
		// -1 for records that are not MX or whose rdata is shorter than 2 bytes.
		int pref=-1;
		
		switch (type) {
		case TYPE_MX:
			if (rdata == null || rdata.length < 2)
				break;
			pref = ((rdata[0]&0xff)<<8) | (rdata[1]&0xff);
			break;
		}
		
		return pref;
	}
	
	// TYPE_NULL
	public byte[] getBinary() {
		return rdata;
	}
	
	// For records like TXT
	public String getCharacterString() {
		// Returns only the first character-string: a length byte, then that many ASCII bytes.
		// rdata 05 'h' 'e' 'l' 'l' 'o' gives "hello". Returns null when rdata is empty or the
		// length byte overruns it.
		String str=null;
		int len;
		
		try {
			if (rdata.length<1)
				return null;
			len = rdata[0]&0xff;
			if (len>=rdata.length)
				return null;
			str = new String(rdata, 1, len, "US-ASCII");
		} catch (UnsupportedEncodingException u) {
	
		}
		return str;
	}
	
	/**
	 * Return a single-line description of the RR. The format of
	 * this string is subject to change.
	 * 
	 * @return a String containing the RR
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("DNSRR ");
		sb.append(name);
		sb.append(" type=");
		sb.append(type);
		sb.append(" class=");
		sb.append(cls);
		sb.append(" -> ");
		
		switch (type) {
		case TYPE_A:
		case TYPE_AAAA: // works like magic :-)
			sb.append(getInetAddress());
			break;
		case TYPE_NS:
		case TYPE_CNAME:
			sb.append(getDomainName());
			break;
		case TYPE_MX:
			sb.append(getMXPreference());
			sb.append(' ');
			sb.append(getDomainName());
			break;
		case TYPE_TXT:
			sb.append(getCharacterString());
			break;
		default:
			sb.append(Misc.hex(rdata));
		}
		return sb.toString();
	}
	
	/**
	 * The two maps must stay in step; a new type goes into both.
	 */
	static final HashMap<String, Integer> text2type = new HashMap<String, Integer>();
	static final HashMap<Integer,String> type2text;
	
	static {
		text2type.put("A", TYPE_A);
		text2type.put("NS", TYPE_NS);
		text2type.put("MD", TYPE_MD);
		text2type.put("MF", TYPE_MF);
		text2type.put("CNAME", TYPE_CNAME);
		text2type.put("SOA", TYPE_SOA);
		text2type.put("MB", TYPE_MB);
		text2type.put("MG", TYPE_MG);
		text2type.put("MR", TYPE_MR);
		text2type.put("NULL", TYPE_NULL);
		text2type.put("WKS", TYPE_WKS);
		text2type.put("PTR", TYPE_PTR);
		text2type.put("HINFO", TYPE_HINFO);
		text2type.put("MINFO", TYPE_MINFO);
		text2type.put("MX", TYPE_MX);
		text2type.put("TXT", TYPE_TXT);
		text2type.put("NSAP", TYPE_NSAP);
		text2type.put("AAAA", TYPE_AAAA);
		text2type.put("LOC", TYPE_LOC);
		text2type.put("AXFR", QTYPE_AXFR);
		text2type.put("MAILB", QTYPE_MAILB);
		text2type.put("MAILA", QTYPE_MAILA);
		text2type.put("ALL", QTYPE_ALL);
		
		type2text = new HashMap<Integer, String>();
		type2text.put(TYPE_A, "A");
		type2text.put(TYPE_NS, "NS");
		type2text.put(TYPE_MD, "MD");
		type2text.put(TYPE_MF, "MF");
		type2text.put(TYPE_CNAME, "CNAME");
		type2text.put(TYPE_SOA, "SOA");
		type2text.put(TYPE_MB, "MB");
		type2text.put(TYPE_MG, "MG");
		type2text.put(TYPE_MR, "MR");
		type2text.put(TYPE_NULL, "NULL");
		type2text.put(TYPE_WKS, "WKS");
		type2text.put(TYPE_PTR, "PTR");
		type2text.put(TYPE_HINFO, "HINFO");
		type2text.put(TYPE_MINFO, "MINFO");
		type2text.put(TYPE_MX, "MX");
		type2text.put(TYPE_TXT, "TXT");
		type2text.put(TYPE_NSAP, "NSAP");
		type2text.put(TYPE_AAAA, "AAAA");
		type2text.put(TYPE_LOC, "LOC");
		type2text.put(QTYPE_AXFR, "AXFR");
		type2text.put(QTYPE_MAILB, "MAILB");
		type2text.put(QTYPE_MAILA, "MAILA");
		type2text.put(QTYPE_ALL, "ALL");
	}
	
	/**
	 * Reverse lookup of DNS type from it's textual representation.
	 * 
	 * @param text to lookup type for (e.g. "A")
	 * @return the DNS type or 0 if not found
	 * @see #TYPE_A
	 */
	public static int getTypeFromTextualRepresentation(String text) {
		// Exact, case-sensitive match; "a" is not found and gives 0.
		Integer i = text2type.get(text);
		if (i==null)
			return 0;
		return i;
	}
	
	/**
	 * Lookup textual representation of DNS type.
	 * 
	 * @param type as given in other functions like TYPE_A
	 * @return the textual represenation or null if not known
	 * @see #getTypeFromTextualRepresentation anti-operation
	 */
	public static String getTextualRepresentationFromType(int type) {
		String s = type2text.get(type);
		return s;
	}
	
	/**
	 * Create a EDNS0 resource record for use in a query.
	 * 
	 * @param maximumPayloadSize size, should be some reasonable value, 0 for default (=4096)
	 * @return EDNS0 DNSRR instance
	 */
	public static DNSRR makeEDNS0(int maximumPayloadSize) {
		// An OPT pseudo-record: type 41 and a root name, since null encodes as one zero byte. The
		// class carries the UDP payload size, and a TTL of 0 leaves extended rcode, version and
		// flags zero.
		if (maximumPayloadSize==0)
			maximumPayloadSize = 4096;
		DNSRR r = new DNSRR();
		r.name = null;
		r.type = 0x00000029;
		r.cls = maximumPayloadSize;
		r.rdlen = 0;
		r.rdata = null;
		r.ttl = 0;
		return r;
	}
}
