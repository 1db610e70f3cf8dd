package de.priritor.emsc;

import static org.junit.Assert.*;

import de.priritor.RC4;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CryptWebSearchTest {

	/** the address masked as the page server masks each one: RC4 over its four bytes */
	static String mask(String key, int... ip) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) ip[i];
		new RC4(key).RC4(b);
		return (b[0] & 255) + "." + (b[1] & 255) + "." + (b[2] & 255) + "." + (b[3] & 255);
	}

	@Test
	public void readsTheAddressesFromThePageServerTheSettingNames() throws Exception {
		final String page = "HTTP/1.0 200 OK\r\nX-Key: k1\r\n\r\n"
				+ mask("k1" + CryptWebSearch.key2, 127, 0, 0, 1) + " " + mask("k1" + CryptWebSearch.key2, 192, 0, 2, 9) + "\r\n";
		final ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					requests.add(in.readLine());
					while (!"".equals(in.readLine())) ;
					s.getOutputStream().write(page.getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		Config config = new Config();
		config.setString("pageserver", "127.0.0.1:" + ss.getLocalPort());
		// the tweaks chooser's "none" is no tweaks
		config.setString("tweaks", "none");
		EMS ems = new EMS(config, new Xlate(), null);
		ems.init();
		try {
			assertArrayEquals(new String[] { "127.0.0.1", "192.0.2.9" }, new CryptWebSearch(ems, config, null).getResults());
			assertEquals("GET /freedom-servers-19283746.cgi HTTP/1.0", requests.get(0));
			// with tweaks it does not ask
			config.setString("tweaks", "nohints");
			assertEquals(0, new CryptWebSearch(ems, config, null).getResults().length);
			assertEquals(1, requests.size());
		} finally {
			ss.close();
		}
	}
}
