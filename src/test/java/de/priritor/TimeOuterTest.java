package de.priritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimeOuterTest {

	@BeforeClass
	public static void init() {
		// as EMS does
		Barfer b = (where, t) -> t.printStackTrace();
		TimeOuterFirer.init(b);
		TimeOuter.init(b);
	}

	static class Counter implements TimeOutable {
		final AtomicInteger fired = new AtomicInteger();
		final CountDownLatch latch;
		volatile TimeOuter last;

		Counter(int n) {
			latch = new CountDownLatch(n);
		}

		public void timeout(TimeOuter t) {
			last = t;
			fired.incrementAndGet();
			latch.countDown();
		}
	}

	@Test
	public void oneShotFiresOnce() throws Exception {
		Counter c = new Counter(1);
		TimeOuter to = new TimeOuter(c, "one shot");
		to.reschedule(50);
		assertTrue(to.scheduled());
		assertTrue(c.latch.await(2, TimeUnit.SECONDS));
		assertEquals(to, c.last);
		Thread.sleep(200);
		assertEquals(1, c.fired.get());
		assertFalse(to.scheduled());
	}

	@Test
	public void periodicFiresUntilCancelled() throws Exception {
		Counter c = new Counter(3);
		TimeOuter to = new TimeOuter(c, "periodic");
		to.periodic(30);
		assertTrue(c.latch.await(2, TimeUnit.SECONDS));
		to.cancel();
		Thread.sleep(100);
		int n = c.fired.get();
		Thread.sleep(200);
		assertEquals(n, c.fired.get());
	}

	@Test
	public void cancelledOrPushedBackTimerDoesNotFireEarly() throws Exception {
		Counter c = new Counter(1);
		TimeOuter cancelled = new TimeOuter(c, "cancelled");
		cancelled.reschedule(50);
		cancelled.cancel();
		TimeOuter pushed = new TimeOuter(c, "pushed back");
		pushed.reschedule(50);
		pushed.pushback(400);
		Thread.sleep(250);
		assertEquals(0, c.fired.get());
		assertTrue(c.latch.await(2, TimeUnit.SECONDS));
		assertEquals(pushed, c.last);
	}

	@Test
	public void cancelledBeforeScheduledStillFiresLater() throws Exception {
		Counter c = new Counter(1);
		TimeOuter to = new TimeOuter(c, "cancelled first");
		to.cancel();
		to.reschedule(50);
		assertTrue(c.latch.await(2, TimeUnit.SECONDS));
		assertEquals(to, c.last);
	}
}
