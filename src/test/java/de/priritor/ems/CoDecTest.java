package de.priritor.ems;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoDecTest {
	static final String SID = "kqzmwtrvbe";

	static byte[] data(int len) {
		byte[] d = new byte[len];
		for (int i = 0; i < len; i++)
			d[i] = (byte)i;
		return d;
	}

	/** one frame of every wire form */
	static Frame[] frames() {
		return new Frame[] {
			Frame.getInstance(Frame.FRAME_KEEPALIVE, 0),						// FF FD
			Frame.getInstance(Frame.FRAME_MESSAGE, "note\0AUTH_OK"),			// FF FE
			Frame.getInstance(Frame.FRAME_STREAM_DATA, 7, 1, data(300)),		// FF FF with data
			Frame.getInstance(Frame.FRAME_CLOSE_STREAM, 7, 2),					// FF FF without data
			Frame.getInstance(Frame.FRAME_STREAM_ACK, 7, 5),					// FF FC
			Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, 7, 3),				// FF FB
		};
	}

	static void assertFrames(Frame[] want, List<Frame> got) {
		assertEquals(want.length, got.size());
		for (int i = 0; i < want.length; i++) {
			Frame w = want[i], g = got.get(i);
			assertEquals("type " + i, w.getType(), g.getType());
			assertEquals("stream " + i, w.getStreamId(), g.getStreamId());
			assertEquals("seq " + i, w.getSeqNo(), g.getSeqNo());
			assertEquals("length " + i, w.getDataLength(), g.getDataLength());
			if (w.getDataLength() > 0)
				assertArrayEquals(Arrays.copyOf(w.getDataBuffer(), w.getDataLength()),
						Arrays.copyOf(g.getDataBuffer(), g.getDataLength()));
		}
	}

	static byte[] encode(CoDec enc, boolean fromClient, Frame[] fs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[25000];
		for (Frame f : fs) {
			int l = fromClient ? enc.Client_encode(b, f) : enc.Server_encode(b, f);
			out.write(b, 0, l);
		}
		return out.toByteArray();
	}

	/** feeds the wire in pieces of the given size and drains every frame after each */
	static List<Frame> decode(CoDec dec, boolean fromClient, byte[] wire, int piece) {
		List<Frame> got = new ArrayList<Frame>();
		for (int p = 0; p < wire.length; p += piece) {
			byte[] in = Arrays.copyOfRange(wire, p, Math.min(wire.length, p + piece));
			Frame f = fromClient ? dec.Server_decode(in, in.length) : dec.Client_decode(in, in.length);
			while (f != null) {
				got.add(f);
				f = fromClient ? dec.Server_decode(null) : dec.Client_decode(null);
			}
		}
		return got;
	}

	@Test
	public void bytestreamCarriesEveryWireFormBothWays() {
		for (boolean fromClient : new boolean[] { true, false }) {
			byte[] wire = encode(new CoDec_bytestream(), fromClient, frames());
			for (int piece : new int[] { wire.length, 7 })
				assertFrames(frames(), decode(new CoDec_bytestream(), fromClient, wire, piece));
		}
	}

	@Test
	public void udpCarriesEveryWireFormBothWays() {
		byte[] secret = data(32);
		for (boolean fromClient : new boolean[] { true, false }) {
			CoDec_UDP enc = new CoDec_UDP(), dec = new CoDec_UDP();
			enc.setSessionID(SID);
			dec.setSessionID(SID);
			enc.setTXDisguiser(new DisguiserAES("x"));
			dec.setRXDisguiser(new DisguiserAES("y"));
			// one way keyed by the secret, the other by user and password
			if (fromClient) {
				enc.setEncryptionSecret(secret);
				dec.setEncryptionSecret(secret);
			} else {
				enc.setCredentials("user", "pass");
				dec.setCredentials("user", "pass");
			}
			enc.startUsingCredentials();
			byte[] b = new byte[25000];
			List<Frame> got = new ArrayList<Frame>();
			for (Frame f : frames()) {
				int l = fromClient ? enc.Client_encode(b, f) : enc.Server_encode(b, f);
				byte[] packet = Arrays.copyOf(b, l);
				if (f.getDataLength() > 0) {
					byte[] clear = Arrays.copyOfRange(f.getDataBuffer(), 0, f.getDataLength());
					assertFalse(Arrays.equals(clear, Arrays.copyOfRange(packet, 29, l)));
				}
				got.add(fromClient ? dec.Server_decode(packet, l) : dec.Client_decode(packet, l));
			}
			assertFrames(frames(), got);
		}
	}

	@Test
	public void udpDropsShortAndForeignPackets() {
		CoDec_UDP enc = new CoDec_UDP(), dec = new CoDec_UDP();
		enc.setSessionID("othersession");
		dec.setSessionID(SID);
		byte[] b = new byte[100];
		int l = enc.Client_encode(b, Frame.getInstance(Frame.FRAME_STREAM_DATA, 1, 1, data(10)));
		assertNull(dec.Server_decode(b, l));
		enc.setSessionID(SID);
		l = enc.Client_encode(b, Frame.getInstance(Frame.FRAME_KEEPALIVE, 0));
		assertNotNull(dec.Server_decode(b, l));
		assertNull(dec.Server_decode(b, l - 1));
	}

	@Test
	public void garbageBeforeAFrameIsSkipped() {
		Frame[] fs = { Frame.getInstance(Frame.FRAME_STREAM_DATA, 7, 1, data(300)) };
		byte[] junk = "HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

		CoDec bs = new CoDec_bytestream();
		byte[] frame = encode(bs, false, fs);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(junk, 0, junk.length);
		wire.write(new byte[] { (byte)0xFF, 0x00, 0x41 }, 0, 3);	// a 0xFF without a marker
		wire.write(frame, 0, frame.length);
		assertFrames(fs, decode(new CoDec_bytestream(), false, wire.toByteArray(), 7));
	}

	@Test(timeout = 5000)
	public void emptyLengthWordIsSkipped() {
		byte[] frames = encode(new CoDec_bytestream(), false, frames());
		byte[] wire = new byte[4 + frames.length];
		wire[0] = wire[1] = (byte)0xFF;						// a long frame whose length word is 0
		System.arraycopy(frames, 0, wire, 4, frames.length);
		assertFrames(frames(), decode(new CoDec_bytestream(), false, wire, wire.length));
	}

	@Test
	public void frameOverTheSizeLimitIsRefused() {
		Frame largest = Frame.getInstance(Frame.FRAME_STREAM_DATA, 7, 1, data(Frame.BUFFER_SIZE));
		Frame tooLong = Frame.getInstance(Frame.FRAME_STREAM_DATA, 7, 2, new byte[9000]);
		Frame ack = Frame.getInstance(Frame.FRAME_STREAM_ACK, 7, 5);
		CoDec enc = new CoDec_bytestream(), dec = new CoDec_bytestream();
		enc.setTXDisguiser(new DisguiserRandom(SID));
		dec.setRXDisguiser(new DisguiserRandom(SID));
		byte[] wire = encode(enc, false, new Frame[] { largest, tooLong, ack });
		assertFrames(new Frame[] { largest, ack }, decode(dec, false, wire, 1000));
	}
}
