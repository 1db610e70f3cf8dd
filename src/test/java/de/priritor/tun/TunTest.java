package de.priritor.tun;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class TunTest {

	static final String NAME = "emstest0";

	// link-local addresses: what is sent to them goes into the tun and no further
	static final byte[] LOCAL = { (byte) 169, (byte) 254, (byte) 213, 1 };
	static final byte[] PEER = { (byte) 169, (byte) 254, (byte) 213, 9 };

	static Tun open() {
		Tun tun = new Tun();
		int r = tun.setup(NAME);
		// -EPERM, -ENOENT, -EACCES, -ENODEV: this machine gives no TUN device
		if (Arrays.asList(-1, -2, -13, -19).contains(r)) {
			System.out.println("TunTest skipped: this machine denies /dev/net/tun (error " + r + ")");
			Assume.assumeTrue(false);
		}
		assertEquals(0, r);
		return tun;
	}

	@Test(timeout = 10000)
	public void packetsGoThroughTheKernelBothWays() throws Exception {
		Tun tun = open();
		try {
			InetAddress local = InetAddress.getByAddress(LOCAL);
			InetAddress peer = InetAddress.getByAddress(PEER);
			assertEquals(0, tun.setIP(local, 30));
			// the peer lies outside the /30: only the point-to-point address routes it into the tun
			assertEquals(0, tun.setPTP(peer));
			assertEquals(0, tun.setMTU(1280));
			assertEquals(1280, tun.getMTU());

			NetworkInterface ni = NetworkInterface.getByName(NAME);
			assertTrue(ni.isUp());
			assertEquals(1280, ni.getMTU());
			assertTrue(Collections.list(ni.getInetAddresses()).contains(local));
			// the kernel's route to the peer's /30 (169.254.213.8) goes into the tun; nothing is sent before it is seen
			assertTrue(Files.readAllLines(Paths.get("/proc/net/route")).stream().anyMatch(l -> l.startsWith(NAME + "\t08D5FEA9\t") && l.contains("\tFCFFFFFF\t")));

			try (DatagramSocket ds = new DatagramSocket(0, local)) {
				ds.setSoTimeout(5000);
				byte[] msg = "through the tun".getBytes();
				ds.send(new DatagramPacket(msg, msg.length, peer, 9));

				// skip what else the kernel sends on a new device (IPv6)
				byte[] buf = new byte[2000];
				int n;
				do {
					n = tun.read(buf);
					assertTrue(n > 0);
				} while ((buf[0] & 0xf0) != 0x40 || buf[9] != 17);
				assertEquals(20 + 8 + msg.length, n);
				assertArrayEquals(PEER, Arrays.copyOfRange(buf, 16, 20));
				assertArrayEquals(msg, Arrays.copyOfRange(buf, 28, n));

				// hand it back as the peer's answer: addresses and ports swapped, the checksums stay right
				swap(buf, 12, 16, 4);
				swap(buf, 20, 22, 2);
				assertEquals(n, tun.write(buf, n));
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				ds.receive(p);
				assertEquals(peer, p.getAddress());
				assertEquals(9, p.getPort());
				assertArrayEquals(msg, Arrays.copyOf(p.getData(), p.getLength()));
			}

			// the name is taken while the device is open
			assertTrue(new Tun().setup(NAME) < 0);
		} finally {
			tun.close();
		}
		assertNull(NetworkInterface.getByName(NAME));
	}

	static void swap(byte[] b, int i, int j, int len) {
		for (int k = 0; k < len; k++) {
			byte t = b[i + k];
			b[i + k] = b[j + k];
			b[j + k] = t;
		}
	}
}
