package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;

/**
 * A message the server wants shown in the user's language (FRAME_TMSG). The payload is UTF-8
 * text, fields separated by TAB: the Log level as a decimal number (0..4), the translation key,
 * then the arguments of the translation, e.g. "3\tSOME_KEY\t42\texample.org". toString() gives
 * the same form back.
 */
public class TMessage {
	int level;
	String message;
	Object[] args;

	/**
	 * A frame without level and key, or with a level Log does not know, leaves getMessage() null.
	 */
	public TMessage(Frame f) {
		String[] part = Misc.StringSplit(f.getString(), '\t');
		if (part == null || part.length < 2 || part[1].length() == 0)
			return;
		try {
			level = Integer.parseInt(part[0]);
		} catch (NumberFormatException e) {
			return;
		}
		if (level < Log.LEVEL_DEBUG || level > Log.LEVEL_ERROR)
			return;
		message = part[1];
		args = new Object[part.length - 2];
		System.arraycopy(part, 2, args, 0, args.length);
	}

	public String getMessage() {
		return message;
	}

	public Object[] getArgs() {
		return args;
	}

	public int getLevel() {
		return level;
	}

	public String toString() {
		if (message == null)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(level);
		sb.append('\t');
		sb.append(message);
		for (int i = 0; i < args.length; i++) {
			sb.append('\t');
			sb.append(args[i]);
		}
		return sb.toString();
	}
}
