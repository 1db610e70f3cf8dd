package de.priritor.emsc;

import static org.junit.Assert.*;

import de.priritor.Base64;
import de.priritor.RC4;
import de.priritor.dns.resolver.TinyDNSServer;
import de.priritor.emsc.lang.Xlate;
import standin.TunnelServer;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

/**
 * The server search with its sources pointed at this machine by settings: DNS ("dnsserver") and the
 * search engine ("searchengine"); the tweaks "nohints" keep the built-in hints out. The stand-in
 * answers the probes on the ports Server tries, so this runs where 127.0.0.1:80, 443, 21 can be bound.
 */
public class SearchServersParallelTest {

	static final SearchStatus STATUS = new SearchStatus() {
		public void SearchStatus_text_major(String text) { }
		public void SearchStatus_text_minor(String text) { }
		public void SearchStatus_text_detail(String text) { }
		public void SearchStatus_done_major(int percentage) { }
		public void SearchStatus_done_minor(int percentage) { }
	};

	/** the stand-in on the ports the probes try first; skips the test where they can't be had */
	public static TunnelServer standIn(boolean udp) throws Exception {
		TunnelServer ts = new TunnelServer("tester", "secret");
		try {
			ts.serveHttp(80);
			ts.serveHttps(443);
			ts.serveFtp(21);
			if (udp)
				ts.serveUdp(10000);
		} catch (BindException e) {
			ts.close();
			Assume.assumeNoException(e);
		}
		return ts;
	}

	/** a search engine whose every result page carries address, masked as BingSearchParallel reads it */
	public static ServerSocket searchEngine(String address) throws Exception {
		byte[] b = address.getBytes(StandardCharsets.US_ASCII);
		new RC4("117774704").RC4(b);
		final byte[] page = ("HTTP/1.0 200 OK\r\n\r\n<p>Eat My Shorts! " + Base64.byteArrayToBase64(b) + "</p>")
				.getBytes(StandardCharsets.US_ASCII);
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					for (int c, nl = 0; nl < 2 && (c = in.read()) >= 0; )
						nl = c == '\n' ? nl + 1 : (c == '\r' ? nl : 0);
					s.getOutputStream().write(page);
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	public void findsTheStandInAndKeepsItInTheCache() throws Exception {
		TunnelServer ts = standIn(true);
		TinyDNSServer dns = new TinyDNSServer(0);
		dns.a.put("servers.proxy-net.example", new byte[] { 127, 0, 0, 1 });
		ServerSocket se = searchEngine("localhost");
		File f = File.createTempFile("search", ".cfg");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList("locale en_US", "tweaks nohints", "dnsserver 127.0.0.1:" + dns.getPort(),
				"searchengine 127.0.0.1:" + se.getLocalPort()));
		Config config = Config.readConfig(f.getPath());
		Xlate xl = new Xlate();
		xl.updateLanguage("en_US");
		EMS ems = new EMS(config, xl, null);
		ems.init();
		Server[] found;
		SearchServersParallel ssp = new SearchServersParallel(ems, config, STATUS);
		try {
			ssp.run();
			found = ssp.getResults();
		} finally {
			ts.close();
			dns.close();
			se.close();
		}
		// one server, reached by the address from DNS and the name from the search engine
		assertTrue(ssp.added.contains("127.0.0.1"));
		assertTrue(ssp.added.contains("localhost"));
		assertEquals(1, found.length);
		Server s = found[0];
		assertEquals("standin", s.getString("name"));
		assertEquals(Server.STATE_FAIR, s.getInt("state_http"));
		assertEquals(Server.STATE_FAIR, s.getInt("state_https"));
		assertEquals(443, s.getInt("https_port"));
		assertEquals(Server.STATE_FAIR, s.getInt("state_ftp"));
		assertEquals(Server.STATE_FAIR, s.getInt("state_udp"));
		assertEquals(10000, s.getInt("udp_port"));

		// the next search allowed to use the cache takes it from the file, with no server to ask
		Config again = Config.readConfig(f.getPath());
		SearchServersParallel cached = new SearchServersParallel(ems, again, STATUS, null, true);
		cached.run();
		assertEquals(1, cached.getResults().length);
		assertEquals("standin", cached.getResults()[0].getString("name"));
		assertEquals(Server.STATE_FAIR, cached.getResults()[0].getInt("state_https"));
	}

	/** a cached entry that can't be read is dropped; the ones after it are still used */
	@Test
	public void aBadCachedEntryLeavesTheOthers() throws Exception {
		File f = File.createTempFile("search", ".cfg");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList("found_servers AA==",
				"found_servers " + Base64.byteArrayToBase64(new Server("a.example").toSaveable()),
				"found_servers " + Base64.byteArrayToBase64(new Server("b.example").toSaveable())));
		SearchServersParallel cached = new SearchServersParallel(null, Config.readConfig(f.getPath()), STATUS, null, true);
		cached.run();
		assertEquals(2, cached.getResults().length);
		assertEquals("b.example", cached.getResults()[1].getString("name"));
	}
}
