package de.priritor.emsc;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import org.junit.Test;

public class OpenVPNPortTest {
	@Test
	public void relaysDatagramsOfEachAssociation() throws Exception {
		final Config config = new Config();
		final LinkedBlockingQueue<Frame> sent = new LinkedBlockingQueue<Frame>();
		Connection c = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
			new Class[] { Connection.class }, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getName().equals("sendFrame")) sent.add((Frame) a[0]);
					if (m.getName().equals("getConfig")) return config;
					if (m.getName().equals("isLocalIPAddress")) return Boolean.FALSE;
					return null;
				}
			});
		DatagramSocket tmp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = tmp.getLocalPort();
		tmp.close();
		OpenVPNPort ovp = new OpenVPNPort(new EMS(config, null, null), c, port);
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(5000);
		try {
			byte[] hello = "hello".getBytes("US-ASCII");
			client.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), port));
			Frame f = sent.poll(5, TimeUnit.SECONDS);
			assertNotNull(f);
			assertEquals(24, f.getType());
			String s = new String(f.getDataBuffer(), 0, f.getDataLength(), "US-ASCII");
			assertTrue(s, s.matches("[0-9]+;hello"));
			assertEquals(1, OpenVPNAssociation.numberOfAssociations());

			// the answer goes back to the association named in the frame
			String id = s.substring(0, s.indexOf(';'));
			OpenVPNPort.receiveFrame(Frame.getInstance(24, (id + ";world").getBytes("US-ASCII")));
			DatagramPacket dp = new DatagramPacket(new byte[100], 100);
			client.receive(dp);
			assertEquals("world", new String(dp.getData(), 0, dp.getLength(), "US-ASCII"));

			// idle associations expire
			OpenVPNPort.periodic(System.currentTimeMillis() + OpenVPNAssociation.EXPIRE_AFTER);
			assertEquals(0, OpenVPNAssociation.numberOfAssociations());
		} finally {
			ovp.stop();
			client.close();
		}
	}
}
