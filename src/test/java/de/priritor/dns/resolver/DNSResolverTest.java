package de.priritor.dns.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

	/** a truncated UDP answer is asked again over TCP, whose reply is longer than 4096 bytes */
	@Test(timeout = 20000)
	public void truncatedAnswerIsFetchedOverTcpEvenWhenLarge() throws Exception {
		final TinyDNSServer udp = new TinyDNSServer(0) {
			@Override
			byte[] answer(byte[] q, int len) {
				byte[] r = super.answer(q, len);
				r[2] |= 0x02; // TC
				return r;
			}
		};
		udp.txt.put("big.test", new String(new char[250]).replace('\0', 'x'));
		final ServerSocket tcp = new ServerSocket(udp.getPort(), 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = tcp.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] q = new byte[in.readUnsignedShort()];
				in.readFully(q);
				// the one TXT record 20 times: 5000 bytes and more
				byte[] one = udp.answer(q, q.length);
				int rr = 12 + 251;
				byte[] r = new byte[one.length + 19 * rr];
				System.arraycopy(one, 0, r, 0, one.length);
				for (int i = 1; i < 20; i++)
					System.arraycopy(one, one.length - rr, r, one.length + (i - 1) * rr, rr);
				r[2] &= ~0x02;
				r[7] = 20;
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeShort(r.length);
				out.write(r);
				in.read();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			DNSResolver r = new DNSResolver();
			r.addSource("127.0.0.1", udp.getPort());
			DNSReply reply = r.query("big.test", DNSRR.TYPE_TXT, DNSRR.CLASS_IN);
			assertNotNull(reply);
			assertEquals(20, reply.getAnCount());
			assertEquals(250, reply.getAnswers().get(19).getCharacterString().length());
		} finally {
			tcp.close();
			udp.close();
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
