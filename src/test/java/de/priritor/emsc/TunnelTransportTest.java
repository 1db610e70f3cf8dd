package de.priritor.emsc;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.util.function.BooleanSupplier;

import de.priritor.Log;
import de.priritor.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each transport against the stand-in tunnel server: login, profile and a page through the
 * SOCKS port; a wrong password is refused. https and http also through the stand-in's NTLM proxy.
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

	@Test
	public void wrongPasswordIsRefusedAndLogged() throws Exception {
		final Tunnel t = Tunnel.client(protocol, "wrong");
		final String line = Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(t.xl.get("MSG_AUTH_BAD")));
		try {
			Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() {
				return t.ems.c == null && t.count(Log.LEVEL_ERROR, line) == 1;
			} });
			assertNull(t.ems.profile);
		} finally {
			t.stop();
		}
	}

	@Test
	public void throughAnNtlmProxy() throws Exception {
		assumeTrue(protocol.startsWith("http"));
		for (String auth : new String[] { "NTLM or none", "any or none" }) {
			Tunnel t = Tunnel.client(protocol, Tunnel.PASSWORD, Tunnel.ntlmProxy(Tunnel.PASSWORD, auth));
			try {
				t.awaitPorts();
				assertEquals(Tunnel.PAGE, t.socks5("127.0.0.1", Tunnel.web));
				assertTrue(t.count(Log.LEVEL_DEBUG, "WebConnection: 407 Proxy Authentication Required") > 0);
			} finally {
				t.stop();
			}
		}
	}

	@Test
	public void wrongProxyPasswordIsRefused() throws Exception {
		assumeTrue(protocol.startsWith("http"));
		Tunnel t = Tunnel.client(protocol, Tunnel.PASSWORD, Tunnel.ntlmProxy("wrong", "NTLM or none"));
		try {
			Thread.sleep(3000);
			assertNull(t.ems.profile);
			assertTrue(t.count(Log.LEVEL_DEBUG, "WebConnection: 407 Proxy Authentication Required") > 0);
		} finally {
			t.stop();
		}
	}
}
