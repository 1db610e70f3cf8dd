package de.priritor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * writes Log messages to System.out
 */
public class LogFacilityStdOut implements LogFacility {
	/** -1: take what the Log passes on */
	volatile int minlevel = -1;
	/** prefix each line with the time */
	final boolean timestamps;

	public LogFacilityStdOut() {
		this(true);
	}

	public LogFacilityStdOut(boolean timestamps) {
		this.timestamps = timestamps;
	}

	public void setMinLevel(int level) {
		minlevel = level;
	}

	@Override
	public int getMinLevel() {
		return minlevel;
	}

	@Override
	public void log(int level, String message) {
		if (minlevel != -1 && level < minlevel)
			return;
		StringBuilder sb = new StringBuilder(message.length() + 32);
		if (timestamps) {
			sb.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
			sb.append(' ');
		}
		if (Log.lstr != null && level >= 0 && level < Log.lstr.length)
			sb.append(Log.lstr[level]);
		else
			sb.append(level);
		sb.append(": ");
		sb.append(message);
		System.out.println(sb.toString());
	}
}
