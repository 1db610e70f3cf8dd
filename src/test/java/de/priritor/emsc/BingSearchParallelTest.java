package de.priritor.emsc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.priritor.Base64;
import de.priritor.Log;
import de.priritor.RC4;
import de.priritor.emsc.lang.Xlate;

import org.junit.Test;

public class BingSearchParallelTest {
	static String mask(long seed, byte[] b) {
		new RC4(Long.toString(seed)).RC4(b);
		return Base64.byteArrayToBase64(b);
	}

	@Test
	public void asksTheConfiguredEngineAndUnmasksWhatFollowsThePattern() throws Exception {
		final long seed = 117774704L;
		final String page = "<html><p>Eat My Shorts! " + mask(seed, "203.0.113.5;203.0.113.6".getBytes("US-ASCII"))
			+ "</p><p>Eat My Shorts!" + mask(seed, new byte[] { 1, 2, 3 }) + "</p>Eat My Shorts! </html>";
		final ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ss.setSoTimeout(10000);
					for (int i = 0; i < BingSearchParallel.PAGES; i++) {
						Socket s = ss.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						requests.add(in.readLine());
						while (!"".equals(in.readLine())) ;
						OutputStream os = s.getOutputStream();
						os.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes("US-ASCII"));
						s.close();
					}
				} catch (Exception e) {
				}
			}
		});
		t.start();

		Config config = new Config();
		config.setString("searchengine", "127.0.0.1:" + ss.getLocalPort());
		EMS ems = new EMS(config, new Xlate(), null);
		ems.log = new Log();
		BingSearchParallel bsp = new BingSearchParallel(ems, config, seed, null, "SS_DirectServers", "Eat My Shorts!");
		bsp.start();
		t.join(10000);
		ss.close();

		assertArrayEquals(new String[] { "203.0.113.5;203.0.113.6" }, bsp.getResults());
		assertEquals(BingSearchParallel.PAGES, requests.size());
		String term = Long.toString(seed, 36);
		assertTrue(requests.contains("GET /search?q=" + term + "&first=1 HTTP/1.0"));
		assertTrue(requests.contains("GET /search?q=" + term + "&first=21 HTTP/1.0"));
	}
}
