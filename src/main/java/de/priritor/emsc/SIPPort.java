/*
 * Relays SIP signalling between local UDP clients and a remote server that is reached through
 * frames on a connection. start binds one UDP socket per local IPv4 address and runs a listener
 * thread for each. Every datagram goes through dealWithClientPacket, which registers a
 * SendResponseTo for the sender's host:port, gets a server address and port with a FRAME_SIP
 * request, rewrites the Via, Contact and Record-Route headers and the SDP lines, and sends the
 * result as a FRAME_SIP frame. In the other direction the static receiveFrame finds the owning
 * SIPPort through sip_port_by_uaid, and _receiveFrame rewrites the message to local addresses and
 * sends it back through the socket the client used. Both directions share the UDPForwarder objects
 * in the media map, and periodic must be called from outside to expire idle senders.
 */
package de.priritor.emsc;

import de.priritor.IntegerTreeMap;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * How this works:
 *
 *    1. A local proxy sends to our SIP port on the IP number of our
 *       gateway. We accept incoming packets, but ignore the IP
 *       number from the packet and instead deliver the packet to a
 *       predefined remote service.
 *
 *    2. The remote service sends us packets to the original IP of that
 *       machine and a given port. If we have received a packet from
 *       that original IP and the same port, we deliver it back to
 *       there. If we haven't, then we don't know who the original
 *       sender was.
 *
 */

public class SIPPort {

        /**
         * Size of the receive buffer, and also the largest server payload that _receiveFrame will
         * turn into a datagram.
         */
        static final int BUFSIZE = 1500;

        /**
         * Minimum gap between two bandwidth checks in milliseconds: 2 * 60 * 1000 = 120000, so two
         * minutes.
         */
        static final int WARN_BANDWIDTH_EVERY = 2 * 60 * 1000;
        /**
         * Threshold compared against the values of sc.rxBandwidth() and sc.txBandwidth(), in
         * whatever unit those calls return.
         */
        static final int MINIMUM_BANDWIDTH = 80 * 1000;
        
        /**
         * While false, dealWithClientPacket drops every SDP line that starts with "a=rtcp:" from
         * client bodies.
         */
        static final boolean DO_RTCP = false;
        static final boolean DEBUG = true;
        static final boolean MOREDEBUG = true;

        EMSC_ServerConnection sc;
        /**
         * Local UDP port that start binds on every IPv4 address; dealWithClientPacket shadows this
         * field with the sender's port.
         */
        int port;
        /**
         * The proxy address and port go into every frame prefix built by SendResponseTo, and into
         * the Via received/rport parameters of client packets.
         */
        String sip_proxy;
        int sip_proxy_port;
        /**
         * Last IP4 address seen on a "c=" line of a server body; _receiveFrame resets it to
         * sip_proxy at the start of every frame.
         */
        String media_endpoint_ip;
        protected Log log;
        /**
         * Volatile so that every listener thread sees the flag set by stop() or by a failed
         * receive; once it is true, every listener loop of this instance ends.
         */
        volatile boolean stop;
        /**
         * Each SendResponseTo is stored twice, under "host:port" and under its uaid as a decimal
         * string, and periodic removes both keys together; all access synchronizes on the map.
         */
        Map<String,SendResponseTo> sendResponseTo;
        /**
         * Keyed by the SDP media name after "m=", for example "audio", so each SIPPort has one
         * forwarder per media name and both directions of a call meet in the same entry.
         */
        Map<String,UDPForwarder> media;
        /**
         * Every bound socket, kept so that stop() can close them and end the blocked receive
         * calls.
         */
        ArrayList<DatagramSocket> sockets;

        /**
         * Static and shared by all SIPPort instances; it is created lazily by the first
         * SendResponseTo, so receiveFrame ignores frames until some client packet has arrived.
         */
        static IntegerTreeMap sip_port_by_uaid;
        /**
         * Both dump and log stay null when there is no connection, which is why the debug paths
         * test dump before they log.
         */
        Dump dump;
        /**
         * Starts at 0, so the first checkBandwidth call always performs a check.
         */
        volatile long lastTimeCheckedBandwidth;
        
	/**
	 * Opens no sockets; start() must be called afterwards. The Connection is cast to
	 * EMSC_ServerConnection, so any other type throws ClassCastException.
	 */
	public SIPPort(Connection c, int localport, String sip_proxy, int sip_proxy_port) throws IOException {

                sc = (EMSC_ServerConnection) c;
                port = localport;
                this.sip_proxy = sip_proxy;
                this.sip_proxy_port = sip_proxy_port;
                // A null connection leaves log and dump null; a NullPointerException from either
                // lookup is swallowed, and whichever field was not yet set stays null.
                try {
                        if (sc != null) {
                                log = sc.getLog();
                                dump = sc.dump();
                        }
                } catch (NullPointerException e) { }
                // The maps and the socket list are created here so that stop() and periodic work
                // even if start() was never called.
                sendResponseTo = new HashMap<String,SendResponseTo>();
                media = new HashMap<String,UDPForwarder>();
                sockets = new ArrayList<DatagramSocket>();
	}

	public void start() throws SocketException {

                // listen on all IPv4 addresses of all interfaces
                Enumeration intf = NetworkInterface.getNetworkInterfaces();
                // Walks every network interface and every address on it; an address that fails to
                // bind is skipped, so start can return without any socket bound.
                while (intf.hasMoreElements()) {
                        NetworkInterface netintf = (NetworkInterface) intf.nextElement();
                        Enumeration iaddrs = netintf.getInetAddresses();
                        while (iaddrs.hasMoreElements()) {
                                InetAddress ia = (InetAddress) iaddrs.nextElement();
                                // IPv6 addresses are skipped, and only IPv4 addresses get a
                                // listener.
                                if (!(ia instanceof Inet4Address)) continue;
                                new InetSocketAddress(ia, port);
                                String addr = ia.getHostAddress();
                                DatagramSocket ds;
                                try {
                                        // Binds to the specific address rather than the wildcard,
                                        // so that each listener knows which local IP the client
                                        // reached; that IP is later written into replies as
                                        // own_ip_address.
                                        ds = new DatagramSocket(port, ia);
                                } catch (IOException e) {
                                        if (log != null) log.error("Could not create UDP socket on IP " +
                                                                   addr + " port " + port +
                                                                   ", some other application is probably using it");
                                        continue;
                                }
                                // The socket is registered before its thread starts, so a stop()
                                // call that arrives right after start() still closes it.
                                sockets.add(ds);
                                // The anonymous Runnable needs a final reference to the socket.
                                final DatagramSocket dds = ds;
                                Thread t_listen = new Thread(new Runnable() {
                                                public void run() {
                                                        try {
                                                                listenOnPort(dds, addr);
                                                        } catch (Exception e) {
                                                                // Any exception that escapes listenOnPort is
                                                                // reported through barf, and that listener thread
                                                                // then ends.
                                                                sc.getEMS().barf("SIPPort", e);
                                                        }
                                                }
                                        });
                                t_listen.setName("SIPPort " + addr + " " + port);
                                t_listen.start();
                        }
                }
	}
        
	public void stop() {
                // The flag is set before the sockets are closed, so the IOException that close
                // causes in a blocked receive is read as shutdown.
                stop = true;
                if (sockets != null && sockets.size() > 0) {
                        for (int i=0; i<sockets.size(); i++) {
                                DatagramSocket ds = sockets.get(i);
                                ds.close();
                        }
                }
                if (media != null) {
                        synchronized (media) {
                                // Entries are copied into an array while the lock is held, and
                                // each forwarder is then stopped; the media map itself is not
                                // cleared.
                                Map.Entry[] ee = new Map.Entry[media.size()];
                                media.entrySet().toArray(ee);
                                for (int i=0; i<ee.length; i++) {
                                        UDPForwarder udpf = (UDPForwarder) ee[i].getValue();
                                        udpf.stop();
                                }
                        }
                }
                if (sendResponseTo != null) {
                        synchronized (sendResponseTo) {
                                // Each SendResponseTo sits under two keys and so gets stopped
                                // twice; its stop only removes its uaid from the static map, so
                                // repeating it does no harm.
                                Map.Entry[] ee = new Map.Entry[sendResponseTo.size()];
                                sendResponseTo.entrySet().toArray(ee);
                                for (int i=0; i<ee.length; i++) {
                                        SendResponseTo srt = (SendResponseTo) ee[i].getValue();
                                        srt.stop();
                                }
                        }
                }
	}
        
	/**
	 * One buffer and one packet are reused for every datagram, and dealWithClientPacket runs on
	 * this thread, so the next datagram is not received until the current one is fully handled.
	 * That includes the wait of up to 10 seconds for a server port.
	 */
	private void listenOnPort(DatagramSocket ds, String own_ip_address) {

                byte[] buffer = new byte[BUFSIZE];
                DatagramPacket dp = new DatagramPacket(buffer,buffer.length);

                while (!stop) {
                        try {
                                // After receive, dp holds the sender's address and port and the
                                // received length, and all of them are read later.
                                ds.receive(dp);
                        } catch (IOException e) {
                                // Any receive failure, including the one that close() in stop()
                                // causes, sets the instance-wide flag and so ends the other
                                // listener threads too.
                                stop = true;
                        }
                        if (stop) break;
                        if (dump != null) dump.dump("SIP", dp.getData(), dp.getLength());
                        dealWithClientPacket(dp, ds, own_ip_address);
                }
        }

        //*************************************************************************
        // D E A L   W I T H   C L I E N T   P A C K E T
        //*************************************************************************

        //
        // Here we receive a packet that we have received on a SIP port.
        // If we find out that the address is a new one, we obtain a port
        // number from the far end.
        //
        // After that we rewrite the packet so that it arrives at the logical
        // server, and we pair all the packets on the SIPPort with the media
        // ports that we find.
        //
        private void dealWithClientPacket(DatagramPacket dp,
                                          DatagramSocket ds,
                                          String own_ip_address) {

                // Headers are parsed before anything else so the start line can be inspected;
                // getHeaders always stores the start line under "CMD".
                Map<String,Object> h = getHeaders(dp.getData(), dp.getLength());
                InetAddress ia = dp.getAddress();
                String host = ia.getHostAddress();
                int port = dp.getPort();
                String key = host + ":" + port;

                SendResponseTo srt = null;
                // Lookup and creation happen under one lock, so two packets from the same new
                // sender cannot create two SendResponseTo objects.
                synchronized (sendResponseTo) {
                        srt = sendResponseTo.get(key);
                        if (srt == null) {

                                if (dump != null) dump.dump("SIPPort", "found the packet is from " + host + " port " + port);
                                
                                // The constructor gives the new object a uaid and registers this
                                // SIPPort under it in the static sip_port_by_uaid map.
                                srt = new SendResponseTo(host, port, key, this, ds, own_ip_address);
                                sendResponseTo.put(key, srt);
                                // Also keyed by the uaid as a decimal string, because
                                // _receiveFrame finds clients by the uaid text at the front of
                                // server frames.
                                sendResponseTo.put("" + srt.uaid, srt);

                                // 1st time we saw this host/port pair
                                checkBandwidth();
                                
                        } else {
                                // Each further packet pushes back the SendResponseTo.EXPIRE
                                // deadline that periodic checks.
                                srt.resetTimeout();
                        }
                }

                // serverport stays 0 until _receiveFrame gets a frame for this uaid that carries
                // no payload; only then are serveraddress and serverport known.
                if (srt.serverport == 0) {

                        // ask the server for a port and wait up to 10 seconds for the answer
                        StringBuilder sb = new StringBuilder();
                        // The request payload is the uaid followed by "::", for example "7::".
                        sb.append(srt.uaid);
                        sb.append("::");
                        byte[] payload = sb.toString().getBytes();
                        Frame f = Frame.getInstance(payload.length);
                        f.setType(Frame.FRAME_SIP);
                        f.setData(payload);
                        sc.sendFrame(f);

                        int wait = 10000;
                        int tick = 500;
                        try {
                                // Polls every 500 ms for at most 20 rounds (10000 ms). serverport
                                // is written by the thread that handles frames, which is why it is
                                // volatile.
                                while (wait > 0 && srt.serverport <= 0) {
                                        Thread.sleep(500L);
                                        wait -= 500;
                                }
                        } catch (InterruptedException e) { }
                        // Still no port after the wait: the packet is dropped, and the next packet
                        // from the same sender sends a new request.
                        if (srt.serverport == 0) {
                                if (dump != null) log.error("SIPPort: server did not assign a port, dropping packet");
                                return;
                        }
                }

                boolean createForwarder = false;

		// An INVITE start line, or a status line with " 200 " in it (for example "SIP/2.0 200 OK",
		// where " 200 " is at index 7), marks a body whose m= ports are the client's real media
		// ports.
		String cmd = (String) h.get("CMD");
		if (cmd.indexOf("INVITE") == 0) {
			// 1st transaction
			createForwarder = true;
		} else if (cmd.indexOf(" 200 ") > 0) {
			// answer to a request
			createForwarder = true;
		}

		try {
			
			// With several Via headers only the last one in the list is rewritten; a single Via is
			// stored as a plain String.
			Object obj = h.get("via");
			if (obj != null) {

                                String thisone = null;
				if (obj instanceof ArrayList) {
					ArrayList al = (ArrayList) obj;
					if (al.isEmpty()) {
						thisone = null;
					} else {
						thisone = (String) al.get(al.size()-1);
					}
                                } else {
                                        thisone = (String) obj;
				}

				// Under the map's empty-string key is the replacement for the bare host:port
				// token; "received" and "rport" replace the values of those parameters, but only
				// where they are already present with an "=".
				Map<String,String> rewrite = new HashMap<String,String>();
				rewrite.put("", srt.serveraddress + ":" + srt.serverport);
				rewrite.put("received", this.sip_proxy);
				rewrite.put("rport", "" + this.sip_proxy_port);
				
				thisone = rewriteHeaderline(thisone, rewrite, 1);

				if (obj instanceof ArrayList) {
					ArrayList<String> obj_v = (ArrayList) obj;
					// The rewritten value replaces the last list element in place.
					obj_v.set(obj_v.size()-1, thisone);
				} else {
					obj = thisone;
                                }
				h.put("via", obj);
			}

			obj = h.get("contact");
			if (obj != null) {
				String contact = null;
                                
                                if (obj instanceof String) {

					contact = (String) obj;

					StringBuilder sb = new StringBuilder();
					int at = contact.indexOf('@');
					if (at > 0) {
						contact = contact.substring(0,at+1);
						sb.append(contact);
					} else {
						sb.append("<sip:");
					}
					sb.append(srt.serveraddress);
					sb.append(':');
					sb.append(srt.serverport);
					sb.append('>');
					contact = sb.toString();

                                        h.put("contact", contact);
                                        
                                } else {
                                        // A list of Contact headers cannot be rewritten, so the
                                        // whole packet is dropped.
                                        if (dump != null) log.error("SIPPort: huh? multiple Contact headers, don't know what to do");
                                        return;
                                }
                        }

			// A single entry pointing at the server address replaces all Record-Route headers,
			// even when there were several.
			obj = h.get("record-route");
			if (obj != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("<sip:");
				sb.append(srt.serveraddress);
				sb.append(";lr=on>");
				String rr = sb.toString();
                                h.put("record-route", rr);
			}
			
		} catch (Exception e) {
			if (dump != null) dump.dumpException(e);
			return;
                }

                // The body is read from the same datagram, starting after the first blank line.
                ArrayList<String> body = getBody(dp.getData(), dp.getLength());

		String med = null;
		String key2 = null;
		UDPForwarder udpf = null;

		for (int i=0; i<body.size(); i++) {

			String line = body.get(i);

                        if (dump != null) log.debug("<<< " + line);

                        // Lines set to null are left out when the body is put back together below.
                        if (line.indexOf("a=alt:", 0) == 0) {
                                body.set(i, null);
                                continue;
                        }

			// A line made only of whitespace splits into nothing and is kept unchanged.
			String[] a = Misc.StringSplitWhitespace(line);
			if (a.length == 0) continue;

			// The media name becomes the forwarder key and the second token is the port. For
			// "m=audio 49170 RTP/AVP 0", med is "audio" and cport is 49170.
			if (a[0].indexOf("m=",0) == 0) {

				// This is the media port.
				
				if (a.length >= 2) {

                                        med = a[0].substring(2);
                                        int cport = Misc.extractInt(a[1]);
                                        key2 = med;

					if (createForwarder) {

						// On an INVITE or 200, the sender's host and this port become the
						// forwarder's client end; 'e' is passed through as the oddeven argument.
						udpf = ensureUDPForwarder(key2, srt.host, cport,
									  null, 0,
									  'e');

					} else {

						// Any other message only looks up the forwarder, or creates one with
						// neither end known.
						udpf = ensureUDPForwarder(key2, null, 0, null, 0);
                                        }

                                        // The port advertised to the server is the forwarder's
                                        // server-side port, so media from the far end reaches the
                                        // forwarder instead of the client.
                                        a[1] = "" + udpf.getServerPort();

                                        if (dump != null) log.debug("rewriting media stream, use server port " + a[1] + " instead of " + udpf.getClientPort());
				} 

			} else if (a[0].indexOf("a=rtcp:") == 0) {

                                // With DO_RTCP false, RTCP attribute lines are removed.
                                if (!DO_RTCP) {
                                        body.set(i, null);
                                        continue;
                                }
                                
                        } else if (a[0].indexOf("a=alt:") == 0) {

                                body.set(i, null);
                                continue;
                        }

                        // any IP address has to be rewritten.

                        for (int j=0; j<a.length-1; j++) {
                                if ("IP4".equals(a[j])) {
                                        a[j+1] = srt.serveraddress;
                                }
                        }

                        {
                                // Tokens are joined with single spaces, so the original spacing is
                                // not kept.
                                StringBuilder sb = new StringBuilder();
                                for (int j=0; j<a.length; j++) {
                                        if (j != 0) sb.append(' ');
                                        sb.append(a[j]);
                                }
                                line = sb.toString();
                        }

                        if (dump != null) log.debug(">>> " + line);

                        body.set(i, line);
		}

                // Each line that was kept ends with CRLF, including the last one.
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<body.size(); i++) {
                        String line = body.get(i);
                        if (line == null) continue;
                        sb.append(line);
                        sb.append("\r\n");
                }
                
                String bodystring = sb.toString();
                
                // h always holds at least "CMD", so this branch always runs; the length counts
                // characters, which equals bytes only for ASCII bodies.
                if (h.size() > 0) {
                        h.put("content-length", "" + bodystring.length());
		}

                sb.setLength(0);
                // Every frame to the server starts with this client's "uaid:proxy:port:" prefix.
                sb.append(srt.prefix);

                if (h.size() > 0) {
                        
                        sb.append((String) h.get("CMD"));
                        h.remove("CMD");
                        sb.append("\r\n");

                        // Common headers go first in a fixed order. stitch_header removes each
                        // header it writes, so the loop below emits only the remaining ones, in
                        // HashMap order.
                        stitch_header(sb, h, "via");
                        stitch_header(sb, h, "from");
                        stitch_header(sb, h, "to");
                        stitch_header(sb, h, "contact");
                        stitch_header(sb, h, "call-id");
                        stitch_header(sb, h, "cseq");
                        stitch_header(sb, h, "content-type");
                        stitch_header(sb, h, "user-agent");
                        stitch_header(sb, h, "content-length");

                        String[] k = new String[h.size()];
                        h.keySet().toArray(k);

                        for (int i=0; i<k.length; i++) {
                                stitch_header(sb, h, k[i]);
                        }

                        // The blank line that separates headers from the body.
                        sb.append("\r\n");
                        
                        sb.append(bodystring);
		}

                String data = sb.toString();

                if (dump != null) dump.dump("client to server, parsed", data);

                Frame f = Frame.getInstance(data.length());
                f.setType(Frame.FRAME_SIP); // SIP travels in type 19 frames
                f.setString(data);
                sc.sendFrame(f);
        }

        private UDPForwarder ensureUDPForwarder(String key2, String caddr, int cport,
                                                String saddr, int sport) {
                // Overload used when no odd/even preference is given; it passes character 0.
                return ensureUDPForwarder(key2, caddr, cport, saddr, sport, (char)0);
        }
        
        private UDPForwarder ensureUDPForwarder(String key2, String caddr, int cport,
                                                String saddr, int sport, char oddeven) {
                // Overload that lets the forwarder create its own socket.
                return ensureUDPForwarder(key2, caddr, cport, saddr, sport, oddeven, null);
        }

        private UDPForwarder ensureUDPForwarder(String key2, String caddr, int cport,
                                                String saddr, int sport, DatagramSocket ds) {
                // Overload that reuses an existing socket, with no odd/even preference.
                return ensureUDPForwarder(key2, caddr, cport, saddr, sport, (char)0, ds);
        }
        
        /**
         * Returns the forwarder for a media key. It creates the forwarder when none exists or when
         * the client end has changed, and otherwise fills in whichever end is still unknown. A
         * null caddr or saddr with a port of 0 means "not known yet".
         */
        private UDPForwarder ensureUDPForwarder(String key2, String caddr, int cport,
                                                String saddr, int sport, char oddeven, DatagramSocket ds) {
                
                UDPForwarder udpf = null;
                synchronized (media) {
                        udpf = media.get(key2);
                }
                // A known client end that differs from the new one, by port or by host, means a
                // new call; the old forwarder is stopped and a fresh one replaces it.
                if (udpf != null && udpf.sourceport != 0 && cport != 0 && (udpf.sourceport != cport || !caddr.equals(udpf.sourcehost))) {
                        // the client side has changed (a new call): its socket is connected to the old one
                        udpf.stop();
                        udpf = null;
                }
                if (udpf == null) {
                        // Picks the constructor that creates its own socket, or the one that
                        // reuses the given socket.
                        if (ds == null) {
                                udpf = new UDPForwarder(sc, caddr, cport, saddr, sport, oddeven);
                        } else {
                                udpf = new UDPForwarder(sc, caddr, cport, saddr, sport, ds);
                        }
                        // The "sip_fixup_audiostream" config flag is applied to every newly
                        // created forwarder.
                        if (sc.ems.config.getBoolean("sip_fixup_audiostream")) {
                                udpf.fixup_desthost(true);
                        }
                        if (dump != null) dump.dump("NEW UDPForwarder", "key=" + key2 + " caddr=" + caddr + " cport=" + cport + " saddr=" + saddr + " sport=" + sport);
                        synchronized (media) {
                                // Overwrites any entry for the same key, including the one stopped
                                // above.
                                media.put(key2, udpf);
                        }
                } else {
                        if (dump != null) dump.dump("OLD UDPForwarder", "key=" + key2 + " caddr=" + caddr + " cport=" + cport + " saddr=" + saddr + " sport=" + sport);
                        // Example: a server INVITE creates "audio" with a destination and no
                        // client; the client's later 200 OK reaches this branch and fills in the
                        // client end at 511.
                        if (udpf.destport == 0) {
                                // destination was not known yet
                                udpf.desthost = saddr;
                                udpf.destport = sport;
                        }
                        if (udpf.sourceport == 0) {
                                // client side was not known yet
                                udpf.sourcehost = caddr;
                                // The client field is reset before the new source port is set.
                                udpf.client = null;
                                udpf.sourceport = cport;
                        }
                }
                return udpf;
        }

        //*************************************************************************
        // S T I T C H   H E A D E R
        //*************************************************************************

        private void stitch_header(StringBuilder sb, Map h, String key) {

                // An absent header writes nothing.
                Object v = h.get(key);
                if (v == null) return;
                
                String ckey = capitalize(key);

                // A String value produces one "Name: value" line, and a list produces one line per
                // value in list order; values of any other type write nothing but are still
                // removed.
                if (v instanceof String) {
                        sb.append(ckey);
                        sb.append(": ");
                        sb.append((String)v);
                        sb.append("\r\n");
                        
                } else if (v instanceof ArrayList) {

                        ArrayList vv = (ArrayList) v;
                        for (int i=0; i<vv.size(); i++) {
                                sb.append(ckey);
                                sb.append(": ");
                                sb.append((String)vv.get(i));
                                sb.append("\r\n");
                        }
                }

                // Removing the key is what keeps the catch-all loop in the callers from writing a
                // header twice.
                h.remove(key);
        }
        
        //*************************************************************************
        // R E C E I V E   F R A M E
        //*************************************************************************

        //
        //  Received from the network. Type 19 frames are handed to the
        //  SIPPort that owns the user agent id at the start of the data.
        //
        public static void receiveFrame(Frame f) {

                // Nothing can match before the first SendResponseTo has created the static map.
                if (sip_port_by_uaid == null) return;
                if (f.getType() != Frame.FRAME_SIP) return;

                byte[] b = f.getDataBuffer();
                if (b == null) return;

                // The number at the start of the frame data picks the owning SIPPort;
                // _receiveFrame then parses the same number again as text.
                int uaid = Misc.extractInt(b, 0, f.getDataLength());
                SIPPort sp = null;
                synchronized (sip_port_by_uaid) {
                        sp = (SIPPort) sip_port_by_uaid.get(uaid);
                }
                if (sp != null) {
                        sp._receiveFrame(f);
                }
        }

        /**
         * Maps a lower-cased header name to its written form. Names whose usual form is not plain
         * title case are listed explicitly; all others get their first character and each
         * character after '-' upper-cased, so "record-route" becomes "Record-Route" and "via"
         * becomes "Via".
         */
        private String capitalize(String key) {
                if ("call-id".equals(key)) {
                        return "Call-ID";
                } else if ("cseq".equals(key)) {
                        return "CSeq";
                } else if ("content-type".equals(key)) {
                        return "Content-Type";
                } else if ("user-agent".equals(key)) {
                        return "User-Agent";
                } else if ("content-length".equals(key)) {
                        return "Content-Length";
                } else if ("max-forwards".equals(key)) {
                        return "Max-Forwards";
                } else if ("www-authenticate".equals(key)) {
                        return "WWW-Authenticate";
                } else {
                        StringBuilder sb = new StringBuilder(key);
                        int p = 0;
                        while (p >= 0) {
                                sb.setCharAt(p, Character.toUpperCase(sb.charAt(p)));
                                p = sb.indexOf("-", p+1);
                                // Moves past the '-' so the next character is the one upper-cased.
                                if (p >= 0) p++;
                        }
                        return sb.toString();
                }
        }

        /**
         * Synchronized on this instance, so server frames for one SIPPort are handled one at a
         * time. The data is "uaid:source:port:" followed by the SIP message, or just
         * "uaid:source:port" for a port assignment.
         */
        private synchronized void _receiveFrame(Frame f) {
                
                byte[] fdata = f.getDataBuffer();
                if (fdata == null) return;
                int dlen = f.getDataLength();
                
                int pos = 0;

                // the data starts with uaid:source:port:
                
                int uaidpos = pos;
                while (pos < dlen && fdata[pos] != ':') pos++;
                SendResponseTo srt = null;
                try {
                        // The uaid text is looked up with the decimal-string key added in
                        // dealWithClientPacket.
                        String uaid = new String(fdata, uaidpos, pos - uaidpos, "US-ASCII");
                        synchronized (sendResponseTo) {
                                srt = sendResponseTo.get(uaid);
                        }
                } catch (UnsupportedEncodingException e) { }

                // Frames for a uaid that has expired or was never seen are dropped.
                if (srt == null) return;  // unknown user agent id
                srt.resetTimeout();
                pos++;

                int pos2 = pos;
                while (pos2 < dlen && fdata[pos2] != ':') pos2++;
                String source = null;
                try {
                        source = new String(fdata, pos, pos2-pos, "US-ASCII");
                } catch (UnsupportedEncodingException e) { }
                pos = pos2 + 1;

                // The port is read before the search for the third ':', so l_port is set both for
                // assignments and for messages.
                int l_port = Misc.extractInt(fdata, pos, dlen);
                while (pos < dlen && fdata[pos] != ':') pos++;

                // With no third ':' the frame is a reply to the "uaid::" request. The address is
                // set before the port, so the polling thread, which waits on serverport, finds
                // serveraddress already in place.
                if (pos == dlen) { // no payload, the server assigned address and port
                        srt.serveraddress = source;
                        srt.serverport = l_port;
                        return;
                }
                pos++;

                // A payload longer than BUFSIZE is dropped rather than sent as a datagram.
                if (dlen-pos > BUFSIZE) {
                        // too large for a datagram, dropped
                        return;
                }

                if (dump != null) dump.dump("SIP from server", fdata, dlen);

                // Here len is an end index into fdata, not a count, so parsing covers pos up to
                // dlen.
                Map<String,Object> h = getHeaders(fdata, pos, dlen);

                boolean createForwarder = false;
       
		String cmd = (String) h.get("CMD");
		if (cmd.indexOf("INVITE") == 0) {
			// 1st transaction
			createForwarder = true;

                        int start = "INVITE ".length();
                        int end = cmd.indexOf(' ', start);
                        if (end > start) {
                                srt.call_tag = cmd.substring(start, end);
                        }
                        
                        if (dump != null) log.info("inbound call tag: " + srt.call_tag);

                } else if (cmd.indexOf("BYE") == 0 && srt.call_tag != null) {

                        // A later BYE has its start line rebuilt around the saved URI, so it
                        // targets the same URI as the INVITE.
                        cmd = "BYE " + srt.call_tag + " SIP/2.0";
                        h.put("CMD", cmd);
                        
		} else if (cmd.indexOf(" 200 ") > 0) {
			// Answer from server
			createForwarder = true;
		}

		try {
			
			Object obj = h.get("via");
			if (obj != null) {

                                String thisone = null;
				if (obj instanceof ArrayList) {
					ArrayList al = (ArrayList) obj;
					if (al.isEmpty()) {
						thisone = null;
					} else {
						thisone = (String) al.get(al.size()-1);
					}
                                } else {
                                        thisone = (String) obj;
				}

				Map<String,String> rewrite = new HashMap<String,String>();
				// The bare address becomes the local IP the client sent to, with the port from the
				// frame; received and rport become the client's own host and port.
				rewrite.put("", srt.own_ip_address + ":" + l_port);
				rewrite.put("received", srt.host);
				rewrite.put("rport", "" + srt.port);
				
				thisone = rewriteHeaderline(thisone, rewrite, 1);

				if (obj instanceof ArrayList) {
					ArrayList<String> obj_v = (ArrayList) obj;
					obj_v.set(obj_v.size()-1, thisone);
				} else {
					obj = thisone;
                                }
				h.put("via", obj);
			}

			obj = h.get("contact");
			if (obj != null) {

				String contact = null;
                                
                                if (obj instanceof String) {

					contact = (String) obj;
                                        
					int at = contact.indexOf('@');
					StringBuilder sb = new StringBuilder();
					if (at > 0) {
						contact = contact.substring(0,at+1);
						sb.append(contact);
					} else {
						sb.append("<sip:");
					}
					sb.append(srt.own_ip_address);
					sb.append('>');
					contact = sb.toString();
					
                                        h.put("contact", sb.toString());
                                        
                                } else {
                                        if (dump != null) log.error("SIPPort: huh? multiple Contact headers, don't know what to do");
                                        return;
                                }
                        }

			// The single Record-Route entry points at the local IP the client reached.
			obj = h.get("record-route");
			if (obj != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("<sip:");
				sb.append(srt.own_ip_address);
				sb.append(";lr=on>");
				String rr = sb.toString();
                                h.put("record-route", rr);
			}
			
		} catch (Exception e) {
			if (dump != null) dump.dumpException(e);
			return;
                }

		ArrayList<String> body = getBody(fdata, pos, dlen);

		// Reset for every frame, so a body without a c= line sends media to the proxy address.
		media_endpoint_ip = sip_proxy; // fallback

		String key2 = null;
		UDPForwarder udpf = null;

		for (int i=0; i<body.size(); i++) {

			String line = body.get(i);

                        if (dump != null) log.debug("<<< " + line);

                        if (line.indexOf("a=alt:", 0) == 0) {
                                body.set(i, null);
                                continue;
                        }

			String[] a = Misc.StringSplitWhitespace(line);
			if (a.length == 0) continue;

			// The far end's media IP is read here, before the IP4 rewrite below replaces it with
			// the local address on this same line.
			if (a[0].indexOf("c=",0) == 0) {
				// IP address where the far end wants the
				// media stream.
				for (int j=1; j<a.length-1; j++) {
					if ("IP4".equals(a[j])) {
						media_endpoint_ip = a[j+1];
					}
				}
			}

			// Only c= lines that come before an m= line affect that line's forwarder, so the order
			// of the lines in the body matters.
			if (a[0].indexOf("m=",0) == 0) {
				String med = a[0].substring(2);
				if (a.length >= 2) {

					// The server's advertised port, together with media_endpoint_ip, becomes the
					// forwarder's destination on INVITE or 200.
					int sport = Misc.extractInt(a[1]);
					key2 = med; 

					if (createForwarder) {

						udpf = ensureUDPForwarder(key2, null, 0,
									  media_endpoint_ip, sport,
									  'e');

					} else {

						udpf = ensureUDPForwarder(key2, null, 0, null, 0);
                                        }

					// The client is told to send media to the forwarder's local port instead of
					// the proxy's port.
					a[1] = "" + udpf.getLocalPort();

                                        if (dump != null) log.debug("rewriting media stream, use my local port " + a[1] + " instead of proxy's port " + sport);
                                } else if (a[0].indexOf("a=rtcp:") == 0) {
                                        
                                        if (!DO_RTCP) {
                                                body.set(i, null);
                                                continue;
                                        }
                                }
                        } else if (a[0].indexOf("a=alt:") == 0) {
                                // Alternative-address lines are removed.
                                body.set(i, null);
                                continue;
                        }

                        // any IP address has to be rewritten.

                        for (int j=0; j<a.length-1; j++) {
                                // Every IP4 address in the body becomes the local IP the client
                                // reached.
                                if ("IP4".equals(a[j])) {
                                        a[j+1] = srt.own_ip_address;
				}
                        }

                        {
                                StringBuilder sb = new StringBuilder();
                                for (int j=0; j<a.length; j++) {
                                        if (j != 0) sb.append(' ');
                                        sb.append(a[j]);
                                }
                                line = sb.toString();
			}

                        if (dump != null) log.debug(">>> " + line);

                        body.set(i, line);
		}

                // Unlike the client-to-server direction, no prefix is added, because the client
                // gets plain SIP.
                StringBuilder sb = new StringBuilder();

                for (int i=0; i<body.size(); i++) {
                        String line = body.get(i);
                        if (line == null) continue;
                        sb.append(line);
                        sb.append("\r\n");
                }

                {
                        String bodystring = sb.toString();
                        
                        if (h.size() > 0) {
                                h.put("content-length", "" + bodystring.length());
                        }

                        sb.setLength(0);

                        if (h.size() > 0) {
                                
                                sb.append((String) h.get("CMD"));
                                h.remove("CMD");
                                sb.append("\r\n");

                                stitch_header(sb, h, "via");
                                stitch_header(sb, h, "from");
                                stitch_header(sb, h, "to");
                                stitch_header(sb, h, "contact");
                                stitch_header(sb, h, "call-id");
                                stitch_header(sb, h, "cseq");
                                stitch_header(sb, h, "content-type");
                                stitch_header(sb, h, "user-agent");
                                stitch_header(sb, h, "content-length");

                                String[] k = new String[h.size()];
                                h.keySet().toArray(k);

                                for (int i=0; i<k.length; i++) {
                                        stitch_header(sb, h, k[i]);
                                }

                                sb.append("\r\n");
                                
                                sb.append(bodystring);
                        }
                }
                
                if (dump != null) dump.dump("server to client parsed", sb.toString());

                // Encoded with the platform default charset.
                byte[] data = sb.toString().getBytes();
		DatagramPacket dp = new DatagramPacket(data, data.length);

                try {
			// The client's host string is resolved; if resolution fails, the exception is ignored
			// and the packet is sent without a resolved address.
			InetAddress target = InetAddress.getByName(srt.host);
			dp.setAddress(target);
		} catch (UnknownHostException e) {
                }

		dp.setPort(srt.port);

		try {
			// The reply goes out through the socket the client originally sent to, so it comes
			// from the address the client expects.
			srt.ds.send(dp);
		} catch (IOException e) {
			// Any send failure stops the whole SIPPort, not just this client.
			stop();
                }
	}

	/**
	 * Rewrites from the first token on.
	 */
	private String rewriteHeaderline(String line, Map data) {
                return rewriteHeaderline(line, data, 0);
	}

	/**
	 * Splits on whitespace, passes every token from offset onward through rewriteArgs, and rejoins
	 * the tokens with single spaces.
	 */
	private String rewriteHeaderline(String line, Map data, int offset) {
		String[] a = Misc.StringSplitWhitespace(line);

                StringBuilder sb = new StringBuilder();
                
		for (int i=0; i<a.length; i++) {

                        if (i > 0) sb.append(' ');
                        
                        sb.append(i>=offset ? rewriteArgs(a[i], data) : a[i]);
                }
                
                return sb.toString();
	}

	/**
	 * Rewrites one ';'-separated token. A "name=value" part whose name is a key in data gets the
	 * mapped value, and a part that has no '=' and starts with a digit is replaced whole with the
	 * value under the empty-string key. Parts with two or more '=' are left as they are.
	 */
	private String rewriteArgs(String orig, Map data) {

		String[] a = Misc.StringSplit(orig, ';');
		for (int i=0; i<a.length; i++) {
			String[] b = Misc.StringSplit(a[i], '=');
			if (b.length == 2) {
				String val = (String) data.get(b[0]);
				if (val != null) {
					a[i] = b[0] + '=' + val;
				}
			} else if (b.length == 1 && b[0].length() > 0 && Character.isDigit(b[0].charAt(0))) {
				String val = (String) data.get("");
				if (val != null) {
					a[i] = val;
				}
			}
		}

                StringBuilder result = new StringBuilder();
                
		for (int i=0; i<a.length; i++) {
                        if (i > 0) result.append(';');
                        result.append(a[i]);
                }

                return result.toString();
	}

        /**
         * Does nothing; frames passed here are ignored.
         */
        public static void receiveRTPCONNECT(Frame f) {
        }
        
	/**
	 * len is the end index of the data, as in the three-argument form.
	 */
	Map<String,Object> getHeaders(byte[] data, int len) {
                return getHeaders(data, 0, len);
	}

	/**
	 * Returns the start line under "CMD" and every header under its lower-cased name. A header
	 * that appears once is a String and one that repeats becomes an ArrayList in arrival order.
	 * Parsing stops at the first blank line or at len, which is an end index rather than a count.
	 */
	Map<String,Object> getHeaders(byte[] data, int offset, int len) {

		Map<String,Object> h = new HashMap<String,Object>();

		int pos = offset;
		while (pos < len && data[pos] != '\r' && data[pos] != '\n') pos++;
		String line = null;
		try {
			line = new String(data, offset, pos-offset, "US-ASCII");
		} catch (UnsupportedEncodingException e) { }
		h.put("CMD", line);

		String last = null;
		while (true) {
			int cnt = 0;
			// Counts only '\n' characters, so "\r\n\r\n" gives cnt 2 and ends the headers, while a
			// single CRLF gives cnt 1 and parsing continues.
			while (pos < len && (data[pos] == '\r' || data[pos] == '\n')) {
				if (data[pos] == '\n') cnt++;
                                pos++;
                        }
			if (cnt > 1 || pos >= len) return h; // end of headers

			int start = pos;
			while (pos < len && data[pos] != '\r' && data[pos] != '\n') pos++;

			// A line that starts with a space or tab continues the previous header; its leading
			// whitespace is stripped and the rest is appended with no separator.
			if (last != null && (data[start] == ' ' || data[start] == '\t')) {
				// continuation line: begins with a space or TAB and
				// is appended to the previous header.
				while (start < len && (data[start] == ' ' || data[start] == '\t')) {
                                        start++;
                                }
                                try {
                                        String s = new String(data, start, pos-start, "US-ASCII");
                                        Object o1 = h.get(last);
                                        if (o1 instanceof String) {
                                                String old = (String) o1;
                                                StringBuilder sb = new StringBuilder(old.length() + s.length());
                                                sb.append(old);
                                                sb.append(s);
                                                s = sb.toString();
                                                h.put(last, s);
                                        } else if (o1 instanceof ArrayList) {
                                                // When the previous header is a list, only its last
                                                // value is extended.
                                                ArrayList<String> v = (ArrayList) o1;
                                                String old = v.get(v.size()-1);
                                                StringBuilder sb = new StringBuilder(old.length() + s.length());
                                                sb.append(old);
                                                sb.append(s);
                                                s = sb.toString();
                                                v.set(v.size()-1, s);
                                        }
                                } catch (UnsupportedEncodingException e) { }

			} else {

				int tpos = start;
				while (tpos < len && data[tpos] != ':') tpos++;
                                try {
                                        String tag = new String(data, start, tpos-start, "US-ASCII");
                                        // Header names are lower-cased, so lookups such as "via"
                                        // and "call-id" match whatever case the sender used.
                                        last = tag.toLowerCase();
                                        tpos++;
                                        while (tpos < len && (data[tpos] == ' ' || data[tpos] == '\t')) tpos++;
                                        String val = new String(data, tpos, pos-tpos, "US-ASCII");
                                        Object o1 = h.get(last);
                                        // The second occurrence of a name turns its String into a
                                        // two-element list, and further occurrences are appended
                                        // to it.
                                        if (o1 != null && o1 instanceof String) {
                                                ArrayList<String> v = new ArrayList<String>();
                                                v.add((String)o1);
                                                v.add(val);
                                                h.put(last, v);
                                        } else if (o1 != null && o1 instanceof ArrayList) {
                                                ArrayList<Object> v = (ArrayList) o1;
                                                v.add(val);
                                        } else {
                                                h.put(last, val);
                                        }
                                } catch (UnsupportedEncodingException e) { }
			}
		}
	}

	/**
	 * Parses from the start of the data; len is the end index.
	 */
	ArrayList<String> getBody(byte[] data, int len) {
                return getBody(data, 0, len);
	}

	/**
	 * Skips past the first blank line (two or more '\n' in one run of line breaks) and returns the
	 * remaining lines without their line ends. If there is no blank line, the list is empty.
	 */
	ArrayList<String> getBody(byte[] data, int offset, int len) {

		int pos = offset;
		while (pos < len) {
			int cnt = 0;
			while (pos < len && data[pos] != '\r' && data[pos] != '\n') pos++;
			while (pos < len && (data[pos] == '\r' || data[pos] == '\n')) {
                                if (data[pos] == '\n') cnt++;
                                pos++;
                        }
			if (cnt > 1) break;
		}
		int start = pos;

		ArrayList<String> lines = new ArrayList<String>();
		while (pos < len) {
			while (pos < len && data[pos] != '\r' && data[pos] != '\n') pos++;

                        try {
                                String s = new String(data, start, pos-start, "US-ASCII");
                                lines.add(s);
                        } catch (UnsupportedEncodingException e) { }

			while (pos < len && (data[pos] == '\r' || data[pos] == '\n')) pos++;
			start = pos;
		}

		return lines;
	}

        public void periodic() {
                periodic(System.currentTimeMillis());
        }
        
	/**
	 * Expired entries are collected while the lock is held and removed afterwards, because
	 * removing them inside the iteration would break the iterator. Both keys of an entry lead to
	 * the same object, so it can be collected twice; stopping and removing it again changes
	 * nothing.
	 */
	public void periodic(long now) {

                if (sendResponseTo == null) return;
                
                ArrayList kill = new ArrayList();

                synchronized (sendResponseTo) {
                
                        Iterator i = sendResponseTo.entrySet().iterator();
                        while (i.hasNext()) {
                                Map.Entry e = (Map.Entry) i.next();
                                SendResponseTo srt = (SendResponseTo) e.getValue();
                                // An entry expires once SendResponseTo.EXPIRE (300000 ms) has
                                // passed since its last packet or frame.
                                if (now - srt.when >= SendResponseTo.EXPIRE) {
                                        kill.add(srt);
                                }
                        }
                }

                if (kill.size() > 0) {
                        for (int ii=0; ii<kill.size(); ii++) {
                                SendResponseTo srt = (SendResponseTo) kill.get(ii);
                                srt.stop();
                                synchronized (sendResponseTo) {
                                        // Both the host:port key and the uaid key are removed. The
                                        // media forwarders are not touched here.
                                        sendResponseTo.remove(srt.key);
                                        sendResponseTo.remove("" + srt.uaid);
                                }
                        }
                }
        }

        /**
         * Runs at most once per WARN_BANDWIDTH_EVERY, and only when a new client appears. It warns
         * the user if either direction reports a positive bandwidth below MINIMUM_BANDWIDTH;
         * readings of zero or below never trigger the warning.
         */
        void checkBandwidth() {

                long now = System.currentTimeMillis();

                if (now - lastTimeCheckedBandwidth < WARN_BANDWIDTH_EVERY) return;

                // The timestamp is updated before the check, so even a check that finds no problem
                // holds off the next one for two minutes.
                lastTimeCheckedBandwidth = now;

                int rxb = sc.rxBandwidth();
                int txb = sc.txBandwidth();

                if ((rxb > 0 && rxb < MINIMUM_BANDWIDTH) ||
                    (txb > 0 && txb < MINIMUM_BANDWIDTH)) {
                        sc.getEMS().userMessage("NOT_ENOUGH_BANDWIDTH_FOR_SIP");
                }
        }
        
	/**
	 * State for one client host:port: where replies go, which socket and local IP to use, and the
	 * server address and port assigned for its uaid.
	 */
	static class SendResponseTo {

                /**
                 * Idle time in ms after which periodic discards the entry: 5 * 60 * 1000 = 300000.
                 */
                static final int EXPIRE = 5 * 60 * 1000;
                
		SIPPort sipp;
		String key;
		String host;
		int port;
		long when;
		
		/**
		 * Volatile because these are written by the frame thread in _receiveFrame and polled by
		 * the listener thread in dealWithClientPacket.
		 */
		volatile String serveraddress;
		volatile int serverport;
                
		int uaid;
                /**
                 * Text put in front of every client message forwarded to the server.
                 */
                String prefix;
                DatagramSocket ds;
                String own_ip_address;
                /**
                 * Request URI of the last inbound INVITE, reused to build the start line of a
                 * later BYE.
                 */
                String call_tag;

                // The packet is from Host:Port.
		// Send reply to Host:Port
		public SendResponseTo(String host, int port, String key, SIPPort sipp, DatagramSocket ds, String own_ip_address) {
			this.host = host;
			this.port = port;
			this.key = key;
			this.sipp = sipp;
                        this.ds = ds;
                        this.own_ip_address = own_ip_address;
                        
			// The uaid comes from the static counter UDPForwarder.last_uaid, which is increased on
			// every new client.
			uaid = ++ UDPForwarder.last_uaid;
                        if (SIPPort.sip_port_by_uaid == null) {
                                SIPPort.sip_port_by_uaid = new IntegerTreeMap();
                        }
                        synchronized (SIPPort.sip_port_by_uaid) {
                                // The owning SIPPort is registered under the uaid, which is what
                                // lets the static receiveFrame route server frames back to it.
                                SIPPort.sip_port_by_uaid.put(uaid, sipp);
                        }
                        
                        StringBuilder sb = new StringBuilder(64);
                        sb.append(uaid);
                        sb.append(':');
                        sb.append(sipp.sip_proxy);
                        sb.append(':');
                        sb.append(sipp.sip_proxy_port);
                        sb.append(':');
                        prefix = sb.toString();
                        // The entry starts its expiry timer at creation.
                        resetTimeout();
                }

		public void resetTimeout() {
			// Wall-clock time in ms, compared against EXPIRE by periodic.
			when = System.currentTimeMillis();
		}

		/**
		 * Takes the uaid out of the static map, so receiveFrame ignores later frames for it; the
		 * entries in the instance's sendResponseTo map are removed by the caller.
		 */
		public void stop() {
                        synchronized (SIPPort.sip_port_by_uaid) {
                                SIPPort.sip_port_by_uaid.remove(uaid);
                        }
                        sipp = null;
		}
        }
}
