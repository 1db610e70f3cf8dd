package de.priritor.sockets;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

public class ICMPSocketTest {

	static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	static ICMPSocket open(boolean hdrincl) throws SocketException {
		ICMPSocket s = new ICMPSocket();
		try {
			s.init(hdrincl);
		} catch (SocketException e) {
			if (!e.getMessage().contains("not permitted")) {
				throw e;
			}
			System.out.println("ICMPSocketTest skipped: this machine denies raw sockets (" + e.getMessage() + ")");
			Assume.assumeNoException(e);
		}
		return s;
	}

	// the echo reply to (id, seq), skipping replies to other pings on this machine
	static ICMPSocketReceiveData reply(ICMPSocket s, byte[] buf, short id, short seq) {
		for (int i = 0; i < 100; i++) {
			ICMPSocketReceiveData rd = s.receiveEchoReply(buf);
			assertTrue(rd.length >= 0);
			int p = rd.iphdrlen;
			if (((buf[p + 4] & 0xff) << 8 | buf[p + 5] & 0xff) == (id & 0xffff) && ((buf[p + 6] & 0xff) << 8 | buf[p + 7] & 0xff) == (seq & 0xffff)) {
				return rd;
			}
		}
		throw new AssertionError("no echo reply");
	}

	@Test(timeout = 10000)
	public void echoToLocalhostIsAnswered() throws Exception {
		ICMPSocket s = open(false);
		try {
			byte[] data = "ping without header".getBytes();
			assertEquals(8 + data.length, s.sendEcho(LOCALHOST, (short) 0x7e01, (short) -2, data));
			byte[] buf = new byte[1500];
			ICMPSocketReceiveData rd = reply(s, buf, (short) 0x7e01, (short) -2);
			assertEquals(20, rd.iphdrlen);
			assertEquals(20 + 8 + data.length, rd.length);
			assertEquals(LOCALHOST, rd.srcaddr);
			assertEquals(LOCALHOST, rd.dstaddr);
			assertArrayEquals(data, Arrays.copyOfRange(buf, 28, rd.length));
		} finally {
			s.close();
		}
		assertTrue(s.isClosed());
		assertEquals(-1, s.sendEcho(LOCALHOST, (short) 1, (short) 1, null));
		assertNull(s.receive(new byte[100]));
	}

	@Test(timeout = 10000)
	public void echoWithOwnHeaderIsAnswered() throws Exception {
		ICMPSocket s = open(true);
		try {
			assertTrue(s.setSODontFragment(true));
			// the IP header checksum covers the 20 header bytes only, not the payload
			byte[] ipp = s._prepareIPPacket(LOCALHOST, LOCALHOST, (byte) 0, 12);
			Arrays.fill(ipp, 20, 32, (byte) 0xff);
			s._fixupIPChecksum(ipp);
			assertEquals(0x3c, ipp[10] & 0xff);
			assertEquals(0xdb, ipp[11] & 0xff);
			byte[] data = "ping with header".getBytes();
			assertEquals(28 + data.length, s.sendEchoWithHeader(LOCALHOST, LOCALHOST, (byte) 0x10, (short) 0x7e02, (short) 7, data));
			byte[] buf = new byte[1500];
			ICMPSocketReceiveData rd = reply(s, buf, (short) 0x7e02, (short) 7);
			assertEquals(20 + 8 + data.length, rd.length);
			assertEquals(0x10, rd.tos);
			assertArrayEquals(data, Arrays.copyOfRange(buf, 28, rd.length));
		} finally {
			s.close();
		}
	}

	@Test(timeout = 10000)
	public void messageWithBadChecksumIsNotHandedBack() throws Exception {
		ICMPSocket s = open(false);
		try {
			// an echo request whose checksum is wrong, sent past the class's own checksum code
			byte[] bad = { 8, 0, 0x12, 0x34, 0x7e, 0x03, 0, 1, 'b', 'a', 'd' };
			Method send = ICMPSocket.class.getDeclaredMethod("nativeSend", byte[].class, int.class, InetAddress.class);
			send.setAccessible(true);
			assertEquals(bad.length, send.invoke(s, bad, bad.length, LOCALHOST));
			byte[] good = "good".getBytes();
			s.sendEcho(LOCALHOST, (short) 0x7e03, (short) 2, good);
			byte[] buf = new byte[1500];
			while (true) {
				ICMPSocketReceiveData rd = s.receive(buf);
				assertTrue(rd.length >= 0);
				byte[] got = Arrays.copyOfRange(buf, rd.iphdrlen + 8, rd.length);
				assertFalse(Arrays.equals(got, Arrays.copyOfRange(bad, 8, bad.length)));
				if (Arrays.equals(got, good)) {
					break;
				}
			}
		} finally {
			s.close();
		}
	}
}
