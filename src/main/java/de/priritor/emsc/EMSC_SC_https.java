package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.TimeOuter;
import de.priritor.WebConnection;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * One TCP connection to the server, made directly or through the HTTP proxy with CONNECT (the
 * same choice as the server search's https test). The client first sends its session id, the case
 * of the 1st and 3rd letter flagging encryption and AES as in the http transport, ended by a zero
 * byte; after that both directions carry frames in the bytestream codec.
 * The link thread connects and reads; the uplink thread writes the send queue.
 */
public class EMSC_SC_https extends EMSC_SC {
	// no field initializers: startConnection() runs from the super constructor, before them
	volatile Thread t_link;
	volatile Thread t_uplink;
	volatile boolean stop_link;
	volatile Socket link;
	volatile OutputStream os;
	volatile CoDec_bytestream codec;
	ThreadFreezer uplinkThreadFreezer;
	ThreadFreezer linkThreadFreezer;
	String session_id_connect;
	int retries_failed;
	boolean version_sent;
	boolean reconnected;
	volatile int keepalive;
	volatile int downlinkTimeout;
	volatile TimeOuter to_keepalive;
	TimeOuter to_downlink;

	public EMSC_SC_https(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
	}

	void startConnection() {
		boolean encryption = ems.config.getBoolean("encryption");
		boolean aes = encryption && ems.config.getBoolean("aes");
		StringBuilder sb = new StringBuilder(16);
		sb.append(encryption ? Character.toUpperCase(session_id.charAt(0)) : session_id.charAt(0));
		sb.append(session_id.charAt(1));
		sb.append(aes ? Character.toUpperCase(session_id.charAt(2)) : session_id.charAt(2));
		sb.append(session_id.substring(3));
		session_id_connect = sb.toString();
		keepalive = EMSC_SC_http.defaultKeepalive;
		downlinkTimeout = EMSC_SC_http.defaultDownlinkTimeout;
		to_keepalive = new TimeOuter(this, getClass().getSimpleName() + " keepalive");
		to_keepalive.setPrecision(500);
		to_downlink = new TimeOuter(this, getClass().getSimpleName() + " downlink");
		to_downlink.setPrecision(500);

		uplinkThreadFreezer = new ThreadFreezer();
		linkThreadFreezer = new ThreadFreezer();
		t_link = new Thread(new Runnable() {
			public void run() {
				try {
					linkThread();
				} catch(Exception e) {
					ems.barf(getClass().getSimpleName() + ".linkThread", e);
				}
			}
		});
		t_link.setName(getClass().getSimpleName() + " link");
		t_uplink = new Thread(new Runnable() {
			public void run() {
				try {
					uplinkThread();
				} catch(Exception e) {
					ems.barf(getClass().getSimpleName() + ".uplinkThread", e);
				}
			}
		});
		t_uplink.setName(getClass().getSimpleName() + " uplink");
		t_link.start();
		t_uplink.start();
	}

	void restartConnection() {
		link_close();
	}

	//---------------------------------------------------------------------------------------------

	WebConnection connect() throws Exception {
		if(!ems.config.follow_server_recommendations) {
			current_server = ems.config.tunnelhost;
		}
		int port = ems.config.tunnelport;
		WebConnection wc = new WebConnection(ems.log, ems.dump);
		String tweaks = ems.config.getString("tweaks");
		if("none".equals(tweaks)) {
			tweaks = null;
		}
		String pt = ems.config.getString("proxytype");
		pt = (pt == null) ? "http" : pt.toLowerCase();
		if((tweaks != null || (port == 443 && pt.startsWith("http"))) && ems.config.proxyhost != null && ems.config.proxyport != 0) {
			wc.setProxy(ems.config.proxyhost, ems.config.proxyport);
			if(ems.config.proxyuser != null) {
				wc.setProxyAuth(ems.config.getString("proxyuser"), ems.config.getString("proxypass"),
						ems.config.getString("proxydomain"), ems.config.getString("proxyauth"));
			}
		}
		wc.fool_pix(ems.config.fool_pix);
		wc.setTarget(U2.decode(current_server), port);
		wc.setProtocol("https");
		wc.setMethod("CONNECT");
		wc.setHTTP10();
		if(ems.config.getString("useragent") != null) {
			wc.setUserAgent(ems.config.getString("useragent"));
		}
		String[] ah = ems.config.headers;
		if(ah != null) {
			wc.setAdditionalHeaders(ah);
		}
		wc.setTweaks(ems.config.getString("tweaks"));
		wc.request(ems.config.connect_timeout);
		return wc;
	}

	void linkThread() {
		byte[] buffer = new byte[25000];
		InputStream is = null;
		while(!stop_link) {
			if(link == null) {
				challenge = null;
				WebConnection wc;
				try {
					wc = connect();
				} catch(UnknownHostException e) {
					ems.log.error(ems.xl.get("SC_UNKNOWN_HOST", current_server));
					stop_link = true;
					continue;
				} catch(Exception e) {
					if(stop_link) {
						return;
					}
					if((retries_failed > 6 || nothing_active()) && ems.alternativesAvailable()) {
						retries_failed = 0;
						ems.log.notice(ems.xl.get("SC_FAILED_ALTERNATIVE", current_server));
						ems.removeAlternativeServer(current_server_external_ip);
						ems.removeAlternativeServer(current_server);
						current_server = ems.getAlternativeServer();
						continue;
					}
					ems.log.warn(ems.xl.get("SC_FAILED_AGAIN", current_server));
					retries_failed++;
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
					continue;
				}
				int ec = wc.errcode();
				Socket s = wc.getSocket();
				if((ec != 0 && ec / 100 != 2) || s == null) {
					ems.log.warn("Your proxy complained, will try again: " + wc.errtext());
					if(ec == 302) {
						wc.markLastRepresentationAsBad();
					}
					try { if(s != null) s.close(); } catch(IOException ee) {}
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
					continue;
				}
				tweak_keepalive = wc.getTweakKeepalive();
				addConnectedVia(wc.connectedVia());
				CoDec_bytestream cd = new CoDec_bytestream();
				if(ems.config.getBoolean("encryption")) {
					if(ems.config.getBoolean("aes")) {
						txd = new DisguiserAES(session_id + "uplink");
						rxd = new DisguiserAES(session_id + "downlink");
					} else {
						txd = new DisguiserRandom(session_id + "uplink");
						rxd = new DisguiserRandom(session_id + "downlink");
					}
					cd.setTXDisguiser(txd);
					cd.setRXDisguiser(rxd);
				}
				try {
					s.setTcpNoDelay(true);
					is = s.getInputStream();
					OutputStream o = s.getOutputStream();
					byte[] sid = (session_id_connect + "\0").getBytes("US-ASCII");
					o.write(sid);
					sentBytes(sid.length);
					codec = cd;
					os = o;
				} catch(IOException e) {
					try { s.close(); } catch(IOException ee) {}
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
					continue;
				}
				link = s;
				retries_failed = 0;
				signalConnectionStateChanged();
				if(reconnected) {
					tellSessionsLinkReestablished();
				}
				reconnected = true;
				if(!version_sent) {
					version_sent = true;
					sendVersion();
					reportConnectionMethod(wc);
				}
				triggerTX();
			}

			int bytes;
			try {
				bytes = is.read(buffer);
			} catch(IOException e) {
				bytes = -1;
			}
			if(bytes < 0) {
				if(!stop_link) {
					ems.log.notice("connection to the server closed, re-opening it");
				}
				link_close();
				if(!stop_link) {
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
				}
				continue;
			}
			receivedBytes(bytes);
			Frame f = codec.Client_decode(buffer, bytes);
			while(f != null) {
				to_downlink.reschedule(downlinkTimeout);
				receiveFrame(f);
				f = codec.Client_decode(null);
			}
		}
	}

	void uplinkThread() {
		byte[] sendbuffer = new byte[25000];
		while(!stop_link) {
			OutputStream o;
			synchronized(uplinkThreadFreezer) {
				o = os;
				if(o == null || (sendq.size() == 0 && !rekeyFlag)) {
					uplinkThreadFreezer.freeze();
					continue;
				}
			}
			Frame f = rekeyFlag ? generateRekeyFrame() : sendq.dequeue();
			if(f == null) {
				continue;
			}
			if(ems.dump != null) {
				ems.dump.dumpSingleLine("sending frame: " + f.dump());
			}
			int l = codec.Client_encode(sendbuffer, f);
			try {
				o.write(sendbuffer, 0, l);
				sentBytes(l);
				to_keepalive.reschedule(keepalive);
			} catch(IOException e) {
				if(f.getType() != Frame.FRAME_REKEY) {
					sendq.pushback(f);
				}
				link_close();
				continue;
			}
			if(f.getType() == Frame.FRAME_REKEY) {
				if(encryption_secret == null) {
					txd.seed(session_id, ems.config.username.toLowerCase(), ems.config.password, f.getDataBuffer(), f.getDataLength());
				} else {
					txd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
				}
				rekeyFlag = false;
			}
			int sleep = calculateSleep(f, l);
			if(sleep > 0) {
				try { Thread.sleep(sleep); } catch(InterruptedException e) {}
			}
		}
	}

	void link_close() {
		os = null;
		Socket s = link;
		link = null;
		if(s != null) {
			try { s.close(); } catch(IOException e) {}
			signalConnectionStateChanged();
		}
	}

	//---------------------------------------------------------------------------------------------

	/** stores the interval of the uplink's keepalives and announces it to the server */
	void setKeepaliveInterval(int kai) {
		if(kai == 0) {
			return;
		}
		keepalive = Math.max(MINIMUM_KEEPALIVE_INTERVAL, Math.min(MAXIMUM_KEEPALIVE_INTERVAL, kai));
		Frame f = Frame.getInstance(11);
		f.setType(Frame.FRAME_KEEPALIVE_INTERVAL);
		f.setString("" + keepalive);
		sendFrame(f);
		to_keepalive.reschedule(50);
	}

	/** the server's keepalive interval: the downlink timeout is 1.5 times it, at least 3000 more (0: the default) */
	void processKeepaliveInterval(Frame f) {
		String kai = f.getString();
		if(kai != null) {
			int ki = Misc.extractInt(kai);
			downlinkTimeout = (ki == 0) ? EMSC_SC_http.defaultDownlinkTimeout : Math.max(MINIMUM_TIMEOUT_INTERVAL, Math.max((int)(ki * 1.5), ki + 3000));
		}
	}

	/** an empty frame when nothing was sent for a while; a downlink without frames is closed */
	public void timeout(TimeOuter timeouter) {
		if(timeouter == to_keepalive) {
			if(isActive()) {
				Frame f = Frame.getInstance(0);
				f.setType(Frame.FRAME_KEEPALIVE);
				sendq.enqueue(f);
				triggerTX();
			}
		} else if(timeouter == to_downlink) {
			link_close();
		} else {
			super.timeout(timeouter);
		}
	}

	//---------------------------------------------------------------------------------------------

	void triggerTX() {
		if(uplinkThreadFreezer != null) {
			uplinkThreadFreezer.thaw();
		}
	}

	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {
		sendFrame_dump(f);
		boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if(queued) {
			triggerTX();
		}
		return queued;
	}

	public boolean isActive() {
		return link != null;
	}

	public String getServerConnectionLocalIP() {
		Socket s = link;
		if(s == null) {
			return null;
		}
		InetAddress ia = s.getLocalAddress();
		return ia.getHostAddress();
	}

	/**
	 * Gives the uplink a moment to send what is queued (the stop message), then closes.
	 */
	public void stopLink() {
		triggerTX();
		try { Thread.sleep(200); } catch(InterruptedException e) {}
		stop_link = true;
		link_close();
		triggerTX();
		if(linkThreadFreezer != null) {
			linkThreadFreezer.thaw();
		}
		sendq.stop();
		super.stopThreads();
	}

	boolean avoidServerHopping() {
		return false;
	}

	public String getProtoName() {
		return "https";
	}

	public String getAdditionalConnectionInfo() {
		return null;
	}
}
