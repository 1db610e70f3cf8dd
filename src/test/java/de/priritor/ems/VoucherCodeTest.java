package de.priritor.ems;

import static org.junit.Assert.*;

import org.junit.Test;

public class VoucherCodeTest {
	@Test
	public void readsBackWhatItWrites() {
		VoucherCode v = new VoucherCode("K7HD2QX;E;86400;1900000000000;1");
		assertEquals("K7HD2QX", v.getCode());
		assertEquals('E', v.getType());
		assertEquals(86400, v.getDuration());
		assertEquals(1900000000000L, v.getDate());
		assertEquals(1, v.getStatus());
		v.setStatus(2);
		VoucherCode w = new VoucherCode(v.toString());
		assertEquals(v.toString(), w.toString());
		assertEquals(2, w.getStatus());
		assertEquals(1900000000000L, w.getDate());

		// as added by hand: only the code is known
		v.setAll("P4MZ81C");
		assertEquals("P4MZ81C", v.getCode());
		assertEquals(0, v.getType());
		assertEquals(0, v.getDuration());
		assertEquals(0, v.getDate());
		assertEquals(0, v.getStatus());
		w = new VoucherCode(v.toString());
		assertEquals("P4MZ81C", w.getCode());
		assertEquals(0, w.getType());
		assertEquals(0, w.getDate());
	}
}
