package de.priritor.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * the character sets the code names directly
 */
public final class Charsets {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private Charsets() {
	}
}
