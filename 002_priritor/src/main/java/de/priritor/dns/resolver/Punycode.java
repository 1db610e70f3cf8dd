package de.priritor.dns.resolver;

import java.util.ArrayList;

/**
 * Punycode (RFC 3492) for single labels of internationalised domain names.
 * The "xn--" prefix is neither added nor expected.
 */
class Punycode {
	static final int BASE = 36;
	static final int TMIN = 1;
	static final int TMAX = 26;
	static final int SKEW = 38;
	static final int DAMP = 700;
	static final int INITIAL_BIAS = 72;
	static final int INITIAL_N = 128;

	/** true if the label holds characters outside ASCII */
	static boolean needsEncoding(String label) {
		for (int i = 0; i < label.length(); i++)
			if (label.charAt(i) >= 0x80)
				return true;
		return false;
	}

	static String encode(String label) {
		int[] cps = label.codePoints().toArray();
		StringBuilder out = new StringBuilder(label.length() + 8);
		for (int c : cps)
			if (c < 0x80)
				out.append((char) c);
		int b = out.length();
		int h = b;
		if (b > 0)
			out.append('-');
		int n = INITIAL_N;
		int bias = INITIAL_BIAS;
		long delta = 0;
		while (h < cps.length) {
			int m = Integer.MAX_VALUE;
			for (int c : cps)
				if (c >= n && c < m)
					m = c;
			delta += (long) (m - n) * (h + 1);
			n = m;
			for (int c : cps) {
				if (c < n)
					delta++;
				if (c == n) {
					long q = delta;
					for (int k = BASE;; k += BASE) {
						int t = threshold(k, bias);
						if (q < t)
							break;
						out.append(digit((int) (t + (q - t) % (BASE - t))));
						q = (q - t) / (BASE - t);
					}
					out.append(digit((int) q));
					bias = adapt(delta, h + 1, h == b);
					delta = 0;
					h++;
				}
			}
			delta++;
			n++;
		}
		return out.toString();
	}

	/**
	 * @return the label, or the label with its "xn--" prefix if it is no valid Punycode
	 */
	static String decode(String label) {
		ArrayList<Integer> out = new ArrayList<Integer>(label.length());
		int b = Math.max(label.lastIndexOf('-'), 0);
		for (int j = 0; j < b; j++) {
			char c = label.charAt(j);
			if (c >= 0x80)
				return "xn--" + label;
			out.add((int) c);
		}
		int n = INITIAL_N;
		int bias = INITIAL_BIAS;
		long i = 0;
		int in = b > 0 ? b + 1 : 0;
		while (in < label.length()) {
			long oldi = i;
			long w = 1;
			for (int k = BASE;; k += BASE) {
				if (in >= label.length())
					return "xn--" + label;
				int digit = value(label.charAt(in++));
				if (digit >= BASE)
					return "xn--" + label;
				i += digit * w;
				if (i > Integer.MAX_VALUE)
					return "xn--" + label;
				int t = threshold(k, bias);
				if (digit < t)
					break;
				w *= BASE - t;
			}
			int size = out.size() + 1;
			bias = adapt(i - oldi, size, oldi == 0);
			n += (int) (i / size);
			i %= size;
			if (n < 0x80 || n > Character.MAX_CODE_POINT)
				return "xn--" + label;
			out.add((int) i, n);
			i++;
		}
		StringBuilder sb = new StringBuilder(out.size());
		for (int c : out)
			sb.appendCodePoint(c);
		return sb.toString();
	}

	static int threshold(int k, int bias) {
		if (k <= bias)
			return TMIN;
		if (k >= bias + TMAX)
			return TMAX;
		return k - bias;
	}

	static int adapt(long delta, int numpoints, boolean first) {
		delta = first ? delta / DAMP : delta / 2;
		delta += delta / numpoints;
		int k = 0;
		while (delta > ((BASE - TMIN) * TMAX) / 2) {
			delta /= BASE - TMIN;
			k += BASE;
		}
		return (int) (k + (BASE - TMIN + 1) * delta / (delta + SKEW));
	}

	static char digit(int d) {
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}

	static int value(char c) {
		if (c >= '0' && c <= '9')
			return c - '0' + 26;
		if (c >= 'a' && c <= 'z')
			return c - 'a';
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		return BASE;
	}
}
