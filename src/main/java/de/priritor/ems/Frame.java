/*
 * Holds one protocol frame: an int type code, a stream id, a sequence number, an expiry and a byte
 * buffer whose first dlen bytes are the payload. The getInstance factories build a new Frame with
 * a buffer sized to the given data, set the header fields and copy the payload in through setData.
 * Frames compare and test equal by stream id and sequence number only. dump renders a readable
 * line whose payload decoding depends on the low byte of the type. Static counters can tally, by
 * calling class and line, where frames are requested and print the totals from a background
 * thread.
 */
package de.priritor.ems;

import de.priritor.Base64;
import de.priritor.Misc;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements Comparable and Comparator with the same key comparison, so a Frame can act as its own
 * sort key or as the comparator for a collection of frames.
 */
public class Frame implements Comparable, Comparator {
    public static final int BUFFER_SIZE = 8192;
    public static final boolean RECYCLE = false;
	
    public static final int DUMP_REQUESTOR_STATS = 0;
    public final static int FRAME_OTHERINFO        = -3;
    public final static int FRAME_UNKNOWN          = -2;
    public final static int FRAME_ERROR            = -1;
    public final static int FRAME_KEEPALIVE = 0;
    public final static int FRAME_OPEN_STREAM = 1;
    public final static int FRAME_STREAM_DATA = 2;
    public final static int FRAME_STREAM_ACK = 3;
    public final static int FRAME_CLOSE_STREAM = 4;
    public final static int FRAME_REJECT_STREAM = 5;
    public final static int FRAME_URGENT_DATA = 6;
    public final static int FRAME_USERPASS = 7;
    public final static int FRAME_BIND_LISTENING = 8;
    public final static int FRAME_MESSAGE = 9;
    public final static int FRAME_UDP = 10;
    public final static int FRAME_ALTERNATIVES = 11;
    public final static int FRAME_CHALLENGE = 12;
    public final static int FRAME_GETCONFIG = 13;
    public final static int FRAME_ADDCONFIG = 14;
    public final static int FRAME_DELCONFIG = 15;
    public final static int FRAME_PING = 16;
    public final static int FRAME_PONG = 17;
    public final static int FRAME_REKEY = 18;
    public final static int FRAME_SIP = 19;
    public final static int FRAME_RTPCONNECT = 20;
    public final static int FRAME_RTP = 21;
    public final static int FRAME_SERVERS = 22;
    public final static int FRAME_UDP_MAPPED = 23;
    public final static int FRAME_OPENVPN = 24;
    public final static int FRAME_CONNMETHOD = 25;
    public final static int FRAME_KEEPALIVE_INTERVAL = 26;
    public final static int FRAME_VOUCHER = 27;
    public final static int FRAME_PARAM = 28;
    public final static int FRAME_STREAM_RETRANSMIT = 29;
    public final static int FRAME_TMSG = 30;
    public final static int FRAME_BARF = 31;

    final int which;
    /**
     * The low byte is the frame kind, read as a signed byte; dump also reads a fragment count from
     * bits 8 to 13 and a fragment index from bits 14 to 19.
     */
    volatile int type;
    volatile int stream_id;
    volatile byte[] data;
    /**
     * Number of valid payload bytes at the start of data; the buffer itself may be longer.
     */
    volatile int dlen = 0;
    volatile int seqno;
    volatile int hogIndex;
    /**
     * Absolute time in milliseconds since the epoch, as produced by System.currentTimeMillis in
     * setExpiry(int).
     */
    volatile long expiry;
    volatile boolean was_recycled;
    volatile boolean recycleWhenDequeued;
    volatile int inuse;
	volatile String rwd_where;
	volatile String rec_where;

	public static void setServerValues(){
	}

    /**
     * Only reachable through getInstance(int); which is fixed at -1 and the buffer starts absent.
     */
    private Frame(){
		data = null;
		which = -1;
	}

    /////////////////////// static constructors
    public static Frame getInstance(int type, int stream_id){
        // Size 0 leaves data null, so this frame is header-only; a later setData with bytes needs
        // a frame built with a buffer.
        Frame f = getInstance(0);
            f.type = type;
            f.stream_id = stream_id;
        return f;
    }

    public static Frame getInstance(int type, int stream_id, int seqno){
        Frame f = getInstance(0);
            f.type = type;
            f.stream_id = stream_id;
            f.seqno = seqno;
        return f;
    }

    public static Frame getInstance(int type, int stream_id, String string){
        // String.getBytes uses the platform default charset here, unlike setString and getString,
        // which use UTF-8.
        byte[] ss = string.getBytes();
        Frame f = getInstance(ss.length);
            f.type = type;
            f.stream_id = stream_id;
            f.setData(ss);
        return f;
    }

    public static Frame getInstance(int type, int stream_id, int seqno, byte[] data){
        Frame f = getInstance(data.length);
            f.type = type;
            f.stream_id = stream_id;
            f.seqno = seqno;
            f.setData(data);
        return f;
    }

    public static Frame getInstance(int type, int stream_id, int seqno, byte[] data, int bytes){
        // With bytes of -1 the buffer is sized to data.length and setData copies the whole array;
        // with bytes of 0 or more only that many leading bytes are sized and copied.
        int s = bytes;
        if (bytes < 0)
            s = data.length;
        Frame f = getInstance(s);
            f.type = type;
            f.stream_id = stream_id;
            f.seqno = seqno;
            f.setData(data, bytes);
        return f;
    }

    public static Frame getInstance(int type, String string){
        byte[] ss = string.getBytes();
        Frame f = getInstance(ss.length);
            f.type = type;
            f.setData(ss);
        return f;
    }

    public static Frame getInstance(int type, byte[] data){
        Frame f = getInstance(data.length);
            f.type = type;
            f.setData(data);
        return f;
    }

    public static Frame getInstance(int type, byte[] data, int len){
        // The buffer is exactly len bytes, so len must not exceed data.length or the copy in
        // setData reads past the source array.
        Frame f = getInstance(len);
            f.type = type;
            f.setData(data, len);
        return f;
    }

    /**
     * Every factory above ends up here; each call makes a new Frame, and a buffer is allocated
     * only for a positive size.
     */
    public static synchronized Frame getInstance(int size){
        Frame f = null;

		f = new Frame();

		if (size > 0)
			f.data = new byte[size];

		return f;
    }

    public synchronized boolean register() {
		boolean ok = true;
		return ok;
	}

    public synchronized void unregister() {
	}

    public synchronized int getInuse() {
        return inuse;
	}

    public synchronized void recycle() {
		recycle("unknown");
	}

    public synchronized void recycle(String where) {
	}

	/**
	 * Resets the header fields and marks the frame recycled, leaving the buffer contents, inuse
	 * and the where labels untouched, so old payload bytes remain behind a dlen of 0.
	 */
	void clear(){
		type = 0;
		stream_id = 0;
		dlen = 0;
		seqno = 0;
		hogIndex = 0;
		expiry = 0;
		was_recycled = true;
		recycleWhenDequeued = false;
		/* the data buffer is not cleared */
	}

    public void recycleWhenDequeued() {
		recycleWhenDequeued("unknown");
	}
    /**
     * Only sets the flag and its label; nothing here recycles the frame.
     */
    public void recycleWhenDequeued(String where) {
		rwd_where = where;
		recycleWhenDequeued = true;
	}
    public boolean getRecycleWhenDequeued() {
		return recycleWhenDequeued;
	}
	public String getRecycleWhenDequeuedWhere() {
		return rwd_where;
	}
	public String getRecycledWhere() {
		return rec_where;
	}
	public boolean getWasRecycled() {
		return was_recycled;
	}
    /**
     * Sets the length without copying, so it suits bytes already written into the array returned
     * by getDataBuffer.
     */
    public void setDataLength(int _dlen){
		dlen = _dlen;
	}
	public void setData(byte[] data){
		setData(data, -1);
	}
    /**
     * A count of -1 takes the whole array. When d is this frame's own buffer the copy is skipped
     * and only the length changes, e.g. setData(getDataBuffer(), 40) just sets dlen to 40.
     * Otherwise the buffer must already hold at least dlen bytes.
     */
    public void setData(byte[] d, int bytes){
		int dlen;
		if (bytes == -1)
			dlen = d.length;
		else
			dlen = bytes;
		if (d != data && dlen > 0)
			System.arraycopy(d, 0, data, 0, dlen);
		this.dlen = dlen;
    }
    /**
     * Copies from offset in d to the start of the buffer; a count of zero or less copies nothing
     * but is still stored as the length.
     */
    public void setData(byte[] d, int offset, int bytes){
		if (bytes > 0)
			System.arraycopy(d, offset, data, 0, bytes);
		dlen = bytes;
    }
	/**
	 * Encodes into the existing buffer, which must be at least as long as the encoded bytes; the
	 * catch cannot fire, since every Java platform supports UTF-8.
	 */
	public void setString(String s){
		try{
			byte[] d = s.getBytes("UTF-8");
			System.arraycopy(d, 0, data, 0, d.length);
			dlen = d.length;
		}catch (java.io.UnsupportedEncodingException ignore){
		}

	}
    public void setStreamId(int _stream_id){
		stream_id = _stream_id;
	}
    public int getStreamId(){
		return stream_id;
	}
    public byte[] getDataBuffer(){
        return data;
    }
    public int getDataLength(){
        return dlen;
    }
    public void setType(int type){
		this.type = type;
	}
    public int getType(){
		return type;
	}
	/**
	 * Decodes the first dlen bytes as UTF-8; returns null rather than an empty string when dlen is
	 * 0 or less.
	 */
	public String getString(){
		String s = null;
		if (dlen > 0){
			try{
				s = new String(data, 0, dlen, "UTF-8");
			}catch (java.io.UnsupportedEncodingException ignore){
			}
		}
		return s;
	}
    public void setSeqNo(int s){
		seqno = s;
	}
    public int getSeqNo(){
		return seqno;
	}
    /**
     * Decodes into the existing buffer and stores the count that Base64.base64ToByteArray returns
     * as the new length.
     */
    public void setBase64(String base64) throws IllegalArgumentException {
        dlen = Base64.base64ToByteArray(base64, data);
    }
    public String getBase64() {
        return Base64.byteArrayToBase64(data, dlen);
    }
	/**
	 * Compares the whole type, so a type carrying fragment bits above the low byte does not match
	 * any of these kinds.
	 */
	public boolean isDataFrame(){
		return type == FRAME_STREAM_DATA || type == FRAME_URGENT_DATA || type == FRAME_UDP ||
			type == FRAME_UDP_MAPPED || type == FRAME_OPENVPN || type == FRAME_RTP;
	}
	public int getHogIndex(){
		return hogIndex;
	}
	public void setHogIndex(int hi){
		hogIndex = hi;
	}

	public long getExpiry(){
		return expiry;
	}
	public void setExpiry(long ex){
		expiry = ex;
	}
	/**
	 * The overloads differ in meaning: a long is an absolute time, an int is milliseconds from
	 * now. For example setExpiry(5000) at time T stores T + 5000, while setExpiry(5000L) stores
	 * 5000.
	 */
	public void setExpiry(int ex){
		expiry = System.currentTimeMillis() + (0L + ex);
	}

	//this comparison ignores data, it only compares keys (stream and seqno)
	public int compareTo(Object o)throws ClassCastException{
		Frame f = (Frame)o;
		// Frames on different streams give 0, as does any pair where either seqno is 0, so only
		// two nonzero seqnos on one stream are ordered; e.g. stream 3 seq 5 against stream 3 seq 9
		// gives -1, while stream 3 seq 5 against stream 4 seq 9 gives 0.
		if (stream_id != f.stream_id)
			return 0;
		if (seqno == 0 || f.seqno == 0)
			return 0;
		if (seqno < f.seqno)
			return -1;
		if (seqno > f.seqno)
			return 1;
		return 0;
	}
	public int compare(Object o1, Object o2){
		Frame f1 = (Frame)o1;
		Frame f2 = (Frame)o2;
		return f1.compareTo(f2);
	}

	/**
	 * Equality follows compareTo, so frames on different streams, or with a zero seqno, count as
	 * equal whatever their payload; null fails the instanceof test and gives false.
	 */
	public boolean equals(Object o){
		if (!(o instanceof Frame))
			return false;
		int rc = compareTo(o);
		if (rc == 0)
			return true;
		return false;
	}

	public String dump(){
		return dump(false);
	}

	public String dump(boolean include_data){
		StringBuilder sb = new StringBuilder(256);
		sb.append("Stream: ");
        sb.append(stream_id);
		if (seqno > 0){
			sb.append(" SeqNo: ");
			sb.append(seqno);
		}
		sb.append("  Type: ");
		// Takes the low byte and sign-extends it, so type 253 reads as -3 and names OTHERINFO, and
		// fragment bits above the byte do not change the name.
		int t = type & 255;
		if (t > 127)
			t |= 0xFFFFFF00;
        switch (t) {
            case FRAME_KEEPALIVE:
                sb.append("KEEPALIVE");
                break;
            case FRAME_OPEN_STREAM:
                sb.append("OPEN STREAM");
                break;
            case FRAME_STREAM_DATA:
                sb.append("STREAM DATA");
                break;
            case FRAME_STREAM_ACK:
                sb.append("ACK");
                break;
            case FRAME_CLOSE_STREAM:
                sb.append("CLOSE STREAM");
                break;
            case FRAME_REJECT_STREAM:
                sb.append("REJECT STREAM");
                break;
            case FRAME_URGENT_DATA:
                sb.append("URGENT DATA");
                break;
            case FRAME_USERPASS:
                sb.append("USERPASS");
                break;
            case FRAME_BIND_LISTENING:
                sb.append("BIND LISTENING");
                break;
            case FRAME_MESSAGE:
                sb.append("MESSAGE");
                break;
            case FRAME_UDP:
                sb.append("UDP");
                break;
            case FRAME_ALTERNATIVES:
                sb.append("ALTERNATIVES");
                break;
            case FRAME_CHALLENGE:
                sb.append("CHALLENGE");
                break;
            case FRAME_GETCONFIG:
                sb.append("GETCONFIG");
                break;
            case FRAME_ADDCONFIG:
                sb.append("ADDCONFIG");
                break;
            case FRAME_DELCONFIG:
                sb.append("DELCONFIG");
                break;
            case FRAME_PING:
                sb.append("PING");
                break;
            case FRAME_PONG:
                sb.append("PONG");
                break;
            case FRAME_REKEY:
                sb.append("REKEY");
                break;
            case FRAME_SIP:
                sb.append("SIP");
                break;
            case FRAME_RTPCONNECT:
                sb.append("RTPConnect");
                break;
            case FRAME_RTP:
                sb.append("RTP");
                break;
            case FRAME_SERVERS:
                sb.append("SERVERS");
                break;
            case FRAME_UDP_MAPPED:
                sb.append("UDP mapped");
                break;
            case FRAME_OPENVPN:
                sb.append("OpenVPN");
                break;
            case FRAME_CONNMETHOD:
                sb.append("Connection Method");
                break;
            case FRAME_KEEPALIVE_INTERVAL:
                sb.append("Keepalive Interval");
                break;
            case FRAME_VOUCHER:
                sb.append("Voucher");
                break;
            case FRAME_PARAM:
                sb.append("Parameter");
                break;
            case FRAME_STREAM_RETRANSMIT:
                sb.append("RETRANSMIT");
                break;
            case FRAME_TMSG:
                sb.append("TMSG ");
                sb.append((new TMessage(this)).toString());
                break;
            case FRAME_BARF:
                sb.append("BARF ");
                break;
            case FRAME_OTHERINFO:
                sb.append("OTHERINFO");
                break;
            case FRAME_UNKNOWN:
                sb.append("UNKNOWN");
                break;
            case FRAME_ERROR:
                sb.append("ERROR");
                break;
            default:
                sb.append("illegal (");
                sb.append(t);
                sb.append(')');
                break;
        }
		// Fragment info is printed only when both fields are nonzero; e.g. type (2 << 14) | (3 <<
		// 8) | 2 prints STREAM DATA  Frag: 2/3.
		int frag = (type >>> 14) & 63;
		int fcnt = (type >>> 8) & 63;
		// The same sign-extended low byte as t, used to choose how the payload is rendered.
		int ltype = type & 255;
		if (ltype > 127)
			ltype |= 0xFFFFFF00;
		if (frag != 0 && fcnt != 0){
			sb.append("  Frag: ");
			sb.append(frag);
			sb.append('/');
			sb.append(fcnt);
		}
		// A positive seqno is printed twice, as SeqNo after the stream and as Seq here.
		if (seqno > 0){
			sb.append("  Seq: ");
			sb.append(seqno);
		}
		if (data != null && dlen != 0){
			if (ltype == FRAME_BIND_LISTENING || ltype == FRAME_STREAM_ACK || ltype == FRAME_USERPASS ||
					ltype == FRAME_OPEN_STREAM || ltype == FRAME_ALTERNATIVES || ltype == FRAME_CHALLENGE ||
					ltype == FRAME_ADDCONFIG || ltype == FRAME_DELCONFIG ||
					ltype == FRAME_MESSAGE || ltype == FRAME_BARF){
				sb.append("  String: ");
				sb.append(getString());
			}else if (ltype == FRAME_UDP || ltype == FRAME_UDP_MAPPED){
				int pos;
				byte sep = ':';
				// Mapped UDP frames use ';' instead of ':' as the separator.
				if (ltype == FRAME_UDP_MAPPED)
					sep = ';';
				// Skips past three separators; the text before the third is printed and the rest
				// is counted as payload. For "a:b:c:XYZ" with dlen 9 the third ':' is at index 5,
				// so it prints a:b:c and 9 - 5 - 1 = 3 bytes. With fewer than three separators
				// nothing is appended.
				for (pos = 0; pos < dlen && data[pos] != sep; pos++);
				pos++;
				for (; pos < dlen && data[pos] != sep; pos++);
				pos++;
				for (; pos < dlen && data[pos] != sep; pos++);
				if (pos < dlen){
					sb.append(' ');
					sb.append(new String(data, 0, pos));
					sb.append(' ');
					sb.append(dlen - pos -1);
					sb.append(" bytes");
				}
			}else if (ltype == FRAME_SIP){
				// Same three-separator split as for UDP, always with ':'.
				byte sep = ':';
				int pos;
				for (pos = 0; pos < dlen && data[pos] != sep; pos++);
				pos++;
				for (; pos < dlen && data[pos] != sep; pos++);
				pos++;
				for (; pos < dlen && data[pos] != sep; pos++);
				if (pos < dlen){
					sb.append(' ');
					sb.append(new String(data, 0, pos));
					sb.append(' ');
					sb.append(dlen - pos -1);
					sb.append(" bytes");
				}
			}else if (ltype == FRAME_RTPCONNECT || ltype == FRAME_SERVERS){
				sb.append(' ');
				sb.append(new String(data, 0, dlen));
			}else if (ltype == FRAME_RTP){
				int pos;
				// pos ends one past the first ':', so the byte count printed is the part after
				// that colon.
				for (pos = 0; pos < dlen && data[pos] != ':'; pos++);
				pos++;
				int num = Misc.extractInt(data, 0, dlen);
				sb.append(' ');
				sb.append(num);
				sb.append(' ');
				sb.append(dlen - pos);
				sb.append(" bytes");
			}else if (ltype == FRAME_PING || ltype == FRAME_PONG){
				sb.append("  Timestamp: ");
				sb.append(Misc.bytesToLong(data));
			}else if (ltype == FRAME_OTHERINFO){
				sb.append("  Info: ");
				sb.append(getString());
			}else if (ltype == FRAME_KEEPALIVE_INTERVAL){
				sb.append("  Interval: ");
				sb.append(getString());
				sb.append(" ms");
			}else if (ltype == FRAME_PARAM){
				sb.append("  Parameter: ");
				sb.append(getString());
			}else if (ltype == FRAME_VOUCHER){
				String s = getString();
				String[] ss = Misc.StringSplit(s, '\n');
				// A first line that lowercasing leaves unchanged marks the old layout of user,
				// voucher and action lines; any other first line prints every line indented.
				if (ss[0].toLowerCase().equals(ss[0])){
					//old voucher format
					sb.append(" (old-style)  User: ");
					sb.append(ss[0]);
					if (ss.length > 1){
						sb.append(" Voucher: ");
						sb.append(ss[1]);
						if (ss.length > 2){
							sb.append(" Action: ");
							sb.append(ss[2]);
						}
					}
				}else{
					//new voucher format - multiple lines
					sb.append(" (new-style) \n");
					for (int i = 0; i < ss.length; i++){
						sb.append("   ");
						sb.append(ss[i]);
						sb.append('\n');
					}
				}
			}else{
				sb.append("  Data: ");
				sb.append(dlen);
				sb.append(" bytes");
			}
			// The hex dump covers only the first dlen bytes and, like all payload output, is
			// skipped when data is null or dlen is 0.
			if (include_data){
				sb.append("\n");
				Misc.appendHexDump(sb, data, 0, dlen, "data");
			}
		}
		return sb.toString();
	}


	/**
	 * Uses a thrown exception's stack trace to find the first caller outside Frame and counts it
	 * under the label "ClassName line".
	 */
	private static void requestor_stats(){
		StackTraceElement[] st = null;
		try{
			throw(new Exception());
		}catch(Exception e){
			st = e.getStackTrace();
			String mcn = getMyClassName();
			String cn = null;
			int line = 0;
			for(int i = 0; i < st.length; i++){
				cn = st[i].getClassName();
				if (!mcn.equals(cn)){
					line = st[i].getLineNumber();
					break;
				}
			}
			if (cn == null)
				System.out.println("Oops? Don't know where frame has been requested from?!");
			String requestor = cn + " " + line;
			requestor_increment(requestor);
		}
	}

	/**
	 * requestors maps each caller label to a slot index in r_cnt; n_cnt is the next free slot.
	 */
	private static HashMap<String, Integer> requestors;
	private static int[] r_cnt;
	private static int n_cnt;
	private static volatile long lastDumped;

	private static void requestor_increment(String requestor){
		Integer i;
		// Both are created before the synchronized block, because the map itself is the lock
		// object.
		if (requestors == null)
			requestors = new HashMap<String, Integer>();
		if (r_cnt == null)
			r_cnt = new int[1000];
		boolean dump = false;
		synchronized(requestors){
			i = requestors.get(requestor);
			// Slots are handed out until all 1000 are used; after that a new caller gets no slot
			// and is not counted, while known callers keep counting.
			if (i == null && n_cnt < r_cnt.length){
				i = new Integer(n_cnt++);
				requestors.put(requestor, i);
			}
			if (i != null){
				int pos = i.intValue();
				r_cnt[pos]++;
			}
			{
				long now = System.currentTimeMillis();
				// This passes whenever the clock has not gone backwards since the last dump, so a
				// dump thread is started on nearly every call.
				if (now - lastDumped >= 0){
					lastDumped = now;
					dump = true;
				}
			}
		}
		if (dump){
			Thread t = new Thread(new Runnable() { public void run(){
				Thread.yield();
				dump_requestor_stats();
			}});
			t.start();
		}
	}

	/**
	 * Prints and then zeroes each nonzero counter under the same lock as the increments, so each
	 * count is reported once; callers with nothing new since the last dump are skipped.
	 */
	private static void dump_requestor_stats(){
		if (requestors == null)
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("Frame requestor statistics:\n");

		synchronized(requestors){
			for(Iterator i = requestors.keySet().iterator(); i.hasNext(); ){
				String name = (String)i.next();
				Integer ii = requestors.get(name);
				int pos = ii.intValue();
				int count = r_cnt[pos];
				if (count == 0)
					continue;
				sb.append("   ");
				sb.append(Misc.numberformatter(count, 9, "---", false, null));
				sb.append("  ");
				sb.append(name);
				sb.append("\n");

				r_cnt[pos] = 0;
			}
		}
		System.out.print(sb.toString());
	}







	private static String myclassname;
	/**
	 * Caches the name of the class that called CurrentClassGetter, which is Frame, so that the
	 * stack walk can skip Frame's own entries.
	 */
	private static String getMyClassName(){
		if (myclassname == null)
			myclassname = new CurrentClassGetter().getClassName();
		return myclassname;
	}
	private static class CurrentClassGetter extends SecurityManager {
		public String getClassName() {
			// Index 0 of getClassContext is this nested class; index 1 is the class of the method
			// that called getClassName.
			return getClassContext()[1].getName();
		}
	}

}
