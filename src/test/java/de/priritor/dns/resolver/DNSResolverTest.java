package de.priritor.dns.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DNSResolverTest {
	static TinyDNSServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		server = new TinyDNSServer(0);
		server.a.put("host.test", new byte[] { 10, 1, 2, 3 });
		server.txt.put("info.test", "some text");
	}

	@AfterClass
	public static void tearDown() {
		server.close();
	}

	DNSResolver resolver() {
		DNSResolver r = new DNSResolver();
		r.addSource("127.0.0.1", server.getPort());
		return r;
	}

	@Test
	public void resolvesAAndTxtAndAnswersRepeatsFromTheCache() throws Exception {
		DNSResolver r = resolver();
		DNSReply reply = r.query("host.test", DNSRR.TYPE_A, DNSRR.CLASS_IN);
		assertEquals(InetAddress.getByName("10.1.2.3"), reply.getAnswers().get(0).getInetAddress());
		int asked = server.queries.get();
		reply = r.query("host.test", DNSRR.TYPE_A, DNSRR.CLASS_IN);
		assertEquals("10.1.2.3", reply.getAnswers().get(0).getHostAddress());
		assertEquals(asked, server.queries.get());

		reply = r.query("info.test", DNSRR.TYPE_TXT, DNSRR.CLASS_IN);
		assertEquals("some text", reply.getAnswers().get(0).getCharacterString());
	}

	@Test
	public void nameThatDoesNotExistGivesNxdomainWithoutAnswers() {
		DNSReply reply = resolver().query("missing.test", DNSRR.TYPE_A, DNSRR.CLASS_IN);
		assertEquals(DNSReply.RCODE_NAME_ERROR, reply.rcode);
		assertEquals(0, reply.getAnCount());
	}

	@Test
	public void silentServerGivesNullAfterTheTimeoutAndTheNextSourceAnswers() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			DNSResolver r = new DNSResolver();
			r.setQueryTimes(1);
			r.setTimeout(300);
			r.addSource("127.0.0.1", silent.getLocalPort());
			long t0 = System.currentTimeMillis();
			assertNull(r.query("host.test", DNSRR.TYPE_A, DNSRR.CLASS_IN));
			long took = System.currentTimeMillis() - t0;
			assertEquals(true, took >= 300 && took < 3000);

			// a silent source asked first, then the answering one
			r.setAlternativeDelay(100);
			r.addSource("127.0.0.1", server.getPort());
			r.sources.get(0).priority = 1;
			assertEquals("10.1.2.3", r.query("host.test", DNSRR.TYPE_A, DNSRR.CLASS_IN).getAnswers().get(0).getHostAddress());
		} finally {
			silent.close();
		}
	}

	@Test
	public void internationalNamesGoOutAsPunycodeAndComeBack() {
		byte[] raw = DNSRR.makeRawName("bücher.example");
		assertEquals("\rxn--bcher-kva\u0007example\u0000", new String(raw, StandardCharsets.ISO_8859_1));
		byte[] packet = new byte[12 + raw.length];
		System.arraycopy(raw, 0, packet, 12, raw.length);
		assertEquals("bücher.example", DNSRR.extractName(packet, 12, packet.length).name);
	}
}
