/*
 * Stand-in tunnel server: one client session, whatever transport carries it. Frames from the
 * client go to receive(); frames for the client wait in a queue that the transport's downlink
 * takes them from (next / pushBack).
 */
package standin;

import de.priritor.ems.Frame;
import de.priritor.ems.Profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class Session {
	static final SecureRandom rnd = new SecureRandom();

	final TunnelServer server;
	final String id;
	final LinkedBlockingDeque<Frame> out = new LinkedBlockingDeque<Frame>();
	final Map<Integer, Relay> relays = new ConcurrentHashMap<Integer, Relay>();
	final Datagrams datagrams = new Datagrams(this);
	/** ids of the streams the server opens, apart from the client's */
	int lastServerSid = 0x40000000;
	/** the profile sent after AUTH_OK */
	volatile Profile profile;
	/** every challenge sent in this session */
	final Set<String> challenges = ConcurrentHashMap.newKeySet();
	volatile boolean authenticated;
	volatile boolean closed;
	/** payload bytes per data frame, the client's min_buffersize */
	volatile int payload = 1400;
	volatile int downlink;
	volatile long lastSeen = System.currentTimeMillis();

	Session(TunnelServer server, String id) {
		this.server = server;
		this.id = id;
	}

	void send(Frame f) {
		out.add(f);
	}

	/** the next frame for the client, or null after ms */
	Frame next(long ms) throws InterruptedException {
		return out.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** a frame a broken downlink could not deliver goes first again */
	void pushBack(Frame f) {
		out.addFirst(f);
	}

	/** every new downlink starts with a new challenge, which the client answers with USERPASS */
	void sendChallenge() {
		byte[] b = new byte[12];
		rnd.nextBytes(b);
		String challenge = Base64.getEncoder().encodeToString(b);
		challenges.add(challenge);
		send(Frame.getInstance(Frame.FRAME_CHALLENGE, challenge));
	}

	void sendMessage(String name, byte[] payload) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[n.length + 1 + payload.length];
		System.arraycopy(n, 0, d, 0, n.length);
		System.arraycopy(payload, 0, d, n.length + 1, payload.length);
		send(Frame.getInstance(Frame.FRAME_MESSAGE, d));
	}

	void receive(Frame f) {
		lastSeen = System.currentTimeMillis();
		int type = f.getType() & 0xff;
		int sid = f.getStreamId();
		if (type == Frame.FRAME_MESSAGE) {
			message(f);
		} else if (sid != 0) {
			stream(sid, type, f);
		} else if (type == Frame.FRAME_USERPASS) {
			auth(f.getString());
		} else if (type == Frame.FRAME_PING) {
			f.setType(Frame.FRAME_PONG);
			send(f);
		} else if (type == Frame.FRAME_PARAM) {
			String[] p = String.valueOf(f.getString()).split(" ");
			if (p.length == 2 && "min_buffersize".equals(p[0])) {
				try {
					payload = Math.max(256, Math.min(8000, Integer.parseInt(p[1])));
				} catch (NumberFormatException e) {
				}
			}
		} else if (type == Frame.FRAME_VOUCHER) {
			voucher(f.getString());
		} else if (!authenticated) {
			return;
		} else if (type == Frame.FRAME_UDP || type == Frame.FRAME_SIP || type == Frame.FRAME_OPENVPN) {
			datagrams.receive(type, f);
		} else if (type == Frame.FRAME_UDP_MAPPED) {
			server.acceptedDatagram(f);
		}
	}

	/** NEW user:base64(MD5(challenge, MD5(user, password))):clid:keytag:rsa */
	void auth(String s) {
		boolean ok = false;
		String[] p = (s != null && s.startsWith("NEW ")) ? s.substring(4).split(":") : new String[0];
		if (p.length >= 2 && p[0].equals(server.user.toLowerCase())) {
			// a reconnected downlink may have brought a new challenge while the answer to the
			// one before was under way
			for (String ch : challenges)
				ok |= answers(ch, p[1]);
		}
		authenticated = ok;
		server.log("session " + id + (ok ? " AUTH_OK " : " AUTH_BAD ") + (p.length > 0 ? p[0] : ""));
		sendMessage("note", (ok ? "AUTH_OK\0" : "AUTH_BAD\0").getBytes(StandardCharsets.US_ASCII));
		if (ok) {
			profile = server.profile;
			sendMessage("profile", profile.packUp());
		}
	}

	boolean answers(String ch, String response) {
		if (ch == null)
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] up = md.digest((server.user.toLowerCase() + server.password).getBytes(StandardCharsets.UTF_8));
			md.update(ch.getBytes(StandardCharsets.UTF_8));
			md.update(up);
			return Arrays.equals(md.digest(), Base64.getDecoder().decode(response));
		} catch (Exception e) {
			return false;
		}
	}

	void message(Frame f) {
		String s = f.getString();
		if (s == null)
			return;
		int nul = s.indexOf('\0');
		String name = nul < 0 ? s : s.substring(0, nul);
		if ("stop".equals(name)) {
			server.log("session " + id + " stopped by the client");
			server.drop(this);
		}
	}

	/** every voucher code is not valid, unless a test made it valid */
	void voucher(String s) {
		if (s == null)
			return;
		String[] l = s.split("\n");
		StringBuilder sb = new StringBuilder();
		if ("INFO".equals(l[0])) {
			sb.append("REPLY INFO\n");
			for (int i = 1; i < l.length; i++)
				if (server.vouchers.contains(l[i]))
					sb.append(l[i]).append('\n');
		} else if ("LIST".equals(l[0]) && l.length > 1) {
			sb.append("REPLY LIST\n").append(l[1]).append('\n').append(server.vouchers.contains(l[1]) ? "OK\n" : "ERROR NO_SUCH_VOUCHER\n");
		} else if (l.length >= 2) {
			// "USE", user, code; the older form is user, code
			String code = "USE".equals(l[0]) ? (l.length > 2 ? l[2] : "") : l[1];
			sb.append("REPLY USE\n").append(code).append('\n').append(server.vouchers.contains(code) ? "OK\n" : "ERROR NO_SUCH_VOUCHER\n");
		} else {
			return;
		}
		sb.setLength(sb.length() - 1); // the lines are joined by newlines, with none at the end
		send(Frame.getInstance(Frame.FRAME_VOUCHER, sb.toString()));
	}

	void stream(int sid, int type, Frame f) {
		Relay r = relays.get(sid);
		if (type == Frame.FRAME_OPEN_STREAM) {
			if (r != null) {
				r.open(null);
			} else if (!authenticated) {
				send(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "not authenticated"));
			} else {
				r = new Relay(this, sid);
				relays.put(sid, r);
				r.open(f.getString());
			}
		} else if (r != null) {
			r.receive(type, f);
		}
	}

	synchronized int serverSid() {
		return ++lastServerSid;
	}

	/** retransmits for all streams; called by the server's timer */
	void periodic(long now) {
		for (Relay r : relays.values())
			r.periodic(now);
	}

	void close() {
		closed = true;
		for (Relay r : relays.values())
			r.close();
		relays.clear();
		datagrams.close();
	}
}
