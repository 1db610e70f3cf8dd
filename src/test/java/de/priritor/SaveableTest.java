package de.priritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SaveableTest {

	static class Item extends Saveable {
	}

	@Test
	public void savedValuesReadBack() {
		Item s = new Item();
		s.setString("address", "203.0.113.5");
		assertEquals(-1, s.setInt("state_http", -1));
		s.setLong("http_delay", 1234567890123L);
		s.setBoolean("usable", true);
		s.setObject("protocol", new String[] { "https", "udp" });
		s.setObject("port", new int[] { 443, 53 });

		Item r = new Item();
		r.fromSaveable(s.toSaveable());
		assertEquals("203.0.113.5", r.getString("address"));
		assertEquals(-1, r.getInt("state_http"));
		assertEquals(1234567890123L, r.getLong("http_delay"));
		assertEquals(true, r.getBoolean("usable"));
		assertArrayEquals(new String[] { "https", "udp" }, (String[]) r.getObject("protocol"));
		assertArrayEquals(new int[] { 443, 53 }, (int[]) r.getObject("port"));
		assertEquals(0, r.getInt("state_ftp"));
		assertNull(r.getString("name"));

		Item c = new Item();
		c.setString("name", "old");
		c.cloneFrom(r, "address");
		c.cloneFrom(r, "name");
		assertEquals("203.0.113.5", c.getString("address"));
		assertNull(c.getString("name"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void truncatedDataIsRejected() {
		Item s = new Item();
		s.setString("address", "203.0.113.5");
		byte[] b = s.toSaveable();
		new Item().fromSaveable(Arrays.copyOf(b, b.length - 3));
	}
}
