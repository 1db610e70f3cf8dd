/*
 * Probes one candidate server over HTTP, raw TCP ports, FTP and UDP, or over HTTP alone when it is
 * a CGI relay, and stores the results as named properties in the inherited Saveable store. getInfo
 * runs the tests in a fixed order: each returns a STATE_* code that becomes state_<protocol>, and
 * a success also records a delay and the working address. Lines the server returns go through
 * setProperty, which fills country, the parallel protocol/port arrays, name and load, and passes
 * any other addresses it finds to the optional SearchServersParallel. One shared TimeOuter closes
 * stalled sockets, so the tests must run one after another on an instance. merge combines two
 * probed records into one.
 */
package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.Misc;
import de.priritor.RC4;
import de.priritor.Saveable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.WebConnection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserRandom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * class representing a single server. first you have to setup its attributes, then
 * call {@link getInfo} which queries the server and fills in its fields.
 *
 */
public class Server extends Saveable implements TimeOutable
{
	/**
	 * Supplies logging, dump output, translated status text and ems.config; test_http returns
	 * STATE_TEMP_UNAVAIL when it is null.
	 */
	EMS ems;
	/**
	 * Read for proxy, user agent, tweaks and FTP proxy settings; the extra headers and the
	 * https_ssl flag come from ems.config instead.
	 */
	Config config;
	/**
	 * Per-protocol switches; a disabled test returns STATE_NOT_TRIED without touching the network.
	 */
	boolean enable_https;
	/**
	 * Gates every port other than 443 in test_https; port 443 needs only enable_https.
	 */
	boolean enable_https_nonstandard;
	boolean enable_http;
	boolean enable_ftp;
	boolean enable_udp;
	boolean enable_ipv6;
	boolean enable_cgir; // that's used for CGI proxies
	/**
	 * Reset to null at the start of each test_http; any non-null value at the end makes it return
	 * STATE_UNREACHABLE.
	 */
	String problem=null; // error message for test_http
	/**
	 * Every failure code is negative, which is what getInfo's "< 0" checks rely on to retry with
	 * the address instead of the name.
	 */
	public static final int STATE_UNREACHABLE = -3;
	public static final int STATE_BLOCKED = -2;
	public static final int STATE_TEMP_UNAVAIL = -1;
	public static final int STATE_NOT_TRIED = 0;

	/**
	 * The only state counted as reachable or usable; getInfo's "> 0" check on HTTPS also stops at
	 * it.
	 */
	public static final int STATE_FAIR = 2;

	/**
	 * Taken just before the request or connect; each test stores now minus this value as its
	 * *_delay.
	 */
	long http_starttime;
	long https_starttime;
	long ftp_starttime;

	/**
	 * Shared between test_udp(String,int[]) and the receiver thread it starts; ds is created fresh
	 * for every host tried.
	 */
	InetAddress udp_addr; // host to test
	DatagramSocket ds; // the receiving one (read: udp_receive_thread)
	volatile boolean udp_stop; // stop test_udp?
	/**
	 * Volatile because the sending thread writes these and the receiver thread reads them.
	 */
	volatile long udp_whensent; // timestamp of when I sent the first packet
	volatile long udp_lastsent; // timestamp of when I sent the last packet

	// these are the ports used to check whether HTTPS is working. Add more here
	// for new protocols.
	static final int[] httpsports = {443, 22, 53, 8080, 23, 25, 445, 1863,
	                                 5190, 5800, 5900, 1200, 110, 143, 993, 13, 179, 5050};
	/**
	 * The pair -33435, -33444 makes the sender cover 33435 through 33444, ten packets from two
	 * entries.
	 */
	static final int[] udpports = {10000, 500, 520, 445, 69, 53, 123, 138, 161, 162, 13,
	                               -33435, -33444};
	// these numbers=port numbers (a negative one followed by another negative one
	// means "these two and all in between")

	static final int[] random_udp_ports = {
	   54652, 42648, 49007, 39793, 62260, 43834, 14653, 59329, 38491, 62164};
	/**
	 * Each extra port is drawn independently from random_udp_ports, so both draws can be the same
	 * port.
	 */
	static final int NUM_RANDOM_UDP_PORTS = 2; // number of those beyond udpports

	/**
	 * The socket that timeout() closes when t_kill fires; set by setTimeout and cleared by
	 * cancelTimeout.
	 */
	Socket killThisSocket; // see cancelTimeout()
	TimeOuter t_kill; // avoid stalling on broken connections

	static final boolean DEBUG = true;
	/**
	 * Connect and request timeout in ms for HTTP, HTTPS and FTP.
	 */
	static final int TIMEOUT = 3000;
	static final int TIMEOUT_CGIR = 10000;
	/**
	 * test_udp turns this into 5000 / 100 = 50 polls of 100 ms while waiting for the receiver.
	 */
	static final int TIMEOUT_UDP = 5000; // and wait up to this long for UDP replies
	static final int UDP_DELAY = 40; // +n*DELAY on received packets when determining delay
	/**
	 * How long, in ms, a connected socket may stay open before timeout() closes it.
	 */
	static final int SOCKET_TIMEOUT = 10000;
	/**
	 * Payload of every probe datagram; a reply counts only if its first ';'-separated field equals
	 * it exactly.
	 */
	static final String UDP_TAG = "Eat my shorts!!";

	SearchStatus status; // optional; delivers feedback to the user on what we're doing
	SearchServersParallel ssp; // optional; if set, we're parsing other servers for server
	// information and adding these to the list as well
	RC4 rc4; // for alternativeserver records
	RC4 rc4_relays; // for cgirelay records

	/**
	 * Used by merge, which fills fields one by one through cloneFrom; nothing is set to a default
	 * here.
	 */
	Server()
	{
	}

	public Server(byte[] saved_data)
	{
		fromSaveable(saved_data);
	}

	/**
	 * Turns on four tests but sets no ems or config and no protocol/port arrays, so only fields
	 * and dump-free use fit an instance made this way.
	 */
	public Server(String address)
	{
		setString("address", address);
		setString("name", address);
		enable_udp = true;
		enable_ftp = true;
		enable_https = true;
		enable_http = true;
	}

	public Server(EMS ems, String address)
	{
		this(ems, address, ems.config);
	}

	public Server(EMS ems, String address, Config config)
	{
		this(ems, address, null, config, null);
	}

	public Server(EMS ems, String address, String ip, Config config, SearchStatus status)
	{
		this(ems, address, ip, config, status, null);
	}

	public Server(EMS ems, String address, String ip, Config config, SearchStatus status, SearchServersParallel ssp)
	{
		this(ems, address, ip, config, status, ssp, true, true, true, true, true);
	}

	/**
	 * name always keeps the given address; address takes ip when ip is given, so the useIP_*
	 * retries reach that IP.
	 */
	public Server(EMS ems, String address, String ip, Config config, SearchStatus status, SearchServersParallel ssp,
	              boolean enable_https, boolean enable_http, boolean enable_ftp,
	              boolean enable_udp, boolean enable_https_nonstandard)
	{
		this.ems = ems;

		setString("name", address);
		if(ip != null)
		{
			setString("address", ip);
		}
		else
		{
			setString("address", address);
		}
		this.config = config;
		// Empty arrays, so addProtoPort and dump can read their lengths before any protocol line
		// arrives.
		setObject("protocol", new String[0]);
		setObject("port", new int[0]);
		this.status = status;
		this.ssp = ssp;
		this.enable_https = enable_https;
		this.enable_http = enable_http;
		this.enable_ftp = enable_ftp;
		this.enable_udp = enable_udp;
		this.enable_https_nonstandard = enable_https_nonstandard;
		enable_ipv6 = ems.enable_ipv6();
		setString("country", ems != null ? ems.xl.get("unknown") : "unknown");

		// a non-U2 address containing a '/' is a CGI relay; only the CGI test applies
		if(!"U2".equals(address.substring(0, 2)) && address.indexOf('/') >= 0)
		{
			enable_cgir = true;
			this.enable_https = false;
			this.enable_http = false;
			this.enable_ftp = false;
			this.enable_udp = false;
			this.enable_https_nonstandard = false;
		}
	}

	/**
	 * Entry point when the server is probed as a task; it runs the full getInfo sequence.
	 */
	public void start()
	{
		getInfo();
	}

	/**
	 * Same condition getInfo stores as "usable", recomputed from the current states.
	 */
	public boolean isReachable()
	{
		// if I'm fair at any protocol I'll consider a server reachable
		return getInt("state_https") == STATE_FAIR || getInt("state_http") == STATE_FAIR ||
			getInt("state_ftp") == STATE_FAIR || getInt("state_udp") == STATE_FAIR ||
			getInt("state_cgir") == STATE_FAIR;
	}

	/**
	 * retrieves the server's "info.txt" and fills in the properties.
	 *
	 */
	public void getInfo()
	{
		int pi;
		if(status != null && ems != null)
		{
			status.SearchStatus_text_minor(ems.xl.get("SS_AnalyzingServer", getString("address")));
			status.SearchStatus_text_detail(ems.xl.get("SS_VerifyingHTTPReachability"));
		}
		// The value setInt returns is compared here; a negative state retries once with useIP_http
		// so the request goes to the address, and a second failure marks the server invalid.
		if(setInt("state_http", test_http(false)) < 0)
		{
			setBoolean("useIP_http", true);
			if(setInt("state_http", test_http(false)) < 0)
			{
				setBoolean("invalid", true);
			}
		}
		if(ems != null)
		{
			ems.log.debug(getString("address") + " HTTP " + getInt("state_http"));
		}

		// Ports are tried in httpsports order and the first positive state records https_port; if
		// none works, state_https keeps the last port's result, and useIP_https stays on for later
		// ports once set.
		for(pi = 0; pi < httpsports.length; pi++)
		{
			// Returning here skips FTP, UDP and CGI and leaves "usable" uncomputed.
			if(ssp != null && ssp.stop)
			{
				return;
			}
			if(status != null && ems != null)
			{
				status.SearchStatus_text_detail(ems.xl.get("SS_VerifyingHTTPSReachability", new Integer(httpsports[pi])));
			}
			// Reads ems.config.https_ssl on every port, so a port that succeeds only on the retry
			// makes later calls start with it set.
			int state_https = test_https(httpsports[pi], ems.config.https_ssl);
			if(state_https < 0)
			{
				setBoolean("useIP_https", true);
				state_https = test_https(httpsports[pi], ems.config.https_ssl);
			}
			setInt("state_https", state_https);
			if(state_https > 0)
			{
				setInt("https_port", httpsports[pi]);
				break;
			}
		}
		if(ems != null)
		{
			ems.log.debug(getString("address") + " HTTPS " + getInt("state_https"));
		}

		if(status != null && ems != null)
		{
			status.SearchStatus_text_detail(ems.xl.get("SS_VerifyingFTPReachability"));
		}
		// Same name-then-address retry as HTTP, but a second failure does not mark the server
		// invalid.
		if(setInt("state_ftp", test_ftp()) < 0)
		{
			setBoolean("useIP_ftp", true);
			if(setInt("state_ftp", test_ftp()) < 0)
			{
			}
		}
		if(ems != null)
		{
			ems.log.debug(getString("address") + " FTP " + getInt("state_ftp"));
		}

		if(status != null && ems != null)
		{
			status.SearchStatus_text_detail(ems.xl.get("SS_VerifyingUDPReachability"));
		}
		// No retry here; test_udp already tries both the name and the address.
		setInt("state_udp", test_udp());

		if(status != null)
		{
			status.SearchStatus_text_detail("");
		}

		// for CGI relays the other enable_* flags are off, so the tests above did
		// nothing and only this one does something
		if(enable_cgir)
		{
			if(status != null && ems != null)
			{
				status.SearchStatus_text_detail(ems.xl.get("SS_VerifyingCGIReachability"));
			}
			setInt("state_cgir", test_http(true));
		}

		setBoolean("usable", getInt("state_http") == STATE_FAIR ||
			getInt("state_https") == STATE_FAIR ||
			getInt("state_ftp") == STATE_FAIR ||
			getInt("state_udp") == STATE_FAIR || getInt("state_cgir") == STATE_FAIR);
	}

	/**
	 * adds a new protocol to this server. Port is given because it is being added
	 * already in correlation to the protocol.
	 * @param newprotocol New protocol
	 * @param newport Port belonging to the protocol
	 */
	public void addProtoPort(String newprotocol, int newport)
	{
		// Grows both arrays by one and appends at the same index, keeping protocol[i] paired with
		// port[i].
		String[] protocol = (String[])getObject("protocol");
		int[] port = (int[])getObject("port");
		String[] nproto = new String[protocol.length + 1];
		int[] nport = new int[port.length + 1];
		System.arraycopy(protocol, 0, nproto, 0, protocol.length);
		System.arraycopy(port, 0, nport, 0, port.length);
		nproto[protocol.length] = newprotocol;
		nport[port.length] = newport;
		setObject("protocol", nproto);
		setObject("port", nport);
	}

	/**
	 * In cgir mode a name such as host/path/x is split: address becomes host, the request goes to
	 * /path/x and useIP_http is forced; a plain HTTP test skips names that contain '/'.
	 */
	int test_http(boolean cgir)
	{
		if(ems == null)
		{
			return STATE_TEMP_UNAVAIL;
		}
		int timeout = TIMEOUT;
		problem = null;
		if(cgir)
		{
			timeout = TIMEOUT_CGIR;
		}
		String uri = "info.txt";
		String name = getString("name");
		int slashpos = name.indexOf('/');
		if(slashpos >= 0)
		{
			if(!cgir)
			{
				return STATE_NOT_TRIED;
			}
			if(!enable_cgir)
			{
				return STATE_NOT_TRIED;
			}
			setBoolean("useIP_http", true);
			setString("address", name.substring(0, slashpos));
			uri = name.substring(slashpos + 1);
		}
		else
		{
			if(!enable_http)
			{
				return STATE_NOT_TRIED;
			}
		}
		ems.log.debug("getting /" + uri + " from " + name + " (" + getString("address") + ")");
		WebConnection wc = new WebConnection(ems.log, ems.dump);
		// The proxy is used only when both host and a non-zero port are set; authentication is
		// added only when a user is set.
		if(config.getString("proxyhost") != null && config.getInt("proxyport") != 0)
		{
			wc.setProxy(config.getString("proxyhost"), config.getInt("proxyport"));
			if(config.getString("proxyuser") != null)
			{
				wc.setProxyAuth(config.getString("proxyuser"),
				                config.getString("proxypass"),
				                config.getString("proxydomain"),
				                config.getString("proxyauth"));
			}
		}
		if(config.getString("useragent") != null)
		{
			wc.setUserAgent(config.getString("useragent"));
		}
		wc.fool_pix(config.getBoolean("fool_pix"));

		wc.setProtocol("http");
		wc.setURI("/" + uri);
		String host = getString("name");
		if(getBoolean("useIP_http"))
		{
			host = getString("address");
		}

		wc.setTarget(U2.decode(host), 80);
		wc.setMethod("GET");
		// HTTP/1.0 with Connection: close, so the page is read until the server closes the socket.
		wc.setHTTP10();

		Map headers = new HashMap();
		headers.put("Connection", "close");
		wc.setHeaders(headers);

		String[] ah = ems.config.headers;
		if(ah != null)
		{
			wc.setAdditionalHeaders(ah);
		}

		// Tweaks are not applied to CGI relay requests.
		if(!cgir)
		{
			wc.setTweaks(config.getString("tweaks"));
		}
		http_starttime = System.currentTimeMillis();
		try
		{
			wc.request(timeout);
		}
		catch(UnknownHostException e)
		{
			// this is very bad.
			ems.log.debug("unknown host " + host);
			return STATE_UNREACHABLE;
		}
		catch(Exception e)
		{
			return STATE_UNREACHABLE;
		}

		// 590 maps to STATE_TEMP_UNAVAIL; e.g. 302 gives STATE_BLOCKED and 404 gives
		// STATE_UNREACHABLE.
		int ec = wc.errcode();
		if(ec == 590)
		{
			return STATE_TEMP_UNAVAIL;
		}
		if(ec < 200 || ec > 399)
		{
			return STATE_UNREACHABLE;
		}
		if(ec >= 300)
		{
			return STATE_BLOCKED; // quasi-blocked; redirect to somewhere else
		}
		// Arms the SOCKET_TIMEOUT killer; when it closes the socket, readLine throws an
		// IOException and problem becomes "I/O error".
		Socket s = wc.getSocket();
		// timeout here; reading the info page can stall forever.
		// close the socket in this case
		setTimeout(s);
		int count = 0;
		try
		{
			// parse the page up to an "end" line
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while((line = in.readLine()) != null)
			{
				// Drops everything from the first '\r' on, so CRLF pages compare equal to "end".
				int rpos = line.indexOf('\r');
				if(rpos >= 0)
				{
					line = line.substring(0, rpos);
				}
				if(line.equalsIgnoreCase("end"))
				{
					break;
				}
				// The relay line is still parsed as a key/value line below if it qualifies.
				if(line.indexOf("There is a relay server available here as well.") >= 0)
				{
					extractRelay(line);
				}
				// this line has property data
				int pos = line.indexOf(':');
				// a colon after a space is not a key separator
				int poss = line.indexOf(' ');
				// "load: 3" has its colon at 4 and first space at 5, so it is kept; "Some text: x"
				// has a space before the colon and is skipped, as is any line with no space at
				// all, because poss is then -1.
				if(pos < 0 || poss < pos)
				{
					continue;
				}
				String key = line.substring(0, pos).toLowerCase();
				// skip spaces
				pos++;
				while(line.charAt(pos) == ' ')
				{
					pos++;
				}
				String value = line.substring(pos);

				setProperty(key, value);
				// Counts accepted property lines for the five-line minimum below.
				count++;
			}
			s.close();
		}
		catch(java.net.UnknownHostException e)
		{
			problem = "Cannot resolve " + host;
		}
		catch(IOException e)
		{
			problem = "I/O error";
		}
		catch(Exception e)
		{
			problem = "see stack trace";
			e.printStackTrace();
		}
		finally
		{
			cancelTimeout();
		}
		// fewer than 5 properties means the page is unusable, unless a CGI relay
		// named its backend server
		if(count < 5)
		{
			if(!cgir || getString("cgir_backend_server") == null)
			{
				problem = "info page mangled";
			}
		}
		if(problem != null)
		{
			if(DEBUG)
			{
				ems.log.debug("  problem code=" + problem);
			}
			return STATE_UNREACHABLE;
		}
		// A relay's address is replaced by the backend name in parentheses; a plain HTTP success
		// records the host string that worked.
		if(cgir)
		{
			setLong("cgir_delay", System.currentTimeMillis() - http_starttime);
			setString("address", "(" + getString("cgir_backend_server") + ")");
		}
		else
		{
			setLong("http_delay", System.currentTimeMillis() - http_starttime);
			setString("http_working_address", host);
		}
		return STATE_FAIR;
	}

	/**
	 * handles the line "<A HREF="http[s]://ip[:port][/something]">"
	 */
	private void extractRelay(String line)
	{
		String s1 = "<A HREF=\"";
		String s2 = "\">";
		String s1a = "<A HREF=\"http://";
		int pos = line.indexOf(s1a);
		if(pos < 0)
		{
			s1a = s1;
			pos = line.indexOf(s1);
		}
		if(pos < 0)
		{
			return;
		}
		pos += s1a.length();
		// Finds the first closing quote-bracket anywhere in the line; if it is not after the
		// opening text, nothing is added.
		int pos2 = line.indexOf(s2);
		if(pos2 <= pos)
		{
			// isn't much of a good relay, is it?
			return;
		}
		String addr = line.substring(pos, pos2);
		if(ssp != null)
		{
			ssp.addAddress(addr);
		}
	}

	/**
	 * A ';'-separated host list is tried in order until one gives STATE_FAIR; otherwise the last
	 * host's state is returned.
	 */
	int test_https(int port, boolean use_ssl)
	{
		if(!enable_https)
		{
			return STATE_NOT_TRIED;
		}
		if(port != 443 && !enable_https_nonstandard)
		{
			return STATE_NOT_TRIED;
		}
		if(ems == null)
		{
			return STATE_TEMP_UNAVAIL;
		}
		String host = getString("name");
		if(getBoolean("useIP_https"))
		{
			host = getString("address");
		}
		String[] h = Misc.StringSplit(host, ';');
		if(h.length > 1)
		{
			int state = STATE_UNREACHABLE;
			for(int i = 0; i < h.length; i++)
			{
				if(ssp != null)
				{
					if(ssp.stop)
					{
						break;
					}
				}
				host = h[i];
				state = _test_https(host, port, use_ssl);
				if(state == STATE_FAIR)
				{
					break;
				}
			}
			return state;
		}
		else
		{
			return _test_https(host, port, use_ssl);
		}
	}

	/**
	 * test whether a host is HTTPS;
	 * @param use_ssl set on the retry; if the test succeeds with it set, "https_ssl" is stored in the config.
	 */
	int _test_https(String host, int port, boolean use_ssl)
	{
		// without tweaks, connect directly unless an HTTP proxy is configured and
		// the port is 443; otherwise tunnel through the proxy with CONNECT.

		Socket s = null;
		// "none" counts as no tweaks only for choosing between a direct connect and the proxy
		// path.
		String tweaks = config.getString("tweaks");
		if(tweaks != null && "none".equals(tweaks))
		{
			tweaks = null;
		}
		String pt = config.getString("proxytype");
		if(pt == null)
		{
			pt = "http";
		}
		else
		{
			pt = pt.toLowerCase();
		}
		// Example: port 22 with an HTTP proxy configured connects directly, and so does port 443
		// with no proxy or a non-HTTP proxy type; only port 443 through an HTTP proxy, or any
		// tweaks, uses CONNECT.
		if(tweaks == null && (port != 443 || !pt.startsWith("http") ||
			config.getString("proxyhost") == null || config.getInt("proxyport") == 0))
		{
			try
			{
				InetAddress addr = InetAddress.getByName(U2.decode(host));
				SocketAddress sa = new InetSocketAddress(addr, port);
				s = new Socket();
				https_starttime = System.currentTimeMillis();
				s.connect(sa, TIMEOUT);
			}
			catch(UnknownHostException e)
			{
				return STATE_UNREACHABLE;
			}
			catch(IOException e)
			{
				return STATE_UNREACHABLE;
			}
			catch(Exception e)
			{
				return STATE_TEMP_UNAVAIL;
			}
			finally
			{
				// Clears any timer left from an earlier test; this branch arms none itself.
				cancelTimeout();
			}
		}
		else
		{
			WebConnection wc = new WebConnection(ems.log, ems.dump);
			wc.setProxy(config.getString("proxyhost"), config.getInt("proxyport"));
			if(config.getString("proxyuser") != null)
			{
				wc.setProxyAuth(config.getString("proxyuser"),
				                config.getString("proxypass"),
				                config.getString("proxydomain"),
				                config.getString("proxyauth"));
			}
			wc.fool_pix(config.getBoolean("fool_pix"));

			wc.setTarget(U2.decode(host), port);
			wc.setProtocol("https");
			wc.setMethod("CONNECT");
			wc.setHTTP10();
			String[] ah = ems.config.headers;
			if(ah != null)
			{
				wc.setAdditionalHeaders(ah);
			}
			wc.setTweaks(config.getString("tweaks"));

			https_starttime = System.currentTimeMillis();
			try
			{
				wc.request(TIMEOUT);
			}
			catch(UnknownHostException e)
			{
				// this is very bad.
				ems.log.debug("unknown host " + getString("name"));
				return STATE_UNREACHABLE;
			}
			catch(Exception e)
			{
				return STATE_UNREACHABLE;
			}

			// Unlike test_http, an errcode of 0 passes here and the proxy's socket is used.
			int ec = wc.errcode();
			if(ec != 0)
			{
				if(ec == 590)
				{
					return STATE_TEMP_UNAVAIL;
				}
				if(ec < 200 || ec > 399)
				{
					return STATE_UNREACHABLE;
				}
				if(ec >= 300)
				{
					return STATE_BLOCKED; // quasi-blocked; redirect to somewhere else
				}
			}
			s = wc.getSocket();
		}

		// Guards the id exchange and the read loop with SOCKET_TIMEOUT.
		setTimeout(s);

		try
		{
			// send a random server id; the server answers with its info block,
			// encrypted with that id as the seed.

			// a server id consists of 9-12 random lowercase letters, 5-7 of which are
			// replaced by digits whose sum is a multiple of 10.
			Random r = Misc.getRandom();
			// Example with dc=5: random digits 3, 8, 1, 4 leave mod at 6, so the last digit is
			// 10-6=4 and the digits sum to 20; with mod 0 the result 58 is above '9' and becomes
			// '0'.
			int len = 9 + r.nextInt(4); // we choose 9-12 here
			int dc = 5 + r.nextInt(3); // and a number of 5-7 digits to put into those places

			byte[] sid = new byte[len + 1];
			// The zero byte is sent with the id but left out of the seed string.
			sid[len] = 0; // terminator

			for(int i = 0; i < len; i++)
			{
				sid[i] = (byte)(97 + r.nextInt(26)); // 97=a, 98=b, 99=c, 100=d,..
			}

			// now put the checksum digits into the server id
			// the last digit is 10-(the sum over all other digits) MOD 10
			int mod = 0;
			while(dc > 0)
			{
				byte num;
				int ra;

				if(dc > 1)
				{
					ra = r.nextInt(10);
					mod = (mod + ra) % 10;
					num = (byte)(48 + ra);
				}
				else
				{
					// this is the last digit, so calculate it instead of chance
					num = (byte)(48 + ((10 - mod)));
					if(num > 57)
					{
						// it was 10, now it's 0
						num = 48;
					}
				}
				dc--;
				// position of that digit; if it hits a position that already holds a
				// digit then we have to retry.
				int pos;
				// Picks again until it hits a letter, so digits never overwrite each other; at
				// most 7 digits in at least 9 places means a free place always exists.
				do
				{
					pos = r.nextInt(len);
				}
				while(sid[pos] >= 48 && sid[pos] <= 57);
				sid[pos] = num;
			}
			String seed = new String(sid, 0, sid.length - 1, "US-ASCII");

			OutputStream os = s.getOutputStream();
			os.write(sid);
			InputStream is = s.getInputStream();

			byte[] buffer = new byte[65536];

			int pos = 0; // if we've received something, we want to keep it

			// Reads until the 64 KB buffer is full, the stream ends, or a read fails, which
			// includes the timer closing the socket.
			while(pos < buffer.length)
			{
				int b = 0;
				try
				{
					b = is.read(buffer, pos, buffer.length - pos);
				}
				catch(IOException e)
				{
					// probably timeout
					b = 0;
				}
				if(b <= 0)
				{
					break;
				}
				pos += b;
			}
			s.close();
			// Fewer than 100 bytes counts as no answer; the first such failure reruns test_https
			// with use_ssl set, which repeats the gating and host list with a fresh id.
			if(pos < 100)
			{
				if(use_ssl)
				{
					return STATE_UNREACHABLE;
				}
				else
				{
					// retry once with use_ssl set
					return test_https(port, true);
				}
			}
			// now I have my answer..
			Disguiser d = new DisguiserRandom(seed);
			d.decrypt(buffer, 0, pos);
			String info = new String(buffer, 0, pos, "UTF-8");
			StringTokenizer st = new StringTokenizer(info, "\r\n");
			while(st.hasMoreTokens())
			{
				String line = st.nextToken();
				while(line.charAt(0) == '\r' || line.charAt(0) == '\n')
				{
					line = line.substring(1);
				}
				// Any line with a colon becomes a property; unlike test_http there is no space
				// rule and no minimum count.
				int dpos = line.indexOf(':');
				if(dpos >= 0)
				{
					String key = line.substring(0, dpos).toLowerCase();
					dpos++;
					while(dpos < line.length() && line.charAt(dpos) == ' ')
					{
						dpos++;
					}
					String value = line.substring(dpos);
					setProperty(key, value);
				}
			} // end while more tokens
		}
		catch(IOException e)
		{
			if(use_ssl)
			{
				return STATE_UNREACHABLE;
			}
			else
			{
				// see comment above
				return test_https(port, true);
			}
		}
		// if we come to this point, the server has replied properly
		if(use_ssl)
		{
			// Stores, saves and publishes the flag once, so later ports and later sessions start
			// with use_ssl set.
			if(!ems.config.https_ssl)
			{
				ems.config.setBoolean("https_ssl", true);
				// store that information so the next tests start with it
				ems.config.saveParamsToFile();
				ems.config.publish();
			}
		}

		setLong("https_delay", System.currentTimeMillis() - https_starttime);
		setString("https_working_address", host);
		return STATE_FAIR;
	}

	/** tries each ';'-separated address until FTP works **/
	int test_ftp()
	{
		// Records ftp_working_address for the first host that works; a stop request ends the loop
		// with the last result.
		if(!enable_ftp)
		{
			return STATE_NOT_TRIED;
		}
		String host = getString("name");
		if(getBoolean("useIP_ftp"))
		{
			host = getString("address");
		}
		String[] a = Misc.StringSplit(host, ';');
		int retval = STATE_UNREACHABLE;
		for(int i = 0; i < a.length; i++)
		{
			if(ssp != null)
			{
				if(ssp.stop)
				{
					break;
				}
			}
			retval = _test_ftp(a[i]);
			if(retval == STATE_FAIR)
			{
				setString("ftp_working_address", a[i]);
				break;
			}
		}
		return retval;
	}

	/**
	 * logs in with the test account, sends SYST and quits.
	 */
	int _test_ftp(String host)
	{
		// A null decoded host gives STATE_NOT_TRIED; with an FTP proxy set, e.g. host h, the login
		// goes to the proxy port as user unregistered@h.
		host = U2.decode(host);
		if(host == null)
		{
			return STATE_NOT_TRIED;
		}
		String user = "unregistered";
		String pass = "unregistered";
		int port = 21;
		if(config.ftpproxy != null && config.ftpproxyport != 0)
		{
			user = user + "@" + host;
			host = config.ftpproxy;
			port = config.ftpproxyport;
		}
		try
		{
			InetAddress addr = InetAddress.getByName(host);
			SocketAddress sa = new InetSocketAddress(addr, port);
			Socket s = new Socket();
			if(ems != null)
			{
				ems.log.debug("test_ftp: connecting to " + host + " port " + port);
			}
			ftp_starttime = System.currentTimeMillis();
			s.connect(sa, TIMEOUT);
			// Armed only after the connect, which has its own TIMEOUT.
			setTimeout(s);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream os = s.getOutputStream();

			String line;
			// read initial greeting
			line = in.readLine();
			// A line whose fourth character is '-' continues, e.g. "220-Welcome", and the first
			// other line, e.g. "220 Ready", ends the reply; a line shorter than four characters
			// throws and lands in the generic catch.
			while(line != null)
			{
				if(line.charAt(3) != '-')
				{
					break; // this is the last line
				}
				else
				{
					line = in.readLine();
				}
			}
			if(line == null)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "no greeting");
				}
				return STATE_TEMP_UNAVAIL;
			}
			if(ems != null)
			{
				ems.log.debug("test_ftp reply: " + line);
			}
			// The code is read from the final line of the reply.
			if(Misc.extractInt(line) != 220)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "no 220 greeting");
				}
				return STATE_TEMP_UNAVAIL;
			}

			// send user
			if(ems != null)
			{
				ems.log.debug("test_ftp sending user " + user);
			}
			os.write(("user " + user + "\r\n").getBytes("US-ASCII"));
			line = in.readLine();
			while(line != null)
			{
				if(line.charAt(3) != '-')
				{
					break; // this is the last line
				}
				else
				{
					line = in.readLine();
				}
			}
			if(line == null)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "continuation line but no ending line");
				}
				return STATE_TEMP_UNAVAIL;
			}
			if(ems != null)
			{
				ems.log.debug("test_ftp reply: " + line);
			}
			if(Misc.extractInt(line) != 331)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "no 331 reply");
				}
				return STATE_TEMP_UNAVAIL;
			}

			// send pass
			if(ems != null)
			{
				ems.log.debug("test_ftp sending password " + pass);
			}
			os.write(("pass " + pass + "\r\n").getBytes("US-ASCII"));
			line = in.readLine();
			while(line != null)
			{
				if(line.charAt(3) != '-')
				{
					break; // this is the last line
				}
				else
				{
					// Continuation lines of the login reply are taken as server properties.
					_ftp_server_info(line);
					line = in.readLine();
				}
			}
			if(line == null)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "no proper reply to login attempt");
				}
				return STATE_TEMP_UNAVAIL;
			}
			if(ems != null)
			{
				ems.log.debug("test_ftp reply: " + line);
			}
			if(Misc.extractInt(line) != 230)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "no 230 reply to PASS");
				}
				return STATE_TEMP_UNAVAIL;
			}

			// send syst
			if(ems != null)
			{
				ems.log.debug("test_ftp sending SYST command");
			}
			os.write("syst\r\n".getBytes("US-ASCII"));
			line = in.readLine();
			while(line != null)
			{
				if(line.charAt(3) != '-')
				{
					break; // this is the last line
				}
				else
				{
					line = in.readLine();
				}
			}
			if(line == null)
			{
				cancelTimeout();
				if(ems.dump != null)
				{
					ems.dump.dumpSingleLine("FTP " + host, "SYST continuation but no terminating line");
				}
				return STATE_TEMP_UNAVAIL;
			}
			else
			{
				// OK, SYST successful.
				// now let's extract the host name, if one is offering.
				int idx;
				// The SYST code is not checked; a reply like "215 UNIX Type: L8 Name: foo" sets
				// name to "foo".
				if((idx = line.indexOf("UNIX ")) >= 0)
				{
					String likely_name = line.substring(idx + 5);
					if((idx = likely_name.indexOf("Name: ")) >= 0)
					{
						setString("name", likely_name.substring(idx + 6));
					}
				}
			}
			// send quit
			if(ems != null)
			{
				ems.log.debug("test_ftp sending quit");
			}
			os.write("quit\r\n".getBytes("US-ASCII"));
			s.close();
			if(ems != null)
			{
				ems.log.debug("test_ftp successful!");
			}
		}
		catch(java.net.UnknownHostException e)
		{
			if(ems.dump != null)
			{
				ems.dump.dumpSingleLine("FTP " + host, "unable to resolve host name");
			}
			return STATE_UNREACHABLE;
		}
		catch(IOException e)
		{
			if(ems.dump != null)
			{
				ems.dump.dumpSingleLine("FTP " + host, "IOException (timeout?)");
			}
			return STATE_UNREACHABLE;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(ems.dump != null)
			{
				ems.dump.dumpSingleLine("FTP " + host, "Exception");
			}
			return STATE_TEMP_UNAVAIL;
		}
		finally
		{
			cancelTimeout();
		}
		// The delay covers connect, login, SYST and QUIT together.
		setLong("ftp_delay", System.currentTimeMillis() - ftp_starttime);
		return STATE_FAIR;
	}

	/**
	 * For "230-Load: 12" it skips the four code characters and spaces, then sets property "load"
	 * to "12"; a line without a colon after that point is ignored.
	 */
	void _ftp_server_info(String line)
	{
		int pos;
		for(pos = 4; pos < line.length() && line.charAt(pos) == ' '; pos++)
		{
			;
		}
		int col = line.indexOf(':', pos);
		if(col > 0)
		{
			String key = line.substring(pos, col);
			pos = col + 1;
			while(pos < line.length() && line.charAt(pos) == ' ')
			{
				pos++;
			}
			String value = line.substring(pos);
			setProperty(key.toLowerCase(), value);
		}
	}

	/**
	 * removes duplicates from a string array, keeping the first occurrence.
	 */
	String[] remove_duplicates(String[] data)
	{
		// Quadratic pairwise compare; ["a","b","a"] becomes ["a","b"], first order kept.
		boolean[] ignore = new boolean[data.length];
		// mark those elements for removal that occur more than once
		for(int i = 0; i < data.length - 1; i++)
		{
			for(int j = i + 1; j < data.length; j++)
			{
				if(!ignore[i] && !ignore[j])
				{
					if(data[i].equals(data[j]))
					{
						ignore[j] = true;
					}
				}
			}
		}
		// build a new array that includes all non-duplicates
		int n = 0;
		for(int i = 0; i < data.length; i++)
		{
			if(!ignore[i])
			{
				n++;
			}
		}
		String[] x = new String[n];
		int j = 0;
		for(int i = 0; i < data.length && j < x.length; i++)
		{
			if(!ignore[i])
			{
				x[j++] = data[i];
			}
		}
		return x;
	}

	/**
	 * used internally to call test_udp with the standard ports plus a few random ones.
	 */
	int test_udp() {
		int[] ports_to_try;
		// With 13 table entries plus 2 random ports the array has 15 entries, the range pair
		// counting as two.
		int n = udpports.length + NUM_RANDOM_UDP_PORTS;
		ports_to_try = new int[n];
		System.arraycopy(udpports, 0, ports_to_try, 0, udpports.length);
		int i = udpports.length;
		while(i < ports_to_try.length)
		{
			int which = Misc.getRandom().nextInt(random_udp_ports.length);
			ports_to_try[i++] = random_udp_ports[which];
		}
		return test_udp(ports_to_try);
	}

	/**
	 * tests UDP on a single specified port.
	 */
	public int test_udp(int port)
	{
		int[] try_these_udpports = new int[1];
		try_these_udpports[0] = port;
		return test_udp(try_these_udpports);
	}

	/**
	 * tests UDP on both the name and the address of this server; the first one
	 * that works wins.
	 */
	int test_udp(int[] udpports)
	{
		// udp_port is zeroed so a stale port from an earlier run is not read as success.
		if(!enable_udp)
		{
			setInt("udp_port", 0); // to be on the safe side
			return STATE_NOT_TRIED;
		}
		// not only send to name or IP but to both
		String host = getString("name") + ";" + getString("address");

		// don't try $name[;$name] twice
		String[] ex = Misc.StringSplit(host, ';');
		ex = remove_duplicates(ex);
		int stat = STATE_UNREACHABLE;
		for(int i = 0; i < ex.length; i++)
		{
			if(ssp != null)
				if(ssp.stop)
					break;
			stat = test_udp(ex[i], udpports);
			if(stat == STATE_FAIR)
				return stat;
		}
		return stat;
	}

	/**
	 * sends the UDP tag to every given port of the host while a separate thread
	 * collects the replies; only replies from the resolved IP count.
	 */
	int test_udp(String host, final int[] udpports)
	{
		// Each call makes a new socket and receiver thread; udp_port and udp_stop are reset before
		// the thread starts so it cannot see old values.
		String ahost = host;
		host = U2.decode(host);
		try
		{
			udp_addr = InetAddress.getByName(host);
		}
		catch(UnknownHostException e)
		{
			return STATE_TEMP_UNAVAIL;
		}
		try
		{
			ds = new DatagramSocket();
		}
		catch(SocketException e)
		{
			return STATE_TEMP_UNAVAIL;
		}
		Thread test = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					test_udp_receive();
				}
				catch(Exception e)
				{
					ems.barf("Server.test_udp", e);
				}
			}
		}
								);
		setInt("udp_port", 0);
		udp_stop = false;
		test.setName("Server test_udp");
		test.start();
		// now pump the packets out there..

		// remember when I sent the FIRST one to compute delays later
		udp_whensent=System.currentTimeMillis();
		for(int i = 0; i < udpports.length; i++)
		{
			if(ssp != null)
				if(ssp.stop)
				{
					udp_stop = true;
					break;
				}
			int sport = udpports[i];
			int eport = 0;
			// A negative entry takes the next entry as the range end, so -33435, -33444 sends to
			// 33435 through 33444.
			if(sport < 0)
			{
				sport = -sport;
				i++;
				eport = udpports[i];
				if(eport < 0)
					eport = -eport;
			}
			else
				eport = sport;
			for(int p = sport; p <= eport; p++)
			{
				byte[] data = null;
				try
				{
					data = UDP_TAG.getBytes("US-ASCII");
				}
				catch(java.io.UnsupportedEncodingException e)
				{
				}
				DatagramPacket dp = new DatagramPacket(data, 0, data.length, udp_addr, p);
				try
				{
					ds.send(dp);
					// One packet every UDP_DELAY ms: the default 23 packets (11 single ports, 10
					// in the range, 2 random) take about 920 ms to send.
					Thread.sleep(UDP_DELAY);
				}
				catch(InterruptedException e)
				{
				}
				catch(IOException e)
				{
				}
			}
		}
		udp_lastsent = System.currentTimeMillis();
		// Waits up to 50 × 100 ms, ending early when the receiver sets udp_stop.
		int count = TIMEOUT_UDP / 100;
		while(!udp_stop)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
			count--;
			if(count <= 0)
			{
				udp_stop = true;
			}
		}
		// Closing the socket makes the receiver's blocked receive throw and end its loop; the 100
		// ms pause gives it time to store udp_port before it is read.
		ds.close(); // end udp_receive thread as well
		try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
		}
		if(getInt("udp_port") != 0)
		{
			if(ems != null)
			{
				ems.log.debug("test_udp successful! Port=" + getInt("udp_port"));
			}
			setString("udp_working_address", host);
			return STATE_FAIR;
		}
		else
		{
			return STATE_UNREACHABLE;
		}
	}

	/**
	 * Runs on its own thread; results go into the store only after the loop, so a better port
	 * arriving later can still replace the current best.
	 */
	void test_udp_receive()
	{
		try
		{
			ds.setSoTimeout(TIMEOUT_UDP);
		}
		catch(SocketException e)
		{
		}
		int ppos;
		int i;
		byte[] data = new byte[1500];
		DatagramPacket dp = new DatagramPacket(data, data.length);
		long start = System.currentTimeMillis();
		long lowest_delay_so_far=999999999;
		int best_port_so_far=0; // only stored once receiving is over
		receive_loop:
		for(long now = start; !udp_stop && now - start < TIMEOUT_UDP; now = System.currentTimeMillis())
		{
			try
			{
				// Blocks up to TIMEOUT_UDP; a timeout or the sender closing ds throws, and setting
				// udp_stop here also ends the sender's wait.
				ds.receive(dp);
				if(ems != null)
				{
					ems.log.debug("received UDP packet");
				}
			}
			catch(IOException e)
			{
				udp_stop = true;
				// timeout or closed socket
				break;
			}
			// Replies shorter than the tag cannot carry it and are skipped.
			if(dp.getLength() < UDP_TAG.length())
			{
				if(ems != null)
				{
					ems.log.debug("(wrong length though)");
				}
				continue;
			}
			try
			{
				String dps = new String(dp.getData(), dp.getOffset(), dp.getLength(), "US-ASCII");
				// Reply layout is tag;name;address;address..., with the name and extra addresses
				// handled below.
				String[] a = Misc.StringSplit(dps, ';');
				if(UDP_TAG.equals(a[0]))
				{
					InetAddress ia = dp.getAddress();
					// Only replies whose source IP equals the probed address count.
					if(udp_addr.getHostAddress().equals(ia.getHostAddress()))
					{
						int udpp = dp.getPort();
						if(ems != null)
						{
							ems.log.debug("received UDP tag on port " + udpp);
						}

						// the port whose packet arrives with the lowest delay wins. Since the
						// packets were sent UDP_DELAY ms apart, the delay is corrected by
						// ppos * UDP_DELAY, ppos being the port's position in the send order.

						// find the position of the port among the ones we tried
						ppos=0;
						// Examples: a reply from port 520 gives ppos 2, so 80 ms is subtracted;
						// from 33437, the 11 single ports before the range plus 33435 and 33436
						// give ppos 13, so 520 ms is subtracted.
						for(i=0; i<udpports.length; )
						{
							if(udpports[i]<0) // negative entry means port range
							{
								for(int p=-udpports[i]; p < -udpports[i+1]; p++)
								{
									if(udpp == p)
									{
										i=999999; // TERMINATE the search
										break;
									}
									ppos++; // count distance from beginning
								}
								i++; // adv past range
								i++; // plus adv next step
								continue;
							}
							if(udpp == udpports[i])
							{
								ppos=i;
								break; // found
							}
							ppos++; // if not found here, it's farther away
							i++;
						}
						long delay=System.currentTimeMillis()-udp_whensent;
						delay-=(UDP_DELAY*ppos); // UDP packets can/will arrive in different order
						if(delay<lowest_delay_so_far)
						{
							lowest_delay_so_far=delay;
							best_port_so_far=udpp; // don't store the result now,
							// a port with lower delay can still show up
						}
						else
						{
							// Once sending is over and more than the best delay has passed since
							// the last send, a slower reply ends the wait; with a best of 120 ms
							// that is 120 ms after udp_lastsent.
							if(udp_lastsent>0 && udp_lastsent+lowest_delay_so_far < now)
							{
								// sending has finished and the best delay has passed,
								// so no lower one is coming anymore
								break receive_loop;
							}
						}
					}
					else
					{
						if(ems != null)
						{
							ems.log.debug("received UDP tag from wrong source!");
						}
						continue;
					}
					// Runs for every accepted reply, not only the one with the best delay.
					if(a.length > 1)
					{
						setString("name", a[1]);
					}
					if(ssp != null)
					{
						for(i = 2; i < a.length; i++)
						{
							ssp.addAddress(a[i]);
						}
					}
				}
				else
				{
					if(ems != null)
					{
						ems.log.debug("received bad UDP packet");
					}
				}
			}
			catch(UnsupportedEncodingException e)
			{
			}
		}
		// Nothing is stored without an accepted reply, so udp_port stays 0 and test_udp reports
		// STATE_UNREACHABLE.
		if(best_port_so_far>0)
		{
			setLong("udp_delay", lowest_delay_so_far);
			setInt("udp_port", best_port_so_far);
		}
	}

	/**
	 * Keys arrive lowercased from every parser; unknown keys are ignored.
	 */
	void setProperty(String key, String value)
	{
		if("country".equals(key))
		{
			setString("country", value);
		}
		else if("protocol".equals(key))
		{
			// "protocol: tcp 443" adds tcp/443; a non-numeric port is stored as 0 and a value with
			// fewer than two words is dropped.
			String[] s = Misc.StringSplitWhitespace(value);
			if(s.length < 2)
			{
				return;
			}
			int port = 0;
			try
			{
				port = Integer.parseInt(s[1]);
			}
			catch(NumberFormatException e)
			{
			}
			addProtoPort(s[0], port);
		}
		else if("ip".equals(key))
		{
			// the IP the server reports replaces the stored address
			String address = getString("address");
			if(address != null)
			{
				address += ";" + value;
			}
			else
			{
				address = value;
			}
			setString("address", value);
		}
		else if("name".equals(key))
		{
			setString("name", value);
		}
		else if("alternativeserverkey".equals(key))
		{
			// The RC4 key is the value joined to a fixed suffix; the same scheme keys cgirelay
			// below.
			rc4 = new RC4(value + "Go stuff yourself!");
		}
		else if("alternativeserver".equals(key))
		{
			if(rc4 == null)
			{
				// no key received yet
			}
			else
			{
				value = unmangle_string(rc4, value);
				if(value == null)
				{
				}
				else
				{
					// Decrypted layout is colon-separated: field 0 an IPv4 address, field 2 a host
					// name, field 4 an IPv6 address written with '-' for ':'; e.g. "fe80--1" is
					// added as "fe80::1".
					String[] parts = Misc.StringSplit(value, ':');
					String ip = null, hostname = null, ipv6 = null;
					if(parts.length > 0 && ssp != null)
					{
						ip = parts[0];
						if(parts.length > 2)
						{
							hostname = parts[2];
							if(parts.length > 4)
							{
								ipv6 = parts[4];
							}
						}
						ssp.addAddress(ip);
						if(hostname != null && hostname.length() > 0)
						{
							ssp.addAddress(hostname);
						}
						if(enable_ipv6)
						{
							if(ipv6 != null && ipv6.length() > 0)
							{
								ipv6 = ipv6.replace('-', ':');
								ssp.addAddress(ipv6);
							}
						}
					}
				}
			}
		}
		else if("alternative".equals(key))
		{
			// Same field layout as alternativeserver but in plain text, and the IP is added even
			// without ssp checks on its length.
			String[] parts = Misc.StringSplit(value, ':');
			String ip = null, hostname = null, ipv6 = null;
			if(parts.length > 0)
			{
				ip = parts[0];
				if(parts.length > 2)
				{
					hostname = parts[2];
					if(parts.length > 4)
					{
						ipv6 = parts[4];
					}
				}
			}
			if(ssp != null) // it should be not null
			{
				if(ip != null)
				{
					ssp.addAddress(ip);
				}
				if(hostname != null)
				{
					ssp.addAddress(hostname);
				}
				if(enable_ipv6)
				{
					if(ipv6 != null && ipv6.length() > 0)
					{
						ipv6 = ipv6.replace('-', ':');
						ssp.addAddress(ipv6);
					}
				}
			}
		}
		else if("cgirelaykey".equals(key))
		{
			rc4_relays = new RC4(value + "Go stuff yourself!");
		}
		else if("cgirelay".equals(key))
		{
			// Decrypted only when a cgirelaykey came first; otherwise the value is used as is.
			String relay = value;
			if(rc4_relays != null)
			{
				relay = unmangle_string(rc4_relays, relay);
			}
			if(ssp != null && enable_cgir && relay != null)
			{
				// 9 is the length of the opening <A HREF=" text, so <A HREF="h/p"> becomes h/p.
				if(relay.indexOf("<A HREF=\"") == 0)
				{
					int px = relay.indexOf("\"", 9);
					relay = relay.substring(9, px);
				}
				ssp.addAddress(relay);
			}
		}
		else if("servergroup".equals(key))
		{
			setObject("servergroup", Misc.StringSplit(value, ",\\s*"));
		}
		else if("load".equals(key))
		{
			setInt("load", Misc.extractInt(value));
		}
		else if("ems".equals(key))
		{
			// Naming a backend lets a relay's info page pass test_http with fewer than five lines
			// and supplies its new address.
			setString("cgir_backend_server", value);
		}
	}

	/**
	 * converts everything I want to know into a readable string.
	 */
	public String dump()
	{
		// Needs both protocol and port arrays set, with the same length.
		StringBuilder out = new StringBuilder();
		out.append(getString("name"));
		out.append(" ");
		out.append(getString("address"));
		out.append('\n');
		out.append("  Country: ");
		out.append(getString("country"));
		out.append('\n');
		String[] protocol = (String[])getObject("protocol");
		int[] port = (int[])getObject("port");
		int i;
		for(i = 0; i < protocol.length; i++)
		{
			out.append("  Proto: ");
			out.append(protocol[i]);
			out.append(':');
			out.append(port[i]);
			out.append('\n');
		}
		String[] servergroup = (String[])getObject("servergroup");
		if(servergroup != null)
		{
			for(i = 0; i < servergroup.length; i++)
			{
				out.append("  Group: ");
				out.append(servergroup[i]);
				out.append('\n');
			}
		}
		out.append("  DATA:\n");
		out.append("    state_http = ");
		out.append(getInt("state_http"));
		out.append('\n');
		if(getString("http_working_address") != null)
		{
			out.append("    http_working_address = ");
			out.append(getString("http_working_address"));
			out.append('\n');
		}
		out.append("    state_https = ");
		out.append(getInt("state_https"));
		out.append('\n');
		if(getString("https_working_address") != null)
		{
			out.append("    https_working_address = ");
			out.append(getString("https_working_address"));
			out.append('\n');
		}
		out.append("    https_port = ");
		out.append(getInt("https_port"));
		out.append('\n');
		if(getString("ftp_working_address") != null)
		{
			out.append("    ftp_working_address = ");
			out.append(getString("ftp_working_address"));
			out.append('\n');
		}
		out.append("    state_ftp = ");
		out.append(getInt("state_ftp"));
		out.append('\n');
		out.append("    state_udp = ");
		out.append(getInt("state_udp"));
		out.append('\n');
		if(getString("udp_working_address") != null)
		{
			out.append("    udp_working_address = ");
			out.append(getString("udp_working_address"));
			out.append('\n');
		}
		out.append("    udp_port = ");
		out.append(getInt("udp_port"));
		out.append('\n');
		return out.toString();
	}

	public String toString()
	{
		return dump();
	}

	/**
	 * With no pending timer, t_kill.cancel() throws and is swallowed, so calling this twice or
	 * without setTimeout has no effect.
	 */
	void cancelTimeout()
	{
		// cancel the pending socket timeout, if any
		try
		{
			t_kill.cancel();
			t_kill = null;
			killThisSocket = null;
		}
		catch(Exception e)
		{
		} // not important at all
	}

	/**
	 * Starts a TimeOuter that calls timeout() on this object after SOCKET_TIMEOUT ms unless
	 * cancelTimeout runs first.
	 */
	void setTimeout(Socket s)
	{
		killThisSocket = s;
		t_kill = new TimeOuter(this, "SocketTimeout");
		t_kill.advance(SOCKET_TIMEOUT);
	}

	public void timeout(TimeOuter to)
	{
		// A timer that is no longer the current t_kill does nothing when it fires.
		if(to == t_kill)
		{
			try
			{
				killThisSocket.close();
			}
			catch(Exception e)
			{
			}
		}
	}

/**
 * merge s1 and s2.
 */
	public static Server merge(Server s1, Server s2) {
		// s1 wins every tie: servergroup and country come from s1 if it has one, the protocol list
		// from whichever has more entries, and each protocol block from s1 when it has a working
		// address for that protocol.
		Server s=new Server();
		s.cloneFrom(s1,"name");
		{
			Server cf;
			cf=s2;
			if(s1.getObject("servergroup")!=null) { cf=s1; }
			s.cloneFrom(cf,"servergroup");
		}
		// load
		s.setInt("load",s1.getInt("load")>s2.getInt("load")?s1.getInt("load"):s2.getInt("load"));
		{
			// address: union of the IP addresses of both servers
			HashSet hs=new HashSet();
			String[] ss=Misc.StringSplit(s1.getString("address"),"[;:]");
			hs.addAll(Arrays.asList(ss));
			ss=Misc.StringSplit(s2.getString("address"),"[;:]");
			hs.addAll(Arrays.asList(ss));
			String[] ips=new String[hs.size()];
			hs.toArray(ips);
			StringBuilder sb=new StringBuilder();
			for(int i=0; i<ips.length; i++) {
				if(Misc.looksLikeIP(ips[i])) {
					if(sb.length()!=0) { sb.append(';'); }
					sb.append(ips[i]);
				}
			}
			s.setString("address", sb.toString());
		}
		{
			// country: prefer non-null country
			Server cf;
			cf=s2;
			if(s1.getString("country")!=null) { cf=s1; }
			s.cloneFrom(cf,"country");
		}
		{
			// protocols and ports
			Server cf;
			cf=s2;
			if(((String[])s1.getObject("protocol")).length>=((String[])s2.getObject("protocol")).length) { cf=s1; }
			s.cloneFrom(cf,"protocol");
			s.cloneFrom(cf,"port");
		}
		{
			// http
			Server cf;
			cf=s2;
			if(s1.getString("http_working_address")!=null) { cf=s1; }
			s.cloneFrom(cf,"http_working_address");
			s.cloneFrom(cf,"state_http");
			s.cloneFrom(cf,"http_delay");
		}
		{
			// https
			Server cf;
			cf=s2;
			if(s1.getString("https_working_address")!=null) { cf=s1; }
			s.cloneFrom(cf,"https_working_address");
			s.cloneFrom(cf,"state_https");
			s.cloneFrom(cf,"https_port");
			s.cloneFrom(cf,"https_delay");
		}
		{
			// ftp
			Server cf;
			cf=s2;
			if(s1.getString("ftp_working_address")!=null) { cf=s1; }
			s.cloneFrom(cf,"ftp_working_address");
			s.cloneFrom(cf,"state_ftp");
			s.cloneFrom(cf,"ftp_delay");
		}
		{
			// udp
			Server cf;
			cf=s2;
			if(s1.getString("udp_working_address")!=null) { cf=s1; }
			s.cloneFrom(cf,"udp_working_address");
			s.cloneFrom(cf,"state_udp");
			s.cloneFrom(cf,"udp_port");
			s.cloneFrom(cf,"udp_delay");
		}
		return s;
	}

	/**
	 * The literal "null" or bad Base64 yields null, which callers treat as no record; otherwise
	 * the bytes are decrypted in place and read as UTF-8.
	 */
	String unmangle_string(RC4 rc4, String crypt) {
		String x;
		if("null".equals(crypt)) { return null; }
		byte[] b=null;
		try {
			b=Base64.base64ToByteArray(crypt);
		} catch(IllegalArgumentException e) {
			ems.log.debug("bad crypt: "+crypt);
		}
		if(b==null) { return null; }
		rc4.RC4(b);
		try {
			x=new String(b,0,b.length,"UTF-8");
		} catch(UnsupportedEncodingException e) {
			x=null;
		}
		return x;
	}
}
