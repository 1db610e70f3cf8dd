/*
 * Writes diagnostics as hex dumps, text blocks, frame summaries and log lines, to standard output
 * when the filename is "-" or to a file otherwise. If the file cannot be opened, pw stays null and
 * every output method returns without writing. Most headers start with "-- " and a timestamp taken
 * relative to the first timestamp produced. The constructor also records the instance as the
 * global dump, and close sets pw to null so later calls do nothing.
 */
package de.priritor.ems;

import de.priritor.LogFacility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.AbstractList;

/** Dumps additional information to the console or the stream
  */
public class Dump implements LogFacility
{
	static final boolean INCLUDE_TIMESTAMP = true;
	static final boolean TIMESTAMPS_RELATIVE = true;
	volatile PrintWriter pw;
	volatile long first;

	public String filename;
	public volatile boolean short_dump;

	static volatile Dump globalDump;

	/** the Dump created last, or null */
	public static Dump getGlobalDump()
	{
		return globalDump;
	}

	public Dump(String filename)
	{
		this.filename = filename;
		// Set before the writer is opened, so getGlobalDump can return an instance whose isWorking
		// is false.
		globalDump = this;
		if ("-".equals(filename)) {
			pw = new PrintWriter(System.out);
		} else {
			File f = new File(filename);
			try {
				pw = new PrintWriter(new FileWriter(f));
			} catch (IOException ex) {
				// remain null
			}
		}
	}

	private String linesep = null;

	public String getLineSeparator()
	{
		if (linesep == null) {
			linesep = System.getProperty("line.separator");
			if (linesep == null) {
				// Used only if the system property is missing.
				linesep = "\r\n";
			}
		}
		return linesep;
	}


	public boolean isWorking()
	{
		return pw != null;
	}


	public String getFilename()
	{
		return filename;
	}

	public PrintWriter getPrintWriter()
	{
		// Flushing first means any buffered output comes before whatever the caller writes
		// directly.
		if (pw != null) pw.flush();
		return pw;
	}


	public void flush()
	{
		if (pw != null) pw.flush();
	}


	public void close()
	{
		if (pw != null) {
			pw.flush();
			pw.close();
			pw = null;
		}
	}


	public void dump(String ident, byte[] data)
	{
		dump(ident, data, data != null ? data.length : 0);
	}


	public void dump(String ident, byte[] data, int length)
	{
		dump(ident, data, 0, length);
	}

	public void dump(String ident, AbstractList strings)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			// Each element is cast to String, so any other element type throws ClassCastException.
			sb.append((String) strings.get(i));
			sb.append("\n");
		}
		dump(ident, sb.toString());
	}


	public synchronized void dump(String ident, byte[] data, int offset, int length)
	{
		if (pw == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(80);
		if (ident != null) {
			sb.append("-- ");
			if (INCLUDE_TIMESTAMP) {
				sb.append(timestamp());
				sb.append(' ');
			}
			sb.append(ident);
			pw.println(sb.toString());
			sb.setLength(0);
		}
		if (data == null) {
			pw.println("no data");
			return;
		}
		// Prints 24 bytes per line; for example, a length of 50 gives lines starting at 0, 24 and
		// 48, ending at 24, 48 and 50.
		for (int i = 0; i < length; i += 24) {
			// where is the position within the dumped range, shown as the address; start is
			// offset+i, the actual index into data.
			dumpline(sb, data, i, offset + i, i + 24 < length ? i + 24 : length);
		}
		pw.flush();
	}


	void dumpline(StringBuilder sb, byte[] data, int where, int start, int end)
	{
		// Prints the low 16 bits of where as four hex digits; for example, 48 gives "0030".
		hex(where >> 8 & 255, sb);
		hex(where & 255, sb);
		int i;
		for (i = 0; i < 24; i++) {
			// Adds a space before each group of 8 bytes, giving three groups.
			if (i % 8 == 0) {
				sb.append(' ');
			}
			if (i + start < end) {
				byte b = data[i + start];
				hex(b, sb);
			} else {
				// Pads missing bytes on the last line so the text column lines up.
				sb.append(' ');
				sb.append(' ');
			}
		}
		sb.append(' ');
		for (i = 0; i < 24; i++) {
			if (i + start < end) {
				char b = (char) data[i + start];
				// Only printable ASCII 32 to 126 is shown; a negative byte casts to a char above
				// 126 and appears as a space.
				if (b >= 32 && b <= 126) {
					sb.append(b);
				} else {
					sb.append(' ');
				}
			}
		}
		pw.println(sb.toString());
		sb.setLength(0);
	}


	static final char[] hexchar = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	void hex(int b, StringBuilder sb)
	{
		// Masking handles negative bytes; for example, -1 gives "ff".
		sb.append(hexchar[b >> 4 & 15]);
		sb.append(hexchar[b & 15]);
	}


	/**
	 * Doesn't hexdump
	 */
	public synchronized void dump(String ident, String text)
	{
		if (pw == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		pw.println(sb.toString());
		if (text != null && text.length() > 0) {
			pw.println(text);
			pw.println("--");
		}
		pw.flush();
	}


	public void dumpSingleLine(String ident)
	{
		dumpSingleLine(ident, "");
	}


	public void dumpSingleLine(String ident, String text)
	{
		if (pw == null) {
			return;
		}
		if (text == null) {
			// A null text prints as "(null)"; the empty text from the one-argument form leaves
			// only a trailing space.
			text = "(null)";
		}
		StringBuilder sb = new StringBuilder(text.length() + ident.length() + 4);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		sb.append(' ');
		sb.append(text);
		pw.println(sb.toString());
		pw.flush();
	}


	public void dumpLine(String ident, String text)
	{
		if (pw == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(text.length() + ident.length() + 2);
		// Unlike the other headers, this one has no "-- " prefix and puts a colon after ident.
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append(ident);
		sb.append(':');
		sb.append(' ');
		sb.append(text);
		pw.println(sb.toString());
		pw.flush();
	}


	public synchronized void dump(String ident, Frame f)
	{
		if (pw == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(256);
		sb.append("-- ");
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append("Frame ");
		sb.append(ident);
		sb.append(' ');
		sb.append(f.dump());
		pw.println(sb.toString());
		// When short_dump is set, only the frame summary line is printed, with no hex dump of its
		// data.
		if (!short_dump) {
			dump(null, f.getDataBuffer(), f.getDataLength());
		}
	}


	@Override
	public int getMinLevel()
	{
		// Returning 0 accepts messages of every level.
		return 0; // all
	}


	@Override
	public synchronized void log(int level, String message)
	{
		if (pw == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(256);
		if (INCLUDE_TIMESTAMP) {
			sb.append(timestamp());
			sb.append(' ');
		}
		sb.append("LOG ");
		sb.append(level);
		sb.append(':');
		sb.append(' ');
		sb.append(message);
		pw.println(sb.toString());
		pw.flush();

	}


	String timestamp()
	{
		StringBuilder sb = new StringBuilder(32);
		long t = System.currentTimeMillis();
		if (TIMESTAMPS_RELATIVE) {
			// The first call stores the current time and prints an absolute time. Later calls
			// print "+" and the time since then; for example, 1234 ms gives "+1.234" and 5 ms
			// gives "+0.005".
			if (first == 0) {
				first = t;
			} else {
				sb.append('+');
				t -= first;
			}
		}
		sb.append(t / 1000);
		sb.append('.');
		t = t % 1000;
		if (t < 100) {
			sb.append('0');
		}
		if (t < 10) {
			sb.append('0');
		}
		sb.append(t);
		return sb.toString();
	}


	public void dumpException(Throwable e)
	{
		if (pw == null) {
			return;
		}
		// Nothing is flushed here, so the trace may stay buffered until the next flushing call.
		e.printStackTrace(pw);
	}

}
