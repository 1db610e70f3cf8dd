/*
 * Forwards UDP for server-side port mappings carried in type 23 frames, whose payload is a key
 * ending at its third ';' followed by datagram bytes. The static receiveFrame finds the mapper for
 * the key in the shared mappers table or creates one. A new mapper resolves its local target from
 * the PORTACCEPT entries whose remoteport matches the number parsed from the key. It then opens an
 * ephemeral socket and starts a thread that sends every reply back as a "key;payload" frame.
 * periodic() stops mappers left idle for five minutes.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UDPMapper {

	static final int EXPIRE_AFTER	= 5 * 60 * 1000;
	static HashMap<String, UDPMapper>	mappers;
	Connection	c;
	String		key;
	int			serverport;
	InetAddress	ia;
	int			target_port;
	String		target_host;
	DatagramSocket			ds;
	Thread		t;
	volatile boolean	stop;
	/**
	 * Time the UDPMapper was last used; idle mappers are stopped by periodic()
	 * so their sockets are freed.
	 */
	long		lastUsed;
	
	UDPMapper(final Connection conn, final String key) {
		c = conn;
		this.key = key;
		serverport = Misc.extractInt(key);

		final Config config = (Config) c.getConfig();
		final List<PortAccept> pas = config.get(Config.PORTACCEPT);
		if (!pas.isEmpty()) {
			// The loop does not break, so the last matching entry wins. Without a match
			// target_host stays null, which receiveFrame reads as a rejection, and the mapper is
			// never registered.
			for (PortAccept pa : pas) {
				if (pa.remoteport == serverport) {
					target_host = pa.localhost;
					target_port = pa.localport;
				}
			}
			if (target_host == null) {
				Log.getLog().info("rejected UDP server port forward: " + key);
				return;
			}
			
			try {
				ds = new DatagramSocket();
			} catch (SocketException se1) {
				Log.getLog().error("could not create ephemeral UDP socket");
				return;
			}
			
			try {
				ia = InetAddress.getByName(target_host);
			} catch(UnknownHostException uhe) {
				Log.getLog().error("can't forward to this host, host unknown: " + target_host);
				ds.close();
				target_host = null;
				return;
			}

			// Setting lastUsed before registration keeps periodic() from seeing the new mapper as
			// idle since time zero.
			used();
			
			synchronized (mappers) {
				mappers.put(key, this);
			}

			t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						listenOnSocket();
					} catch (Exception e) {
						if (c instanceof EMSC_ServerConnection) {
							Barfers.barf("UDPMapper", e);
						}
					}
				}
			});

			t.setName("UDPMapper " + key);
			t.start();
		} else {
			Log.getLog().info("rejected UDP server port forward: " + key);
		}
	}

	void listenOnSocket() {
		byte[] data = new byte[1524];
		DatagramPacket dp = new DatagramPacket(data, data.length);

		// Any receive failure, including the one caused by stop() closing ds, ends the thread.
		while (!stop) {
			try {
				ds.receive(dp);
			} catch (Exception e) {
				stop();
				return;
			}
			forwardRequest(dp);
		}
	}

	void forwardRequest(final DatagramPacket dp) {
		StringBuffer sb = new StringBuffer();
		sb.append(key);
		sb.append(';');
		// Sizing by sb.length() in chars matches hdr.length, because US-ASCII encodes one byte per
		// char.
		byte[]	data = new byte[dp.getLength() + sb.length()];
		byte[]	hdr = null;
		hdr = sb.toString().getBytes(Charsets.US_ASCII);
		System.arraycopy(hdr, 0, data, 0, hdr.length);
		System.arraycopy(dp.getData(), dp.getOffset(), data, hdr.length, dp.getLength());
		Frame	f = Frame.getInstance(23, data);
		c.sendFrame(f);
	}
	
	void used() {
		lastUsed = System.currentTimeMillis();
	}

	void receiveFrame(final byte[] data, final int offset, final int length) {
		DatagramPacket dp = new DatagramPacket(data, offset, length, this.ia, this.target_port);
		try {
			// Only successful sends count as use for expiry; a failed send stops the mapper.
			ds.send(dp);
			used();
		} catch (Exception e) {
			e.printStackTrace();
			stop();
		}
	}

	public void stop() {
		stop = true;
		// A second call finds ds null, and the catch absorbs it; removing a missing key does
		// nothing.
		try { ds.close(); } catch(Exception e) { }
		synchronized (mappers) {
			mappers.remove(key);
		}
		c = null;
		ds = null;
	}

	public static void receiveFrame(final Connection connection, final Frame f) {
		if (f.getType() != 23)
			return;

		byte[] data = f.getDataBuffer();
		int length = f.getDataLength();
		if (data == null) return;
		// cnt reaches 0 only if a third ';' exists. Example: "a;b;c;xyz" stops at c = 5, but that
		// key is shorter than 10 bytes and is ignored.
		int cnt = 3;
		int c;
		for (c = 0; c < length; c++)
			if (data[c] == ';' && --cnt == 0)
				break;
		if (cnt == 0 && c >= 10) {
			String key = null;
			key = new String(data, 0, c, Charsets.US_ASCII);
			// mappers is created here on first use, so periodic() returns early until a valid type
			// 23 frame arrives.
			if (mappers == null) {
				mappers = new HashMap<String, UDPMapper>();
			}
			UDPMapper udpm = null;
			synchronized (mappers) {
				udpm = mappers.get(key);
			}
			if (udpm == null) {
				udpm = new UDPMapper(connection, key);
				if (udpm.target_host == null)
					return;
			}
			// The payload starts after the third ';' and runs to the frame's data length.
			udpm.receiveFrame(data, c + 1, length - c - 1);
		}
	}

	/**
	 * Stops every {@link de.priritor.emsc.UDPMapper} that has been idle
	 * for at least EXPIRE_AFTER milliseconds.
	 */
	public static void periodic() {
		periodic(System.currentTimeMillis());
	}
	
	/**
	 * Stops every {@link de.priritor.emsc.UDPMapper} that has been idle
	 * for at least EXPIRE_AFTER milliseconds, relative to the given time stamp.
	 */
	public static void periodic(final long now) {
		if (mappers == null)
			return;
		// Entries are copied under the lock and stopped outside it, because stop() removes from
		// mappers. Example: lastUsed 0 and now 300000 equals EXPIRE_AFTER, which already expires.
		Map.Entry<String, UDPMapper>[] mm;
		synchronized (mappers) {
			mm = new Map.Entry[mappers.size()];
			mappers.entrySet().toArray(mm);
		}
		for (int i = 0; i < mm.length; i++) {
			UDPMapper m = mm[i].getValue();
			if (now - m.lastUsed >= EXPIRE_AFTER)
				m.stop();
		}
	}

}
