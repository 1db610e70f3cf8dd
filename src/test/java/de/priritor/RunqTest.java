package de.priritor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RunqTest {

	static class Entry implements Runq_Runnable {
		final List<String> ran;
		final String name;

		Entry(List<String> ran, String name) {
			this.ran = ran;
			this.name = name;
		}

		public void runq_run(int hint) {
			ran.add(name + hint);
		}

		public void runq_setName(String n) {
		}

		public String runq_getName() {
			return name;
		}
	}

	@Test
	public void runsQueuedEntriesOnceInOrderUpToTheLimit() {
		List<String> ran = new ArrayList<String>();
		Runq q = new Runq();
		Entry a = new Entry(ran, "a"), b = new Entry(ran, "b"), c = new Entry(ran, "c");
		q.addOnce(a);
		q.addOnce(b);
		q.addOnce(a);
		q.addOnce(c);
		q.remove(b);
		assertEquals(2, q.size());
		q.runThisMany(1, 7);
		assertEquals("[a7]", ran.toString());
		q.runThisMany(5, 0);
		assertEquals("[a7, c0]", ran.toString());
		assertEquals(0, q.size());
	}
}
