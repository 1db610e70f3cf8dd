package de.priritor.emsgui;

import static org.junit.Assert.*;

import de.priritor.emsc.SearchServersParallelTest;
import de.priritor.dns.resolver.TinyDNSServer;
import standin.TunnelServer;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The set-up Wizard as it opens on an incomplete config, driven through its pages by its own
 * buttons and fields.
 */
public class WizardTest {

	@BeforeClass
	public static void display() {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
	}

	/** runs emsgui's main with these options on a config of these lines (no account yet) */
	static EMSGUI open(String[] options, String... lines) throws Exception {
		File c = File.createTempFile("wizard", ".cfg");
		c.deleteOnExit();
		List<String> l = new ArrayList<String>(Arrays.asList(lines));
		l.add("locale en_US");
		l.add("rcport " + EMSGUITest.freePort());
		Files.write(c.toPath(), l);
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.add("--configfile=" + c);
		Class.forName("emsgui").getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
		for (Frame f : Frame.getFrames()) {
			StatusPanel sp = EMSGUITest.find(f, StatusPanel.class);
			if (sp != null && c.getPath().equals(sp.emsgui.ems.config.filename))
				return sp.emsgui;
		}
		fail("no window for " + c);
		return null;
	}

	static String saved(EMSGUI gui) throws Exception {
		return new String(Files.readAllBytes(new File(gui.ems.config.filename).toPath()), StandardCharsets.UTF_8);
	}

	static void await(BooleanSupplier b) throws Exception {
		for (long until = System.currentTimeMillis() + 60000; !b.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > until)
				throw new AssertionError("timed out");
	}

	/** presses Next once the page allows it */
	static void next(final Wizard w) throws Exception {
		await(() -> w.b_next.isEnabled());
		EMSGUITest.edt(() -> w.b_next.doClick());
	}

	/** the account page, then the finish page's save */
	static void account(final Wizard w) throws Exception {
		assertEquals(Wizard.STAGE_ACCOUNT, w.stage);
		EMSGUITest.edt(() -> {
			w.ctf_un.setText("tester");
			w.ctf_pw.setText("secret");
			w.b_next.doClick();
		});
		assertEquals(Wizard.STAGE_FINISH, w.stage);
		EMSGUITest.edt(() -> EMSGUITest.button(w, w.emsgui.xl.get("SaveAndExit")).doClick());
		assertFalse(w.isDisplayable());
	}

	/**
	 * No proxy: the tweaks page, the protocols, the search (DNS and the search engine point at this
	 * machine), the list with the stand-in ranked, the account; the config written connects.
	 */
	@Test
	public void findsTheStandInAndEndsWithAConfigThatConnects() throws Exception {
		TunnelServer ts = SearchServersParallelTest.standIn(false); // no udp, as the README starts it
		TinyDNSServer dns = new TinyDNSServer(0);
		dns.a.put("servers.proxy-net.example", new byte[] { 127, 0, 0, 1 });
		ServerSocket se = SearchServersParallelTest.searchEngine("localhost");
		final EMSGUI gui = open(new String[0], "dnsserver 127.0.0.1:" + dns.getPort(), "searchengine 127.0.0.1:" + se.getLocalPort());
		// an incomplete config opens it
		final Wizard w = gui.sp.wizard;
		try {
			next(w);
			assertEquals(Wizard.STAGE_PROXY, w.stage);
			next(w);
			// no proxy to check: the tweaks
			assertEquals(Wizard.STAGE_TWEAKS, w.stage);
			EMSGUITest.edt(() -> w.cc_tweaks.setSelectedItem("nohints"));
			next(w);
			assertEquals(Wizard.STAGE_SELECT_PROTOCOLS, w.stage);
			EMSGUITest.edt(() -> w.proto[3].setSelected(false)); // UDP
			next(w);
			assertEquals(Wizard.STAGE_FINDSERVER, w.stage);
			await(() -> w.sl_t != null);
			assertEquals(1, w.sltm.getRowCount());
			assertEquals("standin", w.sltm.getValueAt(0, 0));
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(1);
			assertEquals(nf.format(10), w.sltm.getValueAt(0, 3));
			assertEquals("https", w.config.getString("protocol"));
			assertEquals(443, w.config.getInt("tunnelport"));
			assertEquals("127.0.0.1", w.config.getString("tunnelhost"));
			next(w);
			account(w);

			String saved = saved(gui);
			assertTrue(saved, saved.contains("\ntunnelhost 127.0.0.1\n"));
			assertTrue(saved, saved.contains("\ntunnelport 443\n"));
			assertTrue(saved, saved.contains("\nprotocol https\n"));
			assertTrue(saved, saved.contains("\nfound_servers "));
			assertTrue(gui.sp.b_start.isEnabled());
			// the stand-in has no key for the client's RSA modulus, so no encryption
			gui.ems.config.setBoolean("encryption", false);
			gui.ems.config.saveAndPublish();
			EMSGUITest.edt(() -> gui.sp.b_start.doClick());
			await(() -> gui.ems.profile != null);
			gui.ems.stop("test done", true);
		} finally {
			EMSGUITest.edt(() -> gui.window.dispose());
			ts.close();
			dns.close();
			se.close();
		}
	}

	/**
	 * The proxy from WPAD (a web server on this machine serves wpad.dat), its check, its password;
	 * a search that finds nothing leads to the manual entry. Opened from the settings window, it
	 * works on the settings from the file and leaves the others in place.
	 */
	@Test
	public void takesTheProxyFromWpadAndItsPassword() throws Exception {
		final ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		final String auth = "Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.US_ASCII));
		serve(proxy, head -> {
			asked.add(head.get(0));
			return head.contains("Proxy-Authorization: " + auth) ? "HTTP/1.0 200 OK\r\n\r\n"
					: "HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n\r\n";
		});
		// wpad.dat redirects to a PAC file on another web server
		final ServerSocket pac = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		serve(pac, head -> head.get(0).startsWith("GET /proxy.pac ")
				? "HTTP/1.0 200 OK\r\n\r\nfunction FindProxyForURL(url, host) {\n\treturn \"PROXY 127.0.0.1:"
						+ proxy.getLocalPort() + "; DIRECT\";\n}\n" : "HTTP/1.0 404 Not Found\r\n\r\n");
		final ServerSocket web = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		serve(web, head -> "HTTP/1.0 302 Found\r\nLocation: http://127.0.0.1:" + pac.getLocalPort() + "/proxy.pac\r\n\r\n");
		final EMSGUI gui = open(new String[] { "--nowizard" }, "wpad 127.0.0.1:" + web.getLocalPort(), "tweaks nohints");
		EMSGUITest.edt(() -> gui.sp.b_configure.doClick());
		final ConfWindow cw = gui.sp.confwindow;
		EMSGUITest.edt(() -> cw.wizard.doClick());
		final Wizard w = cw.wizardwindow;
		try {
			next(w);
			EMSGUITest.edt(() -> EMSGUITest.button(w, w.emsgui.xl.get("W_TRY_AUTO")).doClick());
			assertEquals("127.0.0.1", w.ctf_ph.getText());
			assertEquals("" + proxy.getLocalPort(), w.ctf_pp.getText());
			next(w);
			assertEquals(Wizard.STAGE_PROXYCHECK, w.stage);
			await(() -> w.next == Wizard.STAGE_PROXYAUTH);
			next(w);
			EMSGUITest.edt(() -> {
				w.ctf_pun.setText("puser");
				w.ctf_ppw.setText("ppass");
			});
			next(w);
			assertEquals(Wizard.STAGE_PROXYAUTHCHECK, w.stage);
			await(() -> w.next == Wizard.STAGE_TWEAKS);
			assertEquals(Arrays.asList("GET http://www.microsoft.com/ HTTP/1.1", "GET http://www.microsoft.com/ HTTP/1.1"), asked);
			next(w);
			assertEquals(Wizard.STAGE_TWEAKS, w.stage);
			next(w);
			// no protocol: nothing found, the manual entry
			EMSGUITest.edt(() -> {
				for (int i = 0; i < w.proto.length; i++)
					w.proto[i].setSelected(false);
			});
			next(w);
			await(() -> w.next == Wizard.STAGE_CONFIGURE_SERVER);
			next(w);
			assertEquals(Wizard.STAGE_CONFIGURE_SERVER, w.stage);
			EMSGUITest.edt(() -> w.ctf_th.setText("127.0.0.1"));
			next(w);
			account(w);

			String saved = saved(gui);
			for (String line : new String[] { "proxyhost 127.0.0.1", "proxyport " + proxy.getLocalPort(), "proxyuser puser",
					"tunnelhost 127.0.0.1", "tunnelport 443", "protocol https", "username tester", "locale en_US" })
				assertTrue(saved, saved.contains("\n" + line + "\n"));
			assertEquals("ppass", gui.ems.config.getString("proxypass"));
		} finally {
			EMSGUITest.edt(() -> {
				cw.dispose();
				gui.window.dispose();
			});
			proxy.close();
			pac.close();
			web.close();
		}
	}

	interface Reply {
		String to(List<String> head);
	}

	/** answers each request head on ss with the reply made of it */
	static void serve(final ServerSocket ss, final Reply r) {
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					List<String> head = new ArrayList<String>();
					for (String l; (l = in.readLine()) != null && l.length() > 0; )
						head.add(l);
					s.getOutputStream().write(r.to(head).getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					if (ss.isClosed())
						return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
