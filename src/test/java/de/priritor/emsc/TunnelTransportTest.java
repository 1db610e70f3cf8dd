package de.priritor.emsc;

import static org.junit.Assert.*;

import de.priritor.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each transport against the stand-in tunnel server: login, profile and a page through the
 * SOCKS port.
 */
@RunWith(Parameterized.class)
public class TunnelTransportTest {
	@Parameters(name = "{0}")
	public static Object[] protocols() {
		return new Object[] { "https", "http", "cgi", "post", "udp" };
	}

	@Parameter
	public String protocol;

	@Test
	public void logsInOnceGetsTheProfileAndFetchesAPage() throws Exception {
		Tunnel t = Tunnel.client(protocol, Tunnel.PASSWORD);
		try {
			t.awaitPorts();
			assertEquals("free", t.ems.profile.name);
			assertEquals(Tunnel.PAGE, t.socks5("127.0.0.1", Tunnel.web));
			// what the server has taken is not sent again
			Thread.sleep(1000);
			assertEquals(1, t.count(Log.LEVEL_DEBUG, "notification: AUTH_OK"));
		} finally {
			t.stop();
		}
	}
}
