package standin;

import de.priritor.ems.Frame;

import java.util.Locale;

/**
 * The tests' way to the stand-in's session of one client (found by the client's session id):
 * frames and messages pushed to that client as the server would send them.
 */
public class Sessions {
	static Session of(TunnelServer ts, String id) {
		Session s = ts.sessions.get(id.toLowerCase(Locale.ROOT));
		if (s == null)
			throw new IllegalStateException("no session " + id);
		return s;
	}

	public static void send(TunnelServer ts, String id, Frame f) {
		of(ts, id).send(f);
	}

	public static void sendMessage(TunnelServer ts, String id, String name, byte[] payload) {
		of(ts, id).sendMessage(name, payload);
	}
}
