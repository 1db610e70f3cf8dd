package de.priritor.ems;

import de.priritor.Misc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/*
 * Wire form, the same in both directions and for the http, cgi and post transports:
 * each frame is laid out as by CoDec_bytestream (0xFF marker, length, stream id, seqno, type,
 * data) and run through the disguiser if one is set; these bytes go out as one line of standard
 * Base64 with padding, ended by CR LF, so everything sent is 7-bit ASCII.
 * Client_encode puts the multipart boundary line (getSep(), which starts with "--") and an empty
 * line before the first frame of a body; Server_encode writes the frame lines alone.
 * The decoder reads line by line and skips lines that are not Base64 (boundary, header or HTML
 * text); the bytes of the other lines go through the CoDec_bytestream decoder, so garbage and
 * frames over its size limit are dropped as it does.
 * With chunked, the output of each encode call is one HTTP chunk (hex length CR LF data CR LF),
 * and the decoder takes that framing off first.
 */
public class CoDec_HTML implements CoDec {
	static final int MAX_TEXT = 64*1024;

	CoDec_bytestream bytestream = new CoDec_bytestream();
	boolean chunked;
	String sep;
	boolean sepSent;
	// received text not yet taken as lines
	byte[] text = new byte[4096];
	int textStart;
	int textEnd;
	// chunked: data bytes left in the current chunk, 0 while a chunk size line is read
	int chunkLeft;
	StringBuilder chunkSize = new StringBuilder();

	public CoDec_HTML() {
		this(false);
	}

	public CoDec_HTML(boolean chunked) {
		this.chunked = chunked;
	}

	public void setRandomSep() {
		sep = "--" + Misc.randomWord(16, 24, false);
	}

	public String getSep() {
		return sep;
	}

	public void setSep(String sep) {
		this.sep = sep;
	}

	public void setTXDisguiser(Disguiser d) {
		bytestream.setTXDisguiser(d);
	}

	public void clearTX() {
		bytestream.clearTX();
	}

	public void setRXDisguiser(Disguiser d) {
		bytestream.setRXDisguiser(d);
	}

	public void clearRX() {
		bytestream.clearRX();
	}

	public boolean badState() {
		return bytestream.badState();
	}

	public synchronized int Client_encode(byte[] b, Frame f) {
		String head = null;
		if (sep != null && !sepSent) {
			head = sep + "\r\n\r\n";
			sepSent = true;
		}
		return encode(b, f, head);
	}

	public int Server_encode(byte[] b, Frame f) {
		return encode(b, f, null);
	}

	synchronized int encode(byte[] b, Frame f, String head) {
		byte[] raw = new byte[f.getDataLength() + 13];
		int n = bytestream.Server_encode(raw, f);
		StringBuilder sb = new StringBuilder();
		if (head != null)
			sb.append(head);
		sb.append(Base64.getEncoder().encodeToString(Arrays.copyOf(raw, n)));
		sb.append("\r\n");
		if (chunked) {
			sb.insert(0, Integer.toHexString(sb.length()) + "\r\n");
			sb.append("\r\n");
		}
		byte[] out = sb.toString().getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(out, 0, b, 0, out.length);
		return out.length;
	}

	public Frame Client_decode(byte[] junk) {
		return Client_decode(junk, (junk != null) ? junk.length : 0);
	}

	/**
	 * Pass null to take the next frame of what is buffered already.
	 */
	public synchronized Frame Client_decode(byte[] junk, int bytes) {
		for (int i = 0; junk != null && i < bytes; i++)
			take(junk[i]);

		Frame f = bytestream.Client_decode(null);
		while (f == null) {
			byte[] raw = nextLine();
			if (raw == null)
				break;
			if (raw.length > 0)
				f = bytestream.Client_decode(raw, raw.length);
		}
		return f;
	}

	public Frame Server_decode(byte[] junk) {
		return Client_decode(junk);
	}

	public Frame Server_decode(byte[] junk, int bytes) {
		return Client_decode(junk, bytes);
	}

	private void take(byte c) {
		if (chunked && chunkLeft == 0) {
			// chunk size line, or the empty line after a chunk's data
			if (c == '\n') {
				try {
					chunkLeft = Integer.parseInt(chunkSize.toString().trim(), 16);
				} catch (NumberFormatException e) {
					chunkLeft = 0;
				}
				chunkSize.setLength(0);
			} else if (c != '\r') {
				chunkSize.append((char)c);
			}
			return;
		}
		if (chunked)
			chunkLeft--;

		if (textEnd == text.length) {
			if (textStart > 0) {
				System.arraycopy(text, textStart, text, 0, textEnd - textStart);
				textEnd -= textStart;
				textStart = 0;
			} else if (text.length >= MAX_TEXT) {
				// no frame line is this long
				textEnd = 0;
			} else {
				text = Arrays.copyOf(text, text.length * 2);
			}
		}
		text[textEnd++] = c;
	}

	/**
	 * @return the bytes of the next whole line, empty if it is no Base64, or null if no whole line
	 * is buffered
	 */
	private byte[] nextLine() {
		int lf;
		for (lf = textStart; lf < textEnd && text[lf] != '\n'; lf++);
		if (lf >= textEnd)
			return null;
		int end = lf;
		if (end > textStart && text[end - 1] == '\r')
			end--;
		String line = new String(text, textStart, end - textStart, StandardCharsets.US_ASCII);
		textStart = lf + 1;
		try {
			return Base64.getDecoder().decode(line);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
