package de.priritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.SocketException;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import de.priritor.dns.resolver.TinyDNSServer;

/**
 * DNS2 asks name servers on port 53 only, so this runs where 127.0.0.1:53 can be bound.
 */
public class DNS2Test {
	static TinyDNSServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		try {
			server = new TinyDNSServer(53);
		} catch (SocketException e) {
			Assume.assumeNoException(e);
		}
		server.a.put("server.test", new byte[] { (byte) 192, 0, 2, 7 });
		server.txt.put("server.test", "port=443");
		DNS2.useTheseResolvers(new String[] { "127.0.0.1" });
	}

	@AfterClass
	public static void tearDown() {
		if (server != null)
			server.close();
		DNS2.useTheseResolvers(null);
	}

	@Test
	public void looksUpAddressesAndRecordsThroughTheGivenNameServer() {
		assertEquals("192.0.2.7", DNS2.lookupIPv4("server.test"));
		int asked = server.queries.get();
		assertEquals("192.0.2.7", DNS2.lookupIP("server.test"));
		assertEquals("192.0.2.7", DNS2.lookupIPv4("server.test"));
		assertEquals(asked + 1, server.queries.get()); // only the new filter asked again
		assertEquals("port=443", DNS2.lookupRecord("server.test", "TXT"));
		assertNull(DNS2.lookupIPv4("nowhere.test"));
		assertNull(DNS2.lookupRecord("nowhere.test", "TXT"));
	}
}
