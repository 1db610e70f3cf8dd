package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One frame per datagram in the UDP codec, which carries the session id (case of the 1st and 3rd
 * letter flagging encryption and AES) in every datagram. Every new socket announces itself to
 * the server with an empty frame.
 * It runs the threads of the https transport: the link thread opens the socket and receives, the
 * uplink thread sends the send queue.
 */
public class EMSC_SC_udp extends EMSC_SC_https {
	// no field initializers: startConnection() runs from the super constructor, before them
	volatile DatagramSocket ds;
	volatile CoDec_UDP codec;
	boolean using_credentials;

	public EMSC_SC_udp(EMS ems, Connection c, String test_server) {
		super(ems, c, test_server);
	}

	//---------------------------------------------------------------------------------------------

	/** the first of the ';'-separated representations that resolves */
	InetAddress resolve(String host) throws UnknownHostException {
		String[] h = Misc.StringSplit(host, ';');
		UnknownHostException ex = null;
		for(int i=0; i<h.length; i++) {
			try {
				return InetAddress.getByName(h[i]);
			} catch(UnknownHostException e) {
				ex = e;
			}
		}
		throw ex;
	}

	void linkThread() {
		byte[] buffer = new byte[65536];
		while(!stop_link) {
			if(ds == null) {
				challenge = null;
				if(!ems.config.follow_server_recommendations) {
					current_server = ems.config.tunnelhost;
				}
				DatagramSocket s;
				InetAddress ia;
				try {
					ia = resolve(U2.decode(current_server));
					s = new DatagramSocket();
					s.connect(ia, ems.config.tunnelport);
				} catch(UnknownHostException e) {
					ems.log.error(ems.xl.get("SC_UNKNOWN_HOST", current_server));
					stop_link = true;
					continue;
				} catch(IOException e) {
					ems.log.warn(ems.xl.get("SC_FAILED_AGAIN", current_server));
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
					continue;
				}
				CoDec_UDP cd = new CoDec_UDP();
				cd.setSessionID(session_id_connect);
				if(ems.config.getBoolean("encryption")) {
					if(ems.config.getBoolean("aes")) {
						cd.setTXDisguiser(new DisguiserAES(session_id + "uplink"));
						cd.setRXDisguiser(new DisguiserAES(session_id + "downlink"));
					} else {
						cd.setTXDisguiser(new DisguiserRandom(session_id + "uplink"));
						cd.setRXDisguiser(new DisguiserRandom(session_id + "downlink"));
					}
					cd.setCredentials(ems.config.username.toLowerCase(), ems.config.password);
				}
				using_credentials = false;
				codec = cd;
				ds = s;
				addConnectedVia(ia.getHostAddress());
				signalConnectionStateChanged();
				Frame f = Frame.getInstance(0);
				f.setType(Frame.FRAME_KEEPALIVE);
				sendq.pushback(f);
				if(!version_sent) {
					version_sent = true;
					sendVersion();
					reportConnectionMethod();
				}
				triggerTX();
			}

			DatagramSocket s = ds;
			if(s == null) {
				continue;
			}
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try {
				s.receive(p);
			} catch(IOException e) {
				if(!stop_link) {
					ems.log.warn(ems.xl.get("SC_FAILED_AGAIN", current_server));
				}
				link_close();
				if(!stop_link) {
					linkThreadFreezer.sleep(ems.config.reconnect_delay);
				}
				continue;
			}
			receivedBytes(p.getLength());
			Frame f = codec.Client_decode(buffer, p.getLength());
			if(f != null) {
				to_downlink.reschedule(downlinkTimeout);
				receiveFrame(f);
			}
		}
	}

	void uplinkThread() {
		byte[] sendbuffer = new byte[65536];
		while(!stop_link) {
			DatagramSocket s;
			synchronized(uplinkThreadFreezer) {
				s = ds;
				if(s == null || sendq.size() == 0) {
					uplinkThreadFreezer.freeze();
					continue;
				}
			}
			// after the login the codec encrypts with the credentials and the encryption secret
			if(authenticated && !using_credentials) {
				using_credentials = true;
				codec.setEncryptionSecret(encryption_secret);
				codec.startUsingCredentials();
			}
			Frame f = sendq.dequeue();
			if(f == null) {
				continue;
			}
			if(ems.dump != null) {
				ems.dump.dumpSingleLine("sending frame: " + f.dump());
			}
			int l = codec.Client_encode(sendbuffer, f);
			try {
				s.send(new DatagramPacket(sendbuffer, l));
				sentBytes(l);
				to_keepalive.reschedule(keepalive);
			} catch(IOException e) {
				sendq.pushback(f);
				link_close();
				continue;
			}
			int sleep = calculateSleep(f, l);
			if(sleep > 0) {
				try { Thread.sleep(sleep); } catch(InterruptedException e) {}
			}
		}
	}

	void link_close() {
		DatagramSocket s = ds;
		ds = null;
		if(s != null) {
			s.close();
			signalConnectionStateChanged();
		}
	}

	//---------------------------------------------------------------------------------------------

	public boolean isActive() {
		return ds != null;
	}

	public String getServerConnectionLocalIP() {
		DatagramSocket s = ds;
		if(s == null) {
			return null;
		}
		return s.getLocalAddress().getHostAddress();
	}

	public String getProtoName() {
		return "udp";
	}
}
