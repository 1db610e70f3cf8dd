package de.priritor.ems;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ProfileTest {
	@Test
	public void unpackReadsTheProfileMessage() {
		Profile p = new Profile();
		p.name = "test";
		p.bw_uplink = 64000;
		p.bw_downlink = 256000;
		p.expiry_date = 1900000000;
		p.openvpn_permitted = true;
		ACL hidden = new ACL(false, "198.51.100.0", "255.255.255.0", 0, 65535);
		hidden.setHide(true);
		p.dst_acl = new ACL[] {
			new ACL(false, "10.0.0.0", "255.0.0.0", 0, 65535),
			hidden,
			new ACL(true, "0.0.0.0", "0.0.0.0", 8080, 8080, "http"),
		};
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		byte[] b = p.packUp();
		msg.write(b, 0, b.length);
		// a record of a newer server and one without CR are passed over
		b = "\nnewer_field\rx\nno separator\n".getBytes();
		msg.write(b, 0, b.length);

		Profile q = Profile.unpack(msg.toByteArray());
		assertEquals("test", q.name);
		assertEquals(64000, q.bw_uplink);
		assertEquals(256000, q.bw_downlink);
		assertEquals(1900000000, q.expiry_date);
		assertTrue(q.openvpn_permitted);
		assertFalse(q.relay_permitted);
		assertEquals(2, q.dst_acl.length);		// hidden entries are not sent
		assertEquals("deny 10.0.0.0/255.0.0.0 all", q.dst_acl[0].dump());
		assertEquals("permit any  8080 http", q.dst_acl[1].dump());
		assertFalse(ACL.test(q.dst_acl, "10.1.2.3", 8080, "http"));
		assertTrue(ACL.test(q.dst_acl, "192.0.2.7", 8080, "http"));
	}

	@Test
	public void aclAllowsAndRefusesAsItsRulesSay() {
		ACL[] acl = ACL.unpack(("deny 10.0.0.0 255.0.0.0 0 65535"
				+ "\tpermit 255.255.255.255 255.255.255.255 25 25"
				+ "\tpermit 0.0.0.0 0.0.0.0 8080 8080 http"
				+ "\tpermit 0.0.0.0 0.0.0.0 80 443").getBytes());
		assertFalse(ACL.test(acl, "10.1.2.3", 80));		// the first entry that matches decides
		assertTrue(ACL.test(acl, "192.0.2.7", 80));
		assertTrue(ACL.test(acl, "192.0.2.7", 443));
		assertFalse(ACL.test(acl, "192.0.2.7", 22));		// no entry matches
		assertTrue(ACL.test(acl, "127.0.0.1", 25));		// SERVER: the server's own addresses only
		assertFalse(ACL.test(acl, "192.0.2.7", 25));
		assertFalse(ACL.test(acl, "192.0.2.7", 8080));	// entries for a protocol need one
		assertTrue(ACL.test(acl, "192.0.2.7", 8080, "HTTP"));
		assertFalse(ACL.test(acl, "192.0.2.7", 8080, "ftp"));
		assertEquals("http", ACL.testProto(acl, "192.0.2.7", 8080));
		assertTrue(ACL.test(null, "192.0.2.7", 22));		// no list permits all
	}

	@Test
	public void overrideLinesMatchTheProfileByName() {
		Profile p = new Profile("nosuchprofile");		// no file: the defaults
		p.additionalConfig(new ArrayList<String>(Arrays.asList(
				"name gold", "if profile gold", "bandwidth 1000", "else", "bandwidth 5", "fi")));
		assertEquals(1000, p.bw_uplink);
	}

	@Test
	public void policerEarnsNoMoreThanItCanCountAfterIdling() {
		Profile p = new Profile();
		p.actual_bw_uplink = 1000000000;					// 1 Gbit/s
		p.UP_policerLastRun = System.currentTimeMillis() - 3000;	// idle 3 s: 3e9 bits earned
		p.policeFrameUplink(null, 100);
		assertEquals(800, p.UP_accumulatedBits);			// the bucket was emptied, then 100 bytes
	}
}
