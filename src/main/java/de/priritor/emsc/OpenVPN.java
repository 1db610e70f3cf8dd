package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.ems.Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Class that runs the OpenVPN execution.
**/

public class OpenVPN {

	final static boolean DEBUG = false;

	/** maxroutes above which to start complaining */
	static int MAX_ROUTES = 250;

	/** version of openvpn, detected once, normally 2.0.9, 2.1rcX, etc. */
	static String openvpn_version = null;

	/**
	 * 0 means no compatibility mode. The constants are only compared by size, with the 2.0.9 mode
	 * above the 2.1rc19 mode.
	 */
	static int openvpn_compat = 0;
	static final int OPENVPN_COMPAT_209 = 1000000;
	static final int OPENVPN_COMPAT_21RC19 = 500000;

	EMS ems;

	/** thread running OpenVPN */
	volatile Thread thread;

	/** process of OpenVPN */
	volatile Process process;

	/** flag set if shutting down intentionally */
	volatile boolean stopping;

	/** flag set if connected */
	public volatile boolean connected;

	/** port */
	public volatile int port;

	/** name of the TAP interface */
	String interface_name;

	/** home path */
	String home;

	/**
	 * Inclusive address ranges that get no route. createConfig rebuilds this list on every run.
	 */
	ArrayList<Exclude> excludes;

	/** set when openvpn turns out to be too old because of comp-lzo */
	boolean avoid_comp_lzo;

	/**
	* Constructor
	* 
	* @param ems
	*            EMS instance
	**/
	public OpenVPN(EMS ems, int port) {
		this.ems = ems;
		this.port = port;

		ems.log.info(ems.xl.get("OPENVPN_START"));
	}

	public boolean isConnected() {
		return connected;
	}

	/** start OpenVPN */
	public synchronized void start() {
		if (thread != null) return; // dont start twice
		stopping = false;
		process = null;

		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Allows at most eleven runs. Each run that asks for a restart decrements
					// count, and the loop ends once count drops below zero.
					int count = 10;
					while (runOpenVPN()) {
						if (--count < 0) break;
					}
				}
				catch (Exception e) {
					ems.barf("OpenVPN", e);
					stop();
				}

				// Cleared so that start() can launch a new thread after this one ends.
				thread = null;
			}
		});
		thread.setName("OpenVPN exec");
		thread.start();
	}

	/** stop OpenVPN */
	public void stop() {
		if (stopping) return;
		// stopping is cleared again only by start(), so until then later calls return at once and
		// the Mac OS X wait loop stays ended.
		stopping = true;
		ems.log.info(ems.xl.get("OPENVPN_STOP"));

		// Waits up to 19 * 500 ms (9.5 s) for a process to appear, in case stop() comes before
		// exec.
		int count = 20;
		while (process == null && --count > 0) {
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {}
		}
		Process proc = process;
		if (proc == null) return;
		ems.log.debug(ems.xl.get("OPENVPN_SHUTDOWN"));
		proc.destroy();
		ems.log.info(ems.xl.get("OPENVPN_STOPPED"));
	}

	String getOpenVPNVersion() {
		if (ems.macosx) return null;
		// The version is cached in a static. A failed detection leaves it null, so the next call
		// runs openvpn --version again. On Mac OS X nothing is detected and compat stays 0.
		if (openvpn_version == null) {
			String openvpn = ems.config.getString("openvpn_path");
			if (openvpn == null) openvpn = "openvpn";
			String[] cmd = new String[] { openvpn, "--version" };
			Process process;
			try {
				process = Runtime.getRuntime().exec(cmd, null, null);
			}
			catch (IOException e) {
				ems.log.error(ems.xl.get("OPENVPN_NOEXEC", openvpn));
				return null;
			}
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				String line;
				line = br.readLine();
				if (line != null) {
					Pattern p = Pattern.compile("^OpenVPN (\\S+).*$");
					Matcher m = p.matcher(line);
					// Only the first output line is read: "OpenVPN 2.1.4 ..." yields "2.1.4".
					if (m.matches()) openvpn_version = m.group(1);
				}
			}
			catch (IOException e) {}
		}
		return openvpn_version;
	}

	/** called from createConfig() to set the compatibility mode */
	void setOpenVPNCompat() {
		// openvpn_compat is static and never reset here. With the version cached, the mode is
		// decided once per process.
		String version = getOpenVPNVersion();
		if (version == null) return;

		ems.log.debug("OpenVPN: detected version " + version);
		if ("2.0.9".equals(version)) {
			ems.log.notice("OpenVPN: setting OpenVPN compatibility to "
					+ "2.0.9 (please update OpenVPN if possible!)");
			openvpn_compat = OPENVPN_COMPAT_209;
			return;
		}

		// matches 2.1 release candidates
		Pattern p = Pattern.compile("^2.1rc(\\d+)$");
		Matcher m = p.matcher(version);
		if (m.matches()) {
			// "2.1rc15" gives rc 15 and the rc19 mode. "2.1rc20" and release versions keep 0.
			int rc = Misc.extractInt(m.group(1));
			if (rc <= 19) {
				ems.log.notice("OpenVPN: setting OpenVPN compatibility to "
						+ "2.1rc19 and below (please update OpenVPN if possible!)");
				openvpn_compat = OPENVPN_COMPAT_21RC19;
				return;
			}
		}
	}

	/** path where the openvpn binary is supposed to be */
	private final String[] ovpnunix = { "/usr/local/sbin/openvpn",
			"/usr/local/bin/openvpn", "/usr/sbin/openvpn", "/usr/bin/openvpn",
			"/sbin/openvpn", "/bin/openvpn", "/opt/openvpn/sbin/openvpn",
			"/opt/openvpn/bin/openvpn", "/opt/sbin/openvpn",
			"/opt/bin/openvpn", };

	/** find path to openvpn executable in unix-like systems */
	private String find_openvpn_binary() {
		// return null for everything but Linux
		if (!ems.linux) return null;
		// foreach path:
		for (String p : ovpnunix) {
			File f = new File(p);
			if (f.exists() && f.canExecute()) return p;
		}
		return "openvpn";
	}

	/** runs OpenVPN, returns true if restart is wanted */
	boolean runOpenVPN() {
		// Returns true only when OpenVPN rejects comp-lzo. start() then reruns with a rewritten
		// config.
		String configfilename = "client.ovpn";

		home = Config.getHomePath();

		// on macosx, check for tunnelblick
		if (ems.macosx) {
			String x = home
					+ "/Library/Application Support/Tunnelblick/Configurations";
			File f = new File(x);
			if (!f.isDirectory()) x = home + "/Library/openvpn";
			home = x;
			configfilename = "Your Freedom.conf";
		}

		ems.log.debug(ems.xl.get("OPENVPN_SETUP", home));
		String fn = null;
		try {
			String srcurl = "OpenVPN/";
			String dstpath = home + File.separator;

			// Copied before the config is written, overwriting any files of the same name in home.
			fn = "ca.crt";
			copy(srcurl + fn, dstpath + fn);

			fn = "client.crt";
			copy(srcurl + fn, dstpath + fn);

			fn = "client.key";
			copy(srcurl + fn, dstpath + fn);

			fn = "server.crt";
			copy(srcurl + fn, dstpath + fn);
		}
		catch (IOException e) {
			ems.log.error(ems.xl.get("OPENVPN_COPY", fn, home, e.getMessage()));
			return false;
		}

		// create config file
		ems.log.debug(ems.xl.get("OPENVPN_CRCFG"));
		boolean error = false;

		String cfgname = home + File.separator + configfilename;

		try {
			error |= createConfig(cfgname);
		}
		catch (IOException e) {
			ems.log.error(ems.xl.get("OPENVPN_ERRHD", cfgname));
			return false;
		}
		if (error) {
			ems.log.error(ems.xl.get("OPENVPN_ERRCFG"));
			return false;
		}

		// run OpenVPN
		if (!ems.macosx) {
			ems.log.debug(ems.xl.get("OPENVPN_STARTING"));
			String openvpn = ems.config.getString("openvpn_path");
			if (openvpn == null) {
				openvpn = find_openvpn_binary();
				if (openvpn == null) openvpn = "openvpn";
			}
			// Always client.ovpn, because the other name is used only on Mac OS X, which never
			// reaches this line.
			String[] cmd = new String[] { openvpn, "--config", "client.ovpn", };
			try {
				// The working directory is home because the config names ca.crt, client.crt and
				// client.key relatively.
				process = Runtime.getRuntime().exec(cmd, null, new File(home));
			}
			catch (IOException e) {
				ems.log.error(ems.xl.get("OPENVPN_NOEXEC", openvpn));
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			boolean failed = false;
			boolean route_failed = false;
			try {
				String line, last_line = null;
				while ((line = br.readLine()) != null) {
					ems.log.debug("OpenVPN: " + line);
					// check fails
					if (line.indexOf("ROUTE: route addition failed") >= 0
							|| line.indexOf("Route addition via IPAPI failed") >= 0
							|| line.indexOf("Windows route add command failed") >= 0) {
						ems.log.info(line);
						route_failed = true;
					}

					else if (line.indexOf("OK!") >= 0) {
						ems.log.info(line);
						// A later OK! clears an earlier route failure, so only a failure not
						// followed by OK! counts at completion.
						route_failed = false;
					}

					// ERROR if no tap adapters
					else if (line
							.indexOf("All TAP-Win32 adapters on this system are currently in use.") >= 0) {
						ems.log.error(line);
						failed = true;
					}

					// FAIL: anything that is an exit
					else if (line.indexOf("Exiting") >= 0) failed = true;

					// get tap interface name
					else if (line.indexOf("TAP-WIN32 device [") >= 0
							&& line.indexOf("] opened:") >= 0) {
						// extract interface name
						String tag1 = "TAP-WIN32 device [";
						String tag2 = "] opened:";
						int pos = line.indexOf(tag1) + tag1.length();
						int pos2 = line.indexOf(tag2);
						interface_name = line.substring(pos, pos2);

						ems.log.debug("TAP interface: " + interface_name);
					}

					// WIN: Now the tun should be there and routes set and
					// "Initialization Sequence Completed"
					else if (line.indexOf("Initialization Sequence Completed") >= 0) {
						if (failed || route_failed) {
							connected = false;
							ems.connectionStateChanged();

							ems.log.info(ems.xl.get("OPENVPN_FAILED"));
							stop();
						}
						else {
							// set NAT
							if (do_nat()) ems.log.info(ems.xl
									.get("OPENVPN_READY"));
							else ems.log.info(ems.xl.get("OPENVPN_NONAT"));

							connected = true;
							ems.connectionStateChanged();
						}
					}

					// warn of old version
					else {
						int pos;
						if ((pos = line
								.indexOf("Unrecognized option or missing parameter")) >= 0) {

							if (line.indexOf("comp-lzo") >= 0) {
								ems.log.info("Your OpenVPN installation does "
										+ "not accept the comp-lzo parameter, "
										+ "will try again without comp-lzo.");
								// The next run writes the config without comp-lzo.
								avoid_comp_lzo = true;
								return true;
							}
							else {
								ems.log
										.error("Your OpenVPN version is too old, "
												+ "please update your OpenVPN installation.");
								stop();
							}
						}
						else if ((pos = line.indexOf("OpenVPN 2.1_rc")) > 0) {
							// allow for "OpenVPN 2.1_rc21_1" and similar
							pos += "OpenVPN 2.1_rc".length();
							// Takes the two characters after the tag: "OpenVPN 2.1_rc21_1" gives
							// 21.
							int rc = Misc.extractInt(line
									.substring(pos, pos + 2));
							if (rc < 20) {
								ems.log.error("Your OpenVPN version is too old, "
												+ "please upgrade to a release version 2.1");
								stop();
							}
						}
						else if (line.indexOf("Cannot") >= 0
								|| (line.indexOf("ERROR") >= 0
										&& line.indexOf("TLS") < 0 && line
											.indexOf("certificate") < 0)) {
							// ERROR lines that mention TLS or certificate go only to the debug
							// log.
							ems.log.error(line);
						}
					}

					last_line = line;
				}
				// End of output means OpenVPN exited. The connection is reported down and no
				// restart is asked for.
				connected = false;
				ems.connectionStateChanged();
				StringBuilder sb = new StringBuilder();
				sb.append(ems.xl.get("OPENVPN_DOWN", last_line != null ? last_line
						: ""));
				ems.log.debug(sb.toString());
				return false;
			}
			catch (IOException e) {
				return false;
			}
			catch (Exception e) {
				ems.barf("OpenVPN 1", e);
				return false;
			}

		} // linux and windows
		else {
			// macosx
			// no need to run OpenVPN, Tunnelblick is already running
			ems.log.info(ems.xl.get("OPENVPN_STARTTB"));
			connected = true;
			ems.connectionStateChanged();

			// Tunnelblick runs the tunnel. This thread only polls every 500 ms until stop() sets
			// stopping.
			while (!stopping)
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {}
			ems.log.info(ems.xl.get("OPENVPN_STOPTB"));
			connected = false;
			ems.connectionStateChanged();

			// Removes the config written for Tunnelblick.
			File f = new File(home + "/" + configfilename);
			f.delete();
			return false;
		}
	}

	boolean do_nat() {
		String s = System.getProperty("os.name");
		// NAT is set up only on Windows, and only when openvpn_nat_interface lists interfaces.
		// Otherwise this counts as success.
		if (!ems.windows) return true;
		AbstractList ints = ems.config.getArrayList("openvpn_nat_interface");
		if (ints.size() == 0) return true;
		String aex[] = null;
		boolean failed = true;

		if (ems.windows_vista || ems.windows_7) ems.log
				.notice(ems.xl.get("OPENVPN_VISTA"));

		// nat install
		aex = new String[] { "netsh", "routing", "ip", "nat", "install", };
		failed = run_command(aex);
		if (failed) {
			ems.log.error(ems.xl.get("OPENVPN_WNONAT"));
			return false;
		}

		// nat delete <tap adapter>
		if (interface_name == null) {
			ems.log.error(ems.xl.get("OPENVPN_NOTAP"));
			return false;
		}
		aex = new String[] { "netsh", "routing", "ip", "nat", "delete", "int",
				interface_name, "full", };
		// negative failed is ignored, so no need to check it
		failed = run_command(aex);

		// nat add <tap adapter>
		aex = new String[] { "netsh", "routing", "ip", "nat", "add", "int",
				interface_name, "full", };
		failed = run_command(aex);
		if (failed) {
			ems.log.error(ems.xl.get("OPENVPN_REBOOT"));
			return false;
		}

		// set config-nat-interfaces as private
		aex[7] = "private";
		boolean one_failed = false;
		for (int i = 0; i < ints.size(); i++) {
			aex[6] = (String) ints.get(i);
			aex[4] = "delete";
			run_command(aex);
			aex[4] = "add";
			failed = run_command(aex);
			if (failed) {
				ems.log.error(ems.xl.get("OPENVPN_NATIF", aex[6]));
				one_failed = true;
			}
		}

		return !one_failed;
	}

	boolean run_command(String[] cmd) {

		// Returns true on failure. The quoting applies only to the logged text; exec gets the
		// array unchanged. Only stdout is read.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0) sb.append(" ");
			if (cmd[i].indexOf(" ") >= 0) {
				sb.append("\"");
				sb.append(cmd[i]);
				sb.append("\"");
			}
			else sb.append(cmd[i]);
		}
		if (ems.dump != null) ems.dump.dumpSingleLine("running cmd:", sb
				.toString());

		// keep the OpenVPN process in the field so stop() can still end it
		Process p;
		try {
			p = Runtime.getRuntime().exec(cmd, null, new File(home));
		}
		catch (IOException e) {
			ems.log.error(ems.xl.get("OPENVPN_NOEXEC2", cmd[0]));
			return true; // thats failed
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		String line;
		StringBuffer res = null;

		// only needed for dump
		if (ems.dump != null) res = new StringBuffer();

		boolean failed = false;
		try {
			while ((line = br.readLine()) != null) {
				if (res != null) {
					res.append(line);
					res.append(ems.dump.getLineSeparator());
				}
				// any output counts as failure
				if (!line.equals("")) failed = true;
			}
		}
		catch (IOException e) {
			ems.log.error("cmd IOException: " + sb.toString());
			failed = true;
		}

		if (failed) {
			ems.log.error("cmd failed: " + sb.toString());
			// res is never null here, because it is created whenever dump is set.
			if (ems.dump != null) ems.dump.dump("STDOUT of command",
					res.toString());
		}

		return failed;
	}

	/** copy one file from resources to dest */
	void copy(String urls, String dest) throws IOException {
		// Copies through a Reader and a Writer in the default charset, so resources are handled as
		// text. read returns -1 at end of stream.
		URL url = this.getClass().getResource(urls);
		InputStream is = (InputStream) url.getContent();
		File f = new File(dest);
		FileWriter fw = new FileWriter(f);
		InputStreamReader isr = new InputStreamReader(is);

		char[] buffer = new char[1024];

		while (true) {
			int l = isr.read(buffer, 0, buffer.length);
			if (l <= 0) break;
			fw.write(buffer, 0, l);
		}

		isr.close();
		fw.close();
	}

	/** create OpenVPN config, returns true on error */
	boolean createConfig(String filename) throws IOException {
		// detect OpenVPN version so we can optimize later
		setOpenVPNCompat();

		boolean error = false;
		File f = new File(filename);
		PrintWriter pw = new PrintWriter(new FileWriter(f));
		pw.println("client");
		pw.println("dev tun");
		// protocol
		if (ems.config.openvpn_udp) pw.println("proto udp");
		else {
			pw.println("proto tcp-client");
			pw.println("mssfix 1350"); // for 1500 mtu path
		}
		// The tunnel endpoint is a local port taken from ems.config.openvpn.
		pw.println("remote localhost " + ems.config.openvpn);
		pw.println("resolv-retry infinite");
		pw.println("nobind");
		pw.println("persist-key");
		pw.println("persist-tun");
		pw.println("ca ca.crt");
		pw.println("cert client.crt");
		pw.println("key client.key");
		pw.println("verb 4");
		pw.println("mute 20");
		pw.println("keepalive 20 120");
		pw.println("tun-mtu 1500");
		// Left out after OpenVPN rejected comp-lzo in an earlier run.
		if (!avoid_comp_lzo) pw.println("comp-lzo no");
		pw.println("sndbuf 131072");
		pw.println("rcvbuf 131072");
		pw.println("reneg-sec 0");
		pw.println("hand-window 120");
		pw.println("tls-timeout 20");
		// Skipped only in 2.0.9 mode, the one compat value that is not below OPENVPN_COMPAT_209.
		if (openvpn_compat < OPENVPN_COMPAT_209) {
			pw.println("route-metric 1");
			pw.println("socket-flags TCP_NODELAY");
		}

		if (ems.windows) {
			pw.println("dhcp-release");
			pw.println("dhcp-renew");
		}

		if (ems.windows_vista || ems.windows_7) {
			// Vista and 7: set routes via route.exe, delayed
			pw.println("route-method exe");
			pw.println("route-delay 2 30");
		}

		// include any available config parameters into client.ovpn
		if (ems.config.openvpn_options != null) {
			for (int i = 0; i < ems.config.openvpn_options.length; i++)
				pw.println(ems.config.openvpn_options[i]);
		}

		// exclude some addresses, e.g.
		// site-locals, link-locals
		excludes = new ArrayList<Exclude>();
		// Excludes are rebuilt on every call, so widening from an earlier reduce_route_complexity
		// does not carry over.
		add_excludes();

		// extract routes (because this does a lot of processing, we will
		// print them into a seperate buffer and count the number of lines)
		ArrayList lines = new ArrayList();
		boolean epr = print_routes(lines);
		// above 95 routes raise the max-routes limit
		int l = lines.size();
		// Below OPENVPN_COMPAT_21RC19 means no old-version mode was detected, including when no
		// version was found. This line must come before the route lines, which is why the routes
		// were collected into lines first.
		if (l > 95 && (openvpn_compat < OPENVPN_COMPAT_21RC19)
				&& MAX_ROUTES > 100)
			pw.println("max-routes " + MAX_ROUTES);
		for (int i = 0; i < l; i++)
			pw.println(lines.get(i));
		// A route error is reported, but the config file is still written in full.
		error |= epr;

		pw.close();

		// dump config file
		if (ems.dump != null) {
			BufferedReader br = new BufferedReader(new FileReader(f));
			StringBuilder sb = new StringBuilder();
			while (true) {
				String line = br.readLine();
				if (line == null) break;
				sb.append(line);
				// The dump uses CRLF line ends whatever the platform.
				sb.append('\r');
				sb.append('\n');
			}
			br.close();

			ems.dump.dump("client.ovpn", sb.toString());
		}
		return error;
	}

	/**
	* populates the excludes array. NOTE: this is somewhat heuristic. It
	* works in common cases. It would NOT work in case you have installed a
	* VMware image or the like that ALSO has OpenVPN installed. In that case,
	* add more exclusion rules with the openvpn_exclude config parameter
	**/
	void add_excludes() {
		// _excl checks every entry, so neither the order nor duplicates change the routes.
		// connectedVia is added here and again in add_excludes_connection.
		excludes.add(new Exclude("10.0.0.0", 8)); // site-locals
		excludes.add(new Exclude("127.0.0.0", 8)); // loopback or site-local
		excludes.add(new Exclude("169.0.0.0", 8)); // link-local
		excludes.add(new Exclude("172.16.0.0", 12)); // site-locals
		excludes.add(new Exclude("192.168.0.0", 16)); // site-locals
		excludes.add(new Exclude("224.0.0.0", 3)); // all mcast, experi-mental
		// and broadcast
		excludes.add(new Exclude("0.0.0.0", 7)); // outside of ia32
		// responsibility!!!

		// exclude 5.0.0.0/8
		excludes.add(new Exclude("5.0.0.0", 8));

		// exclude the 6to4 relay anycast network when IPv6 is enabled
		if (ems.enable_ipv6()) excludes.add(new Exclude("192.88.99.0", 24));

		// add all addresses where this client connected through
		EMSC_ServerConnection esc = (EMSC_ServerConnection) ems.c;
		if (esc != null) {
			String via = esc.connectedVia();
			if (via != null) {
				String[] ips = Misc.StringSplit(via, ';');
				for (int i = 0; i < ips.length; i++) {
					ems.log.debug(ems.xl.get("OPENVPN_EXCLCN", ips[i]));
					excludes.add(new Exclude(ips[i]));
				}
			}
		}

		// exclude all active interfaces
		add_excludes_interfaces();

		// parse OS routing table for routes
		add_excludes_route();

		// scan for additional route statements in config
		add_excludes_config();

		// All servers we're talking to
		add_excludes_connection();

		// print excludes
		dump_excludes();
	}

	/**
	* exclude any local network and only route "public" IP numbers
	**/
	void add_excludes_interfaces() {
		if (ems.windows) add_excludes_interfaces_windows();
		else add_excludes_interfaces_other();
	}

	/**
	* nothing to do on Windows
	**/
	void add_excludes_interfaces_windows() {
	}

	/** exclude the address ranges of all local interfaces */
	void add_excludes_interfaces_other() {
		// parse all network interfaces
		Enumeration<NetworkInterface> nis = null;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e) {
			return;
		}
		if (nis == null) return; // no enumeration

		while (nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			String name = ni.getName();

			List<InterfaceAddress> ias = ni.getInterfaceAddresses();
			Iterator<InterfaceAddress> i = ias.iterator();
			while (i.hasNext()) {
				InterfaceAddress ia = i.next();
				if (ia == null) continue;
				String addr = ia.getAddress().getHostAddress();
				if (!Misc.looksLikeIP(addr)) continue; // I dont support IPv6
				if ("0.0.0.0".equals(addr)) continue;
				short npl = ia.getNetworkPrefixLength();

				// always exclude interface's IP address range
				ems.log.debug(ems.xl.get("OPENVPN_EXCLEXR", name + " " + addr,
						"/" + npl));
				excludes.add(new Exclude(addr, npl));
			}
		}
	}

	/**
	* add excludes from OS-specific code getting existing routes
	**/
	void add_excludes_route() {
		try {
			String s = System.getProperty("os.name");
			if (ems.windows) add_excludes_route_windows();
			else if (ems.macosx) add_excludes_route_macosx();
			else add_excludes_route_unix();
		}
		catch (IOException e) {}

	}

	/** get routes and DNS from windows command line */
	void add_excludes_route_windows() throws IOException {
		// windows: "route print"
		Process p = Runtime.getRuntime().exec("route print");
		if (p == null) {
			ems.log.error("could not execute \"route print\"");
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		if (br == null) {
			ems.log.error("could not read from \"route print\"");
			return;
		}
		String line;
		while (true) {
			line = br.readLine();
			if (line == null) break;
			if (ems.dump != null) ems.dump.dumpLine("route print", line);
			if (line.length() == 0) continue;
			// Route rows start with a space. Their first two columns are destination and netmask.
			if (line.charAt(0) != ' ') continue;
			int pos = 0;
			while (pos < line.length() && line.charAt(pos) == ' ')
				pos++;
			if (pos >= line.length()) continue;
			String[] r = Misc.StringSplitWhitespace(line.substring(pos));
			if (!Misc.looksLikeIP(r[0]) || !Misc.looksLikeIP(r[1])) continue;
			if ("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[1])) continue;
			ems.log.debug(ems.xl.get("OPENVPN_EXCLEXR", r[0], r[1]));
			excludes.add(new Exclude(r[0], r[1]));
		}
		br.close();

		// windows "ipconfig /all" to get DNS servers and gateway
		p = Runtime.getRuntime().exec("ipconfig /all");
		if (p == null) {
			ems.log.error("could not execute \"ipconfig /all\"");
			return;
		}
		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		if (br == null) {
			ems.log.error("could not read from \"ipconfig /all\"");
			return;
		}
		boolean thislinetoo = false;
		while (true) {
			line = br.readLine();
			if (line == null) break;
			if (ems.dump != null) ems.dump.dumpLine("ipconfig /all", line);
			if (line.length() == 0) continue;
			if (line.charAt(0) != ' ') continue;

			// is this a multi-line continuation?
			if (line.indexOf("            ") >= 0 && thislinetoo) {
				int pos = 0;
				while (pos < line.length() && line.charAt(pos) == ' ')
					pos++;
				String[] r = Misc.StringSplitWhitespace(line.substring(pos));
				int paren = r[0].indexOf('(');
				if (paren > 0) r[0] = r[0].substring(paren);
				if (Misc.looksLikeIP(r[0])) {
					// exclude some publicly known DNS servers
					if (r[0].equals("85.214.47.70")
							|| r[0].equals("85.214.18.161")
							|| r[0].equals("85.214.100.186")) continue;
					// exclude OpenDNS servers 208.67.216.0/27 - 208.67.223.0/27
					if (r[0].length() >= 10
							&& "208.67.2".equals(r[0].substring(0, 8))) {
						String x = r[0].substring(7, 10);
						int xx = Misc.extractInt(x);
						if (xx >= 216 && xx <= 223) continue;
					}
					ems.log.debug(ems.xl.get("OPENVPN_EXCLLS", r[0]));
					excludes.add(new Exclude(r[0]));
				}
			}
			else thislinetoo = false;

			// check for DNS, Gateway, DHCP, WINS, Gateway or similar
			if (line.indexOf("DNS") >= 0 || line.indexOf("DHCP") >= 0
					|| line.indexOf("WINS") >= 0 
					|| line.indexOf("ateway") >= 0) {
				int pos = 0;
				while (pos < line.length() && line.charAt(pos) != ':')
					pos++;
				if (pos >= line.length()) continue;
				pos++;
				while (pos < line.length() && line.charAt(pos) == ' ')
					pos++;
				if (pos >= line.length()) continue;
				String[] r = Misc.StringSplitWhitespace(line.substring(pos));
				// Set before the IP check, so indented lines that follow are read as more
				// addresses.
				thislinetoo = true;
				if (Misc.looksLikeIP(r[0])) {
					// exclude some publicly known DNS servers
					if (r[0].equals("85.214.47.70")
							|| r[0].equals("85.214.18.161")
							|| r[0].equals("85.214.100.186")) continue;
					ems.log.debug(ems.xl.get("OPENVPN_EXCLLS", r[0]));
					excludes.add(new Exclude(r[0]));
				}
			}
		}

		br.close();
	}

	/** get routes from unix/linux command line */
	void add_excludes_route_unix() {
		try {
			// The first netstat that starts wins. exec throws IOException for a missing path,
			// which moves on to the next one. resolv.conf is read only when none started.
			if (add_excludes_route_unix("netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/bin/netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/sbin/netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/bin/netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/sbin/netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/local/bin/netstat -rn")) return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/local/sbin/netstat -rn")) return;
		}
		catch (IOException e) {}

		ems.log.notice("OpenVPN excluding existing routes did not work, "
				+ "I could not find the \"netstat\" executable");

		// fallback: try /etc/resolv.conf
		try {
			add_excludes_dns_unix();
		}
		catch (IOException ex) {
			ems.log.notice("unable to read /etc/resolv.conf "
					+ "and extract DNS server information");
		}
	}

	/** get routes from unix/linux command line */
	boolean add_excludes_route_unix(String command) throws IOException {
		Process p = Runtime.getRuntime().exec(command);
		if (p == null) return false;
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		if (br == null) return false;

		while (true) {
			String line = br.readLine();
			if (line == null) break;
			if (ems.dump != null) {
				ems.dump.dumpLine("route", line);
			}

			if (line.length() == 0) continue;
			String[] r = Misc.StringSplitWhitespace(line);
			// Linux netstat -rn columns are destination, gateway and genmask. Header lines fail
			// the IP check.
			if (r.length < 3) continue;
			r[0] = fixup_ip(r[0]);
			r[2] = fixup_ip(r[2]);
			if (!Misc.looksLikeIP(r[0]) || !Misc.looksLikeIP(r[2])) continue;
			// Skipped because the default route would exclude everything.
			if ("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[2])) continue;
			ems.log.debug(ems.xl.get("OPENVPN_EXCLEXR", r[0], r[2]));
			excludes.add(new Exclude(r[0], r[2]));
		}

		br.close();
		return true;
	}

	void add_excludes_dns_unix() throws IOException {
		File f = new File("/etc/resolv.conf");
		if (!f.exists()) return;

		Pattern p = Pattern.compile("^nameserver\\s+(\\S+)");
		BufferedReader br = new BufferedReader(new FileReader(f));
		while (true) {
			String line = br.readLine();
			if (line == null) break;
			Matcher m = p.matcher(line);
			// matches() needs the whole line, so a nameserver line with trailing text is not
			// taken.
			if (m.matches()) {
				String ip = m.group(1);
				ems.log.debug(ems.xl.get("OPENVPN_EXCLLS", ip));
				excludes.add(new Exclude(ip));
			}
		}
		br.close();
	}

	/** fixup ip as used in netstat-output (e.g. "192.168/16") */
	private String fixup_ip(String ip) {
		String[] x = Misc.StringSplit(ip, '.');
		for (int i = x.length; i < 4; i++)
			ip += ".0";
		return ip;
	}

	/** get routes from Mac OSX command line */
	void add_excludes_route_macosx() throws IOException {
		String command = "netstat -rn";
		Process p = Runtime.getRuntime().exec(command);
		if (p == null) {
			ems.log.notice("failed to execute command: " + command);
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p
				.getInputStream()));
		if (br == null) {
			ems.log.notice("could not read from command output: " + command);
			return;
		}

		String line;

		// proceed to IPv4 routes
		do {
			line = br.readLine();
			if (line == null) {
				ems.log.notice("Could not parse netstat output, "
						+ "tag 'Internet:' not found");
				br.close();
				return;
			}
		}
		while (line.indexOf("Internet:") != 0);

		// proceed to destination
		do {
			line = br.readLine();
			if (line == null) {
				ems.log.notice("Could not parse netstat output, "
						+ "tag 'Destination' not found");
				br.close();
				return;
			}
		}
		while (line.indexOf("Destination") != 0);

		// now read until we hit Internet6, extract and sort
		while (true) {
			line = br.readLine();
			if (line == null) break;
			if (ems.dump != null) {
				ems.dump.dumpLine("route", line);
			}
			// A blank line ends the IPv4 table.
			if (line.length() == 0) break;

			String[] r = Misc.StringSplitWhitespace(line);

			// handle "default"
			if (r[0].equals("default")) {
				// For the default route only the gateway is excluded, as a single address.
				ems.log.debug(ems.xl.get("OPENVPN_EXCLDG", r[1]));
				excludes.add(new Exclude(r[1]));
			}

			// end upon Internet6
			else if (r[0].indexOf("Internet6:") == 0) break;

			// everything else is a route string
			else {
				Exclude e = parse_mac_network(r[0]);
				if (e != null) {
					ems.log.debug(ems.xl.get("OPENVPN_EXCLEXR", r[0], ""));
					excludes.add(e);
				}

			}
		}

		br.close();

		// fallback: try resolv.conf
		add_excludes_dns_unix();
	}

	/** parse network (string may be CIDR) */
	private Exclude parse_mac_network(String net) {
		String[] n = Misc.StringSplit(net, '/');
		// n is now either [ip] or [ip, masklen]

		// extract masklen
		int masklen = -1;
		if (n.length == 2) {
			masklen = Misc.extractInt(n[1]);
			net = n[0];
		}

		if (Misc.looksLikeIP(net)) return new Exclude(net, 32);

		// ensure 3 dots in IP address
		while (Misc.count(net, '.') < 3)
			net += ".0";
		if (masklen == -1) {
			// Without "/len" the prefix is guessed from the first octet: below 128 gives /8, below
			// 192 gives /16, below 224 gives /24. From 224 up null is returned and nothing is
			// excluded.
			int first = Misc.extractInt(net);
			// guess masklen
			if (first < 128) masklen = 8;
			else if (first < 192) masklen = 16;
			else if (first < 224) masklen = 24;
			else return null; // was multicast route
		}
		return new Exclude(net, masklen);
	}

	void add_excludes_config() {
		// a single address is excluded as such,
		// "address netmask" excludes that network
		AbstractList v = (AbstractList) ems.config.getParam("openvpn_exclude");
		if (v == null) return;
		for (int i = 0; i < v.size(); i++) {
			String s = (String) v.get(i);
			String[] ss = Misc.StringSplitWhitespace(s);
			if (!Misc.looksLikeIP(ss[0])) {
				ems.log.warn(ems.xl.get("OPENVPN_BADEXCL", s));
				continue;
			}

			// netmask
			if (ss.length > 1 && Misc.looksLikeIP(ss[1])) {
				ems.log
						.debug(ems.xl.get("OPENVPN_EXCLCF", ss[0], ss[1]));
				excludes.add(new Exclude(ss[0], ss[1]));
			}
			else {
				ems.log.debug(ems.xl.get("OPENVPN_EXCLCF", ss[0], ""));
				excludes.add(new Exclude(ss[0]));
			}
		}
	}

	void add_excludes_connection() {
		Connection c = ems.c;
		if (c == null) return;
		EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
		String cv = sc.connectedVia();
		if (cv == null) return;
		String[] cvs = Misc.StringSplit(cv, ';');

		for (int i = 0; i < cvs.length; i++) {
			ems.log.debug(ems.xl.get("OPENVPN_EXCLCN", cvs[i]));
			excludes.add(new Exclude(cvs[i]));
		}
	}

	boolean print_routes(AbstractList lines) {
		boolean error = false;

		// The route budget is MAX_ROUTES - 5 (245 by default). In the 2.0.9 and 2.1rc19 modes no
		// max-routes line is written, so the budget is 95.
		int mr = MAX_ROUTES - 5;
		if (openvpn_compat >= OPENVPN_COMPAT_21RC19) mr = 95;

		AbstractList routes;
		while (true) {
			// iterate until we got short enough
			routes = _print_routes();
			if (routes == null) {
				ems.log.error(ems.xl.get("OPENVPN_ERRRT"));
				return true;
			}
			// Each pass recomputes the routes from the widened excludes. The widening stays in
			// excludes until createConfig rebuilds the list.
			if (routes.size() <= mr) break;
			ems.log.debug(ems.xl.get("OPENVPN_RTB", new Integer(routes
					.size())));
			// try to do magic
			if (!reduce_route_complexity()) {
				ems.log.error(ems.xl.get("OPENVPN_IMPEXCL"));
				error = true;
				// The over-long list is still printed, and true is returned as the error.
				break;
			}
		}

		// print them
		ems.log.debug("number of routes: " + routes.size());
		for (int i = 0; i < routes.size(); i++) {
			long[] r = (long[]) routes.get(i);
			print_route(lines, r[0], r[1]);
		}
		return error;
	}

	ArrayList _print_routes() {
		// step through all 2^32 IP addresses and make a CIDR list out of
		// the addresses that are not excluded

		ArrayList<long[]> routes = new ArrayList<long[]>(128);
		// ip address to check next
		long ip = 0;

		// keep track of netmasks so we don't have to check all
		// 32 for every IP
		int exp = 0;

		for (; ip < 4294967296L;) {
			long ex = _excl(ip, exp);
			// A positive result is the address just after an exclude that begins exactly here, so
			// the whole excluded span is skipped in one step instead of being split.
			if (ex > 0) {
				ip = ex;
				// new exponent
				exp = _exp(ip);
				continue;
			}
			if (ex >= 0) { // this net is not excluded
				long size = _size(exp);
				long[] r = new long[2];
				r[0] = ip;
				r[1] = ~(size - 1);
				routes.add(r);
				ip += size;

				// new exponent
				exp = _exp(ip);
				continue;
			}
			// The block overlaps an exclude, so retry the same start with a block half as large.
			exp++;

			// exp passes 32 only when even a single address overlaps an exclude that does not
			// begin there. The walk stops at that point.
			if (exp > 32) break;
		}
		return routes;
	}

	/** smallest exponent (largest block) the ip is aligned to */
	private int _exp(long ip) {
		int exp;
		for (exp = 0; exp < 32; exp++) {
			long size = _size(exp);
			long mask = ~(size - 1) & 0xffffffffL;
			if ((ip & mask) == ip) break;
		}
		return exp;
	}

	/** block size for an exponent: 2^(31-exp), 1 for exp 32 */
	private long _size(int exp) {
		// exp k covers 2^(31-k) addresses, a /(k+1). Both exp 31 and exp 32 mean a single address.
		if (exp == 32) return 1;
		int m = 31 - exp;
		return 1L << m;
	}

	/**
	* check the block of size _size(exp) starting at start against the excludes
	* 
	* @return the address after an exclude that begins at start, -1 if the
	*         block overlaps an exclude, 0 if the block is free
	**/
	private long _excl(long start, int exp) {
		long start_at = 0;
		long end = start + _size(exp) - 1;
		boolean excl = false;

		for (int i = 0; i < excludes.size(); i++) {
			Exclude e = excludes.get(i);
			if (e.start == start && ((e.end + 1) & 0xffffffffL) > start_at)
				start_at = e.end + 1;
			if (e.start <= end && e.start >= start) excl = true;
			// Any exclude that intersects [start, end] marks the block. Duplicate or overlapping
			// excludes only repeat the same result.
			if (e.end >= start && e.start <= end) excl = true;
		}

		if (start_at != 0) return start_at;
		if (excl) return -1;
		return 0;
	}

	// prints the OpenVPN line for the route and adds it to the data model
	void print_route(AbstractList lines, long ip, long mask) {
		StringBuilder sb = new StringBuilder(40);
		sb.append("route ");
		sb.append(Misc.intToIP((int) ip));
		sb.append(' ');
		sb.append(Misc.intToIP((int) mask));
		sb.append(" default default");
		lines.add(sb.toString());
	}

	boolean reduce_route_complexity() {
		// Widens every exclude of the smallest size to the aligned power-of-two block above it.
		// This joins neighbouring gaps and lowers the number of free blocks, and print_routes
		// repeats it until the route count fits.
		ems.log.info(ems.xl.get("OPENVPN_REDCOMP"));

		// find the size of the smallest exclude
		long smallest = Integer.MAX_VALUE;
		for (int i = 0; i < excludes.size(); i++) {
			Exclude e = excludes.get(i);
			long size = e.size();
			if (size < smallest) smallest = size;
		}
		if (smallest == 0l) return false;

		ArrayList<Exclude> ex = new ArrayList<Exclude>();

		// find all excludes of that size
		for (int i = 0; i < excludes.size(); i++) {
			Exclude e = excludes.get(i);
			long size = e.size();
			if (size == smallest) ex.add(e);
		}

		// now calc next higher power of smallest, e.g.
		// 8 -> 16, 1024->2048, etc.
		long mask = 0x100000000L;
		while (mask > smallest)
			mask >>= 1;
		mask <<= 1;
		mask -= 1;

		// now extend ip ranges that size by mask
		for (int i = 0; i < ex.size(); i++) {
			Exclude e = ex.get(i);
			e.start &= ~mask;
			e.end |= mask;
		}
		return true;
	}

	void sort_excludes() {
		if (excludes == null) return;
		synchronized (excludes) {
			Exclude[] e = new Exclude[excludes.size()];
			excludes.toArray(e);
			// sort the sh0t
			for (int i = 0; i < e.length - 1; i++) {
				for (int j = i + 1; j < e.length; j++) {
					if (e[i].start > e[j].start) {
						Exclude x = e[i];
						e[i] = e[j];
						e[j] = x;
					}
				}
			}

			// add excludes by order, blending overlaps
			ArrayList<Exclude> v = new ArrayList<Exclude>();

			Exclude last = null;
			for (int i = 0; i < e.length; i++) {
				Exclude n = e[i];
				if (last == null) {
					v.add(n);
				}
				else if (n.start >= last.start && n.start <= last.end + 1) {
					// last is widened in place, so the merged range is the object kept in v.
					if (n.end > last.end) last.end = n.end;
					continue;
				}
				else {
					v.add(n);
				}
				last = n;
			}
			excludes.clear();
			excludes.addAll(v);
		}
		if (ems.dump != null) dump_excludes();
	}

	private void dump_excludes() {
		dump_excludes(null);
	}

	private void dump_excludes(String tag) {
		if (ems.dump == null) return;
		StringBuilder sb = new StringBuilder();
		if (tag != null) {
			sb.append(tag);
			sb.append(ems.dump.getLineSeparator());
		}

		Exclude[] e = new Exclude[excludes.size()];
		synchronized (excludes) {
			excludes.toArray(e);
		}
		for (int i = 0; i < e.length; i++) {
			Exclude ee = e[i];
			sb.append(ee.toString());
			sb.append(ems.dump.getLineSeparator());
		}
		ems.dump.dump("excludes", sb.toString());
	}

	/** an address range that is not routed through OpenVPN */
	class Exclude {
		long start;

		long end;

		public Exclude(String ip, int vlsm) {
			start = (0xffffffffL & (long) Misc.IPToInt(ip));
			// calculate mask
			if (vlsm == 0) end = start;
			else if (vlsm == 1) {
				start &= 0xfffffffe;
				end = (start + 1) & 0xffffffffL;
			}
			else {
				long m = ((0xffffffff00000000l) >> vlsm) & 0xffffffffL;
				start &= m;
				end = (start | (~m)) & 0xffffffffL;
			}
		}

		public Exclude(long s, long e) {
			start = s & 0xffffffffL;
			end = e & 0xffffffffL;
		}

		public Exclude(String ip, String mask) {
			start = 0xffffffffL & (long) Misc.IPToInt(ip);
			long m = 0xffffffffL & (long) Misc.IPToInt(mask);
			start &= m;
			end = (start | (~m)) & 0xffffffffL;
		}

		public Exclude(String ip) {
			start = end = 0xffffffffL & (long) Misc.IPToInt(ip);
		}

		public long size() {
			return (end - start + 1) & 0x1ffffffffL;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Exclude ");
			sb.append(Misc.intToIP((int) start));
			sb.append(" - ");
			sb.append(Misc.intToIP((int) end));
			return sb.toString();
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("connected=");
		sb.append(isConnected());
		return sb.toString();
	}
}
