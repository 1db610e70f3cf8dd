package de.priritor.ems;

import static org.junit.Assert.*;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameQueueTest {
	@BeforeClass
	public static void init() {
		TimeOuterFirer.init();
	}

	static Frame data(int sid, int seq) {
		return Frame.getInstance(Frame.FRAME_STREAM_DATA, sid, seq, new byte[100]);
	}

	@Test
	public void handsOutFramesInPriorityOrder() {
		FrameQueue q = new FrameQueue(100);
		q.fairqueue(true);
		Frame bulk1 = data(1, 1), bulk2 = data(1, 2), quiet = data(2, 1), bulk3 = data(1, 3);
		Frame expired = data(3, 1);
		expired.setExpiry(1L);
		Frame msg = Frame.getInstance(Frame.FRAME_MESSAGE, "version\0x");
		Frame ping = Frame.getInstance(Frame.FRAME_PING, new byte[8]);
		Frame ack1 = Frame.getInstance(Frame.FRAME_STREAM_ACK, 1, 1), ack2 = Frame.getInstance(Frame.FRAME_STREAM_ACK, 1, 2);

		q.enqueue(bulk1, null, 150, true);
		q.enqueue(bulk2, null, 150, true);
		q.enqueue(quiet, null, 3, true);		// a quieter stream goes first
		q.enqueue(expired, null, 5, true);
		q.enqueue(bulk3, null, 0, true);		// but a stream stays in its own order
		q.enqueue(msg);
		q.enqueue(ping);						// to the head
		q.enqueue(ack1);
		q.enqueue(ack2);						// replaces ack1

		Frame[] want = { ack2, ping, quiet, bulk1, bulk2, bulk3, msg };
		for (Frame w : want)
			assertSame(w.dump(), w, q.dequeue());
		assertNull(q.dequeue());
	}

	@Test
	public void retransmitOverTheLimitKeepsTheOlderOne() {
		FrameQueue q = new FrameQueue(100);
		for (int sid = 2; sid <= 51; sid++)
			assertTrue(q.enqueue(Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, sid, 1)));
		assertTrue(q.enqueue(Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, 1, 1)));
		assertFalse(q.enqueue(Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, 1, 5)));	// 51 queued: refused
		int stream1 = 0;
		for (Frame f = q.dequeue(); f != null; f = q.dequeue())
			if (f.getStreamId() == 1)
				stream1++;
		assertEquals(1, stream1);		// and the older one is still there
	}

	/** stands for a stream that waits for room in the connection's queue */
	static class Waiter implements Runq_Runnable {
		final FrameQueue q;
		final Frame pending;
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch ran = new CountDownLatch(1);
		volatile int hint = -1;
		volatile boolean sent;

		Waiter(FrameQueue q, Frame pending) {
			this.q = q;
			this.pending = pending;
		}

		public void runq_run(int hint) {
			this.hint = hint;
			runs.incrementAndGet();
			sent = q.enqueue(pending, null, 0, true);
			ran.countDown();
		}

		public void runq_setName(String name) {
		}

		public String runq_getName() {
			return "Waiter";
		}
	}

	@Test
	public void backlogWaitsForRoomAndHandsTheStreamOn() throws InterruptedException {
		FrameQueue q = new FrameQueue(2);
		assertTrue(q.enqueue(data(1, 1), null, 0, true));
		assertTrue(q.enqueue(data(1, 2), null, 0, true));
		Frame third = data(1, 3);
		assertFalse(q.enqueue(third, null, 0, true));	// full: refused, not blocked
		Waiter w = new Waiter(q, third);
		q.backlog(w);
		q.backlog(w);
		q.enqueue(Frame.getInstance(Frame.FRAME_MESSAGE, "x\0y"));	// not held to the size

		assertNotNull(q.dequeue());		// still no room
		Thread.sleep(300);
		assertEquals(0, w.runs.get());

		assertNotNull(q.dequeue());		// room for one
		assertTrue(w.ran.await(5, TimeUnit.SECONDS));
		assertEquals(0, w.hint);
		assertTrue(w.sent);
		assertNotNull(q.dequeue());
		assertSame(third, q.dequeue());
		Thread.sleep(300);
		assertEquals(1, w.runs.get());
	}
}
