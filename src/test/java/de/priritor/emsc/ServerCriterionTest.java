package de.priritor.emsc;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class ServerCriterionTest {
	@Test
	public void weighsByGroupsAndLoad() {
		ArrayList sca = new Config().createServerCriteria();
		// no criteria, or all on "don't care": unchanged
		assertEquals(1000, ServerCriterion.applyCriteria(null, "europe", 1000, 0));
		assertEquals(1000, ServerCriterion.applyCriteria(sca, "europe, p2p", 1000, 50000));

		setValue(sca, "europe", 10); // require
		setValue(sca, "p2p", 0);     // refuse
		assertEquals(32000, ServerCriterion.applyCriteria(sca, "Europe, voip", 1000, 0));
		assertEquals(31, ServerCriterion.applyCriteria(sca, new String[] { "p2p" }, 1000, 0));
		assertEquals(1000, ServerCriterion.applyCriteria(sca, "europe,p2p", 1000, 0));
		assertEquals(1000, ServerCriterion.applyCriteria(sca, (String) null, 1000, 0));
		assertEquals(1000, ServerCriterion.applyCriteria(sca, new String[] { "northamerica" }, 1000, 0));

		setValue(sca, "load", 10); // require a low load
		assertEquals(2000, ServerCriterion.applyCriteria(sca, new String[0], 1000, 50000));
		assertEquals(100, ServerCriterion.applyCriteria(sca, new String[0], 1000, 500000000)); // clamped
		assertEquals(1000, ServerCriterion.applyCriteria(sca, new String[0], 1000, 0)); // unknown load
		// never past the int range
		assertEquals(Integer.MAX_VALUE, ServerCriterion.applyCriteria(sca, "europe", Integer.MAX_VALUE / 2, 20000));
	}

	static void setValue(ArrayList sca, String tag, int value) {
		for (Object o : sca) {
			ServerCriterion sc = (ServerCriterion) o;
			if (sc.tag.equals(tag)) sc.value = value;
		}
	}
}
