package de.priritor.ems;

import static org.junit.Assert.*;

import de.priritor.Log;

import org.junit.Test;

public class TMessageTest {
	@Test
	public void readsBackWhatItWrites() {
		Frame f = Frame.getInstance(Frame.FRAME_TMSG, "3\tSOME_KEY\t42\texample.org");
		TMessage tm = new TMessage(f);
		assertEquals("SOME_KEY", tm.getMessage());
		assertEquals(Log.LEVEL_WARN, tm.getLevel());
		assertArrayEquals(new Object[] { "42", "example.org" }, tm.getArgs());
		assertTrue(f.dump().contains("TMSG 3\tSOME_KEY\t42\texample.org"));

		TMessage again = new TMessage(Frame.getInstance(Frame.FRAME_TMSG, tm.toString()));
		assertEquals(tm.toString(), again.toString());
		assertEquals(0, new TMessage(Frame.getInstance(Frame.FRAME_TMSG, "1\tNO_ARGS")).getArgs().length);
	}

	@Test
	public void badFrameGivesNoMessage() {
		assertNull(new TMessage(Frame.getInstance(Frame.FRAME_TMSG, 0)).getMessage());
		assertNull(new TMessage(Frame.getInstance(Frame.FRAME_TMSG, "SOME_KEY")).getMessage());
		assertNull(new TMessage(Frame.getInstance(Frame.FRAME_TMSG, "x\tSOME_KEY")).getMessage());
		assertNull(new TMessage(Frame.getInstance(Frame.FRAME_TMSG, "9\tSOME_KEY")).getMessage());
		assertNull(new TMessage(Frame.getInstance(Frame.FRAME_TMSG, "2\t")).getMessage());
	}
}
