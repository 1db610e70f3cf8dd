/*
 * Static helpers for text, numbers, network addresses, byte packing, hex output and thread
 * diagnostics. String trimming and splitting feed the IPv4 parsers, which read each dotted part
 * with the lenient extractInt readers. Addresses move between dotted text, packed ints and byte
 * arrays, and IPv6 text is expanded to 16 bytes or compressed with "::". Hex dumps are built from
 * appendHexDumpLine, which rests on appendHexShort and appendHexByte, and the thread reports lay
 * out columns with numberformatter and stringformatter. Shared state is a Random made on first
 * use, FieldFormatter instances made on first use and reused, and a cache of decoded hex patterns.
 */
package de.priritor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything here is static except StringEqualsIgnoreCase, which needs an instance of Misc.
 */
public class Misc {

  /**
   * Shared generator used by getRandom, randomWord and getServerSocket, each of which creates it
   * when it is still null.
   */
  static volatile Random r;

  /**
   * @return A shared Random object
   */
  public static Random getRandom () {
    // Created on first use, so a program that never asks for randomness never builds one.
    if (r == null) r = new Random();
    return r;
  }

  /**
   * Remove all leading whitespace.
   */
  public static String removeLeadingWhitespace (String s) {
    // s must not be null. The scan stops at the first non-whitespace char; if every char is
    // whitespace, i ends at l and substring(l) gives "".
    int l = s.length();
    int i;
    for (i = 0; i < l; i++)
      if (!Character.isWhitespace(s.charAt(i))) break;
    // The original object comes back unchanged when there is no leading whitespace. Example: "
    // ab" stops at i = 2 and gives "ab".
    if (i > 0) s = s.substring(i);
    return s;
  }

  /**
   * Remove all trailing whitespace.
   */
  public static String removeTrailingWhitespace (String s) {
    // The scan runs backwards from the last char; for an all-whitespace string i ends at -1, so
    // substring(0, 0) gives "".
    int l = s.length();
    int i;
    for (i = l - 1; i >= 0; i--)
      if (!Character.isWhitespace(s.charAt(i))) break;
    // Example: "ab  " has l = 4 and stops at i = 1, giving substring(0, 2) = "ab". With no
    // trailing whitespace, i is l - 1 and s is returned as is.
    if (i < l - 1) s = s.substring(0, i + 1);
    return s;
  }

  /**
   * Remove all leading and trailing whitespace.
   */
  public static String removeFramingWhitespace (String s) {
    // The leading side is cut first, so the trailing scan works on the shorter string.
    s = removeLeadingWhitespace(s);
    s = removeTrailingWhitespace(s);
    return s;
  }

  /**
   *
   * Replace all occurrances of char 'x' with char 'y'.
   */
  public static String replaceChar (String s, char x, char y) {
    // Splitting on x and joining with y works because the char split keeps empty parts, so
    // adjacent or edge occurrences are each replaced. Example: "a..b" with '.' to '-' splits to
    // ["a", "", "b"] and joins to "a--b".
    StringBuilder n = new StringBuilder(s.length());
    String[] parts = StringSplit(s, x);
    for (int i = 0; i < parts.length; i++) {
      if (i != 0) n.append(y);
      n.append(parts[i]);
    }
    return n.toString();
  }

  /**
   * Split at runs of whitespace. With a limit, the last element holds the
   * rest of the string.
   */
  public static String[] StringSplitWhitespace (String s, int limit) {
    // First pass counts tokens. count starts at 1 and grows once for each whitespace run that is
    // followed by more text, so trailing whitespace adds nothing.
    int count = 1;
    int len = s.length();
    int pos;
    for (pos = 0; pos < len; pos++) {
      if (Character.isWhitespace(s.charAt(pos))) {
        // Skips the rest of the whitespace run. The outer loop's pos++ then steps over the
        // non-whitespace char found here, which is harmless because only whitespace matters to the
        // count.
        pos++;
        for (; pos < len; pos++)
          if (!Character.isWhitespace(s.charAt(pos))) break;
        if (pos < len) count++;
      }
    }
    // A limit of 0 means no cap. Otherwise the array is cut to limit, and the last slot takes the
    // remainder below.
    if (limit != 0 && count > limit) count = limit;
    String[] result = new String[count];
    pos = 0;
    for (int i = 0; i < count; i++) {
      int lastpos = pos;
      // The last element runs from its start to the last non-whitespace char, so inner whitespace
      // stays and trailing whitespace is dropped. Example: "a  b c " with limit 2 gives ["a", "b
      // c"].
      if (i == count - 1) {
        int epos;
        // epos stops at lastpos, so an empty string gives a single "" element.
        for (epos = len - 1; epos > lastpos; epos--)
          if (!Character.isWhitespace(s.charAt(epos))) break;
        result[i] = s.substring(lastpos, epos + 1);
      }
      else {
        // Leading whitespace makes this first scan stop at once, so "  a b" yields ["", "a", "b"].
        for (; pos < len; pos++) {
          if (Character.isWhitespace(s.charAt(pos))) break;
        }
        result[i] = s.substring(lastpos, pos);
        // Skips the separating run so the next token starts on a non-whitespace char.
        for (; pos < len; pos++) {
          if (!Character.isWhitespace(s.charAt(pos))) break;
        }
      }
    }
    return result;
  }

  /**
   * Limit 0 splits at every whitespace run.
   */
  public static String[] StringSplitWhitespace (String s) {
    return StringSplitWhitespace(s, 0);
  }

  /***
   * Split at every occurrence of c. With a limit, the last element holds the
   * rest of the string.
   */
  public static String[] StringSplit (String s, char c, int limit) {
    // count is one more than the number of c, so an empty string gives one "" element and a null
    // string gives null.
    int count = 1;
    if (s == null) return null;
    int len = s.length();
    int pos;
    for (pos = 0; pos < len; pos++) {
      if (s.charAt(pos) == c) {
        count++;
      }
    }
    // With a limit, the last element keeps any further separators. Example: "a,,b" gives ["a", "",
    // "b"], and with limit 2 gives ["a", ",b"].
    if (limit != 0 && count > limit) count = limit;
    String[] result = new String[count];
    // Starting at -1 makes the first lastpos 0; each later lastpos is one past the separator found
    // before.
    pos = -1;
    for (int i = 0; i < count; i++) {
      int lastpos = pos + 1;
      if (i == count - 1) {
        result[i] = s.substring(lastpos);
      }
      else {
        // A separator is sure to be found here, because count - 1 separators were counted and only
        // count - 1 lookups happen.
        pos = s.indexOf(c, lastpos);
        result[i] = s.substring(lastpos, pos);
      }
    }

    return result;
  }

  public static String[] StringSplit (String s, char c) {
    return StringSplit(s, c, 0);
  }

  /***
   * Split at matches of a regular expression.
   */
  public static String[] StringSplit (String s, String regex, int limit) {
    // Follows Pattern.split. A limit of 0 drops trailing empty strings, and a negative limit keeps
    // them. The regex is compiled again on every call.
    return Pattern.compile(regex).split(s, limit);
  }

  public static String[] StringSplit (String s, String regex) {
    return StringSplit(s, regex, 0);
  }

  public static boolean StringMatches (String s, String regex) {
    // Pattern.matches needs the whole string to match, not just a part of it.
    return Pattern.matches(regex, s);
  }


  public static int StringBuilderIndexOf (StringBuilder sb, String str, int from) {
    // The buffer is turned into a String so String.indexOf can do the search. A from past the end
    // gives -1.
    return sb.toString().indexOf(str, from);
  }

  public static int StringBufferIndexOf (StringBuffer sb, String str, int from) {
    // Same approach as the StringBuilder form, for the synchronized buffer type.
    return sb.toString().indexOf(str, from);
  }

  public static int StringBufferIndexOf (StringBuffer sb, String str) {
    return StringBufferIndexOf(sb, str, 0);
  }

  public static int StringBuilderIndexOf (StringBuilder sb, String str) {
    return StringBuilderIndexOf(sb, str, 0);
  }


  /**
   *  Replace a newline followed by newlines in the middle of a string with a space.
   */
  public static String StringRemoveLinefeeds (String str) {
    // Each run of consecutive '\n' becomes one space, or nothing when the char before the run is
    // whitespace or the run starts the string. Example: "a\n\nb" gives "a b", "a \nb" gives "a b",
    // and "\nb" gives "b".
    int len = str.length();
    StringBuilder sb = new StringBuilder(len);
    int pos = 0;
    while (true) {
      int lf = str.indexOf('\n', pos);
      // No newline is left, so the rest is copied and the loop ends. A run that reached the end
      // leaves pos at len, and that copy is "".
      if (lf < 0) {
        sb.append(str.substring(pos));
        break;
      }
      sb.append(str.substring(pos, lf));
      // A '\r' before '\n' counts as whitespace, so "\r\n" keeps the '\r' and adds no space.
      if (lf > 0 && !Character.isWhitespace(str.charAt(lf - 1))) {
        sb.append(' ');
      }
      // Cut multiple linefeeds until only one space is left
      for (; lf < len; lf++) {
        if (str.charAt(lf) != '\n') {
          break;
        }
      }
      // pos moves to the first char after the run, which skips every newline in it.
      pos = lf;
    }
    return sb.toString();
  }

  /**
   *  Remove HTML tags - this implementation is pretty crude.
   */
  public static String StringRemoveHTMLTags (String str) {
    // Each span from '<' to the next '>' is dropped, '>' included. Entities are not decoded.
    // Example: "a<b>c" gives "ac".
    int len = str.length();
    StringBuilder sb = new StringBuilder(len);
    int pos = 0;
    while (pos < len) {
      int tag = str.indexOf('<', pos);
      if (tag < 0) {
        sb.append(str.substring(pos));
        break;
      }
      sb.append(str.substring(pos, tag));
      int tagend = str.indexOf('>', tag);
      // A '<' with no closing '>' drops everything after it, so "a<b" gives "a".
      if (tagend < 0) break;
      pos = tagend + 1;
    }
    return sb.toString();
  }


  public static int extractInt (String s) {
    return extractInt(s, 0);
  }

  public static int extractInt (String s, int offs) {
    return extractInt(s, offs, s.length());
  }

  public static int extractInt (String s, int offs, int eoffs) {
    // Reads an optional '-' and then decimal digits from offs up to the exclusive end eoffs,
    // stopping at the first non-digit. A null string, an offs at or past the end, or no leading
    // digit all give 0.
    int result = 0;
    boolean neg = false;
    if (s == null) return 0;
    if (s.length() <= offs) return 0;
    char c = s.charAt(offs);
    // Only '-' is taken as a sign. A leading '+' or whitespace stops the read and gives 0.
    if (c == '-') {
      neg = true;
      offs++;
      c = s.charAt(offs);
    }
    while (offs < eoffs && c >= '0' && c <= '9') {
      // There is no overflow check, so a value that is too large wraps around like int arithmetic.
      // Example: "12ab" gives 12, and "-7" gives -7.
      result = result * 10 + (c - '0');
      offs++;
      if (offs < eoffs) {
        c = s.charAt(offs);
      }
      else break;
    }
    if (neg) {
      result = -result;
    }
    return result;
  }

  public static int extractInt (byte[] b, int offs, int epos) {
    int result = 0;
    boolean neg = false;

    // The byte form reads ASCII digits from b between offs and the exclusive end epos. offs must
    // be a valid index into b.
    char c = (char) b[offs];
    if (c == '-') {
      neg = true;
      offs++;
      // The extra bound check keeps a lone '-' at the end from reading past epos; the loop below
      // then ends at once and gives 0.
      if (offs < epos) c = (char) b[offs];
    }
    while (offs < epos && c >= '0' && c <= '9') {
      result = result * 10 + (c - '0');
      offs++;
      if (offs < epos) {
        c = (char) b[offs];
      }
      else break;
    }
    if (neg) {
      result = -result;
    }
    return result;
  }

  public static long extractLong (String s) {
    return extractLong(s, 0);
  }

  public static long extractLong (String s, int offs) {
    return extractLong(s, offs, s.length());
  }

  public static long extractLong (String s, int offs, int len) {
    long result = 0;
    boolean neg = false;
    // The third parameter is an exclusive end index, not a count. s must be non-null and offs
    // inside it. Example: extractLong("x-42", 1, 4) gives -42.
    char c = s.charAt(offs);
    if (c == '-') {
      neg = true;
      offs++;
      if (offs < len) c = s.charAt(offs);
    }
    while (offs < len && c >= '0' && c <= '9') {
      result = result * 10 + (c - '0');
      offs++;
      if (offs < len) {
        c = s.charAt(offs);
      }
      else break;
    }
    if (neg) {
      result = -result;
    }
    return result;
  }

  public static long extractLong (byte[] b, int offs, int len) {
    long result = 0;
    boolean neg = false;
    // Same reading rules as the string form, with bytes taken as ASCII chars.
    char c = (char) b[offs];
    if (c == '-') {
      neg = true;
      offs++;
      if (offs < len) c = (char) b[offs];
    }
    while (offs < len && c >= '0' && c <= '9') {
      result = result * 10 + (c - '0');
      offs++;
      if (offs < len) {
        c = (char) b[offs];
      }
      else break;
    }
    if (neg) {
      result = -result;
    }
    return result;
  }


  public static float extractFloat (String s) {
    return extractFloat(s, 0);
  }

  public static float extractFloat (String s, int offset) {
    return extractFloat(s, offset, s.length());
  }

  public static float extractFloat (String s, int offset, int len) {
    // Parsed as a double and then narrowed, so precision beyond float is lost.
    return (float) extractDouble(s, offset, len);
  }

  public static double extractDouble (String s) {
    return extractDouble(s, 0);
  }

  public static double extractDouble (String s, int offset) {
    return extractDouble(s, offset, s.length());
  }

  public static double extractDouble (String s, int offset, int len) {
    // leading whitespace
    for (; offset < len; offset++) {
      // Only spaces and tabs are skipped, not other whitespace. If the slice holds nothing else, 0
      // comes back without calling the parser.
      char c = s.charAt(offset);
      if (c != ' ' && c != '\t') break;
    }
    if (offset >= len) return 0;

    // sign
    int pos = offset;
    char c = s.charAt(pos);
    // One leading sign is stepped over; it stays part of the text handed to the parser.
    if (c == '-' || c == '+') {
      pos++;
    }

    boolean dot = false;
    boolean exp = false;
    boolean exps = false;

    // Collects the longest run of chars that can belong to a number: digits, one '.', one 'e' or
    // 'E', and signs. Only Double.parseDouble checks the result, and it throws
    // NumberFormatException on a bad prefix such as "-" alone.
    while (pos < len) {
      c = s.charAt(pos);
      if (c >= '0' && c <= '9') {
        pos++;
      }
      else
        // only once a dot
      if (c == '.' && !dot) {
        dot = true;
        pos++;
      }
      else
        // exponent, only once 'e'
      if ((c == 'e' || c == 'E') && !exp) {
        exp = true;
        pos++;
      }
      else
        // minus sign, or plus sign only once after 'e'
      if (c == '-' || (c == '+' && exp && !exps)) {
        exps = true;
        pos++;
      }
      else break;
    }
    // trailing whitespace is simply ignored since Double.parseDouble() is tolerant
    if (offset != 0 || pos < s.length()) {
      s = s.substring(offset, pos);
    }
    return Double.parseDouble(s);
  }


  public static boolean extractBoolean (String s) {
    return extractBoolean(s, 0);
  }

  public static boolean extractBoolean (String s, int offset) {
    return extractBoolean(s, offset, s.length());
  }

  public static boolean extractBoolean (String s, int offset, int length) {
    // The third parameter is an exclusive end index. An empty slice is false.
    if (length <= offset) return false;
    if (length < s.length() || offset != 0) {
      s = s.substring(offset, length);
    }
    // The test is a case-sensitive substring search, so "untrue" is true and "TRUE" is false.
    if (s.indexOf("true") >= 0) return true;
    return false;
  }


  public boolean StringEqualsIgnoreCase (String s1, String s2) {
    // Case folding only for ASCII letters
    int l = s1.length();
    // Both strings must be non-null. Strings of different lengths never match.
    if (s2.length() != l) return false;
    for (int i = 0; i < l; i++) {
      char c1 = s1.charAt(i);
      // Adding 0x20 maps 'A' to 'Z' onto 'a' to 'z'. Every other char, non-ASCII letters included,
      // must match exactly, so "ÄB" and "äb" differ.
      if (c1 >= 'A' && c1 <= 'Z') {
        c1 = (char) (c1 + 0x20);
      }
      char c2 = s2.charAt(i);
      if (c2 >= 'A' && c2 <= 'Z') {
        c2 = (char) (c2 + 0x20);
      }
      if (c1 != c2) return false;
    }
    return true;
  }


  public static String randomWord (int minchars, int maxchars, boolean capitalize) {
    StringBuilder sb = new StringBuilder(maxchars);
    // Creates the shared generator on first use, like getRandom.
    if (r == null) r = new Random();
    int chars = minchars;
    // Holding the generator's lock makes concurrent callers draw from it one at a time.
    synchronized (r) {
      if (maxchars > minchars) {
        // Masking with 0x7FFFFFFF makes the draw non-negative, so the modulo is too. The length is
        // at least minchars and below maxchars; for example 3 and 6 give 3 to 5 letters. When
        // maxchars is not greater, the length is exactly minchars.
        chars += (r.nextInt() & 0x7FFFFFFF) % (maxchars - minchars);
      }
      for (; chars > 0; chars--) {
        // Each letter is one of the 26 lowercase ASCII letters.
        char c = (char) ('a' + (r.nextInt() & 0x7FFFFFFF) % 26);
        if (capitalize) {
          c = Character.toUpperCase(c);
          // Only the first letter is upper-cased; clearing the flag keeps the rest lowercase.
          capitalize = false;
        }
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String join (String sep, String[] string) {
    return join(sep, string, 0);
  }

  public static String join (String sep, String[] string, int start) {
    int l = 0;
    int i;
    // A null array gives the text "(null)", and a start at or past the end gives "".
    if (string == null) return "(null)";
    if (string.length <= start) return "";
    for (i = start; i < string.length; i++) {
      // The total length is summed first to size the builder, so every element from start on must
      // be non-null.
      l += string[i].length();
    }
    l += sep.length() * (string.length - 1 - start);
    // A sum that overflowed to a negative value falls back to a capacity of 16. Example: join(",",
    // {"a", "b", "c"}, 1) sizes 3 and gives "b,c".
    if (l < 0) l = 16;
    StringBuilder sb = new StringBuilder(l);
    for (i = start; i < string.length; i++) {
      if (i > start) sb.append(sep);
      sb.append(string[i]);
    }
    return sb.toString();
  }

  /**
   * Each element is cast to String, so a list holding anything else throws ClassCastException.
   * null gives "(null)", and an empty list gives "".
   */
  @SuppressWarnings("rawtypes")
  public static String join (String sep, AbstractList v) {
    int l = 0;
    int i;
    if (v == null) return "(null)";
    if (v.isEmpty()) return "";
    for (i = 0; i < v.size(); i++) {
      String s = (String) v.get(i);
      l += s.length();
    }
    l += sep.length() * (v.size() - 1);
    if (l < 0) l = 16;
    StringBuilder sb = new StringBuilder(l);
    for (i = 0; i < v.size(); i++) {
      if (i > 0) sb.append(sep);
      String s = (String) v.get(i);
      sb.append(s);
    }
    return sb.toString();
  }

  public static int count (String hay, char needle) {
    // A null string counts as zero occurrences.
    if (hay == null) return 0;
    int cnt = 0;
    int l = hay.length();
    for (int i = 0; i < l; i++) {
      if (hay.charAt(i) == needle) cnt++;
    }
    return cnt;
  }

  public static boolean isASCIILetter (byte c) {
    // Bytes above 127 are negative in Java, so non-ASCII bytes never count as letters.
    if (c >= 'a' && c <= 'z') return true;
    if (c >= 'A' && c <= 'Z') return true;
    return false;
  }

  public static boolean looksLikeIP (String s) {
    if (s == null) return false;
    // A limit of 5 means a fifth dot-separated part shows up as a fifth element, which fails the
    // length check without being split further.
    String[] ip = StringSplit(s, '.', 5);
    if (ip.length != 4) return false;
    for (int i = 0; i < 4; i++) {
      String x = ip[i];
      int l = x.length();
      if (l < 1 || l > 3) return false;
      if (l == 3 && x.charAt(0) > '2') return false;
      for (int j = 0; j < l; j++) {
        char c = x.charAt(j);
        if (c < '0' || c > '9') return false;
      }
    }
    return true;
  }

  public static int extractIP (String s) {
    // convert an IP into a numeric value
    // dont expect a mask or a port. Call appropriate other methods to cut this off before calling
    // this method.
    if (s == null) return 0;
    int ip = 0;
    int pos = 0;
    int count = 4;
    int len = s.length();
    while (count > 0 && pos < len) {
      int part = extractInt(s, pos, len);
      if (part < 0 || part > 255) return 0;
      ip = (ip << 8) | (part & 0xFF);
      count--;
      if (count > 0) {
        // Jumps past the next '.'; the digits just read are skipped by the same scan.
        for (; pos < len; pos++) {
          if (s.charAt(pos) == '.') break;
        }
        pos++;
      }
    }
    return ip;
  }

  public static String intToIP (int i) {
    StringBuilder sb = new StringBuilder(16);
    for (int idx = 24; idx >= 0; idx -= 8) {
      int m = 0xff << idx;
      int p = ((i & m) >> idx) & 0xff;
      sb.append(p);
      if (idx > 0) sb.append('.');
    }
    return sb.toString();
  }

  /**
   * Convert IP in dotted quad format (e.g. 127.0.0.1) into an INT (this is an Internet domain concept!!)
   */
  public static int IPToInt (String ip) {
    // Exactly four parts are needed, otherwise 0 comes back. Parts that are not digits are read as
    // 0, and parts above 255 give 0.
    String[] x = StringSplit(ip, '.');
    if (x.length != 4) return 0;
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value = value << 8;
      int d = extractInt(x[i]);
      if (d < 0 || d > 255) return 0;
      value = value | (d & 0xFF);
    }
    return value;
  }

  public static int MaskToVLSM (String mask) {
    // Returns the prefix length of a dotted netmask, or -1 when the mask is not contiguous ones
    // followed by zeros.
    String[] x = StringSplit(mask, '.');
    if (x.length != 4) return -1;
    int[] y = new int[4];
    for (int i = 0; i < 4; i++) {
      y[i] = extractInt(x[i]);
    }
    if (y[0] == 255) {
      if (y[1] == 255) {
        if (y[2] == 255) {
          int m = _MaskToVLSM(y[3]);
          if (m < 0) return m;
          return 24 + m;
        }
        else if (y[3] != 0) return -1;
        int m = _MaskToVLSM(y[2]);
        if (m < 0) return m;
        return 16 + m;
      }
      else {
        if (y[2] != 0 || y[3] != 0) return -1;
        int m = _MaskToVLSM(y[1]);
        if (m < 0) return m;
        return 8 + m;
      }
    }
    else {
      if (y[1] != 0 || y[2] != 0 || y[3] != 0) return -1;
      return _MaskToVLSM(y[0]);
    }
  }

  private static int _MaskToVLSM (int x) {
    // Maps an octet made of leading one-bits to how many there are, for example 240 (11110000) to
    // 4. Any other value gives -1.
    switch (x) {
      case 0:
        return 0;
      case 128:
        return 1;
      case 192:
        return 2;
      case 224:
        return 3;
      case 240:
        return 4;
      case 248:
        return 5;
      case 252:
        return 6;
      case 254:
        return 7;
      case 255:
        return 8;
      default:
        return -1;
    }
  }

  // Reverse direction
  public static String VLSMToMask (int vlsm) {
    if (vlsm < 0 || vlsm > 32) return null;
    long ip = 0xFFFFFFFFL << (32 - vlsm) & 0xFFFFFFFFL;
    return intToIP((int) ip);
  }

  public static boolean extractQuadrupel (String s, byte[] b, int toffs) {
    if (s == null) return false;
    // Writes up to four parts into b from toffs, which must have room for four bytes. true means
    // all four parts were read.
    int pos = 0;
    int count = 4;
    int len = s.length();
    while (count > 0 && pos < len) {
      int part = extractInt(s, pos, len);
      // Parts are not range-checked; the cast keeps the low 8 bits, so 300 is stored as 44.
      b[toffs++] = (byte) part;
      count--;
      if (count > 0) {
        for (; pos < len; pos++) {
          if (s.charAt(pos) == '.') break;
        }
        pos++;
      }
    }
    // With fewer than four parts, "1.2.3" for example, this is false, but the parts read so far
    // are already in b.
    return (count == 0);
  }

  // Convert a dotted IP string into a 4 byte array which this method
  // makes and returns
  public static byte[] IPDottedToBytes (String dotted) {
    if (dotted == null) return null;
    byte[] b = new byte[4];
    // null is returned when the string has fewer than four parts.
    if (!extractQuadrupel(dotted, b, 0)) return null;
    return b;
  }

  public static boolean IPDottedToBytes (String dotted, byte[] b, int offset) {
    if (dotted == null) return false;
    // On false, b may already hold the first parts.
    if (!extractQuadrupel(dotted, b, offset)) return false;
    return true;
  }

  public static String IPBytesToDotted (byte[] b) {
    return IPBytesToDotted(b, 0);
  }

  public static String IPBytesToDotted (byte[] b, int offset) {
    // null when fewer than four bytes follow offset.
    if (b.length - offset < 4) return null;
    StringBuilder dotted = new StringBuilder();
    // Adding 256 and masking maps a signed byte into 0 to 255, so byte -64 prints as 192.
    dotted.append(((int) b[offset + 0] + 256) & 0xFF);
    dotted.append('.');
    dotted.append(((int) b[offset + 1] + 256) & 0xFF);
    dotted.append('.');
    dotted.append(((int) b[offset + 2] + 256) & 0xFF);
    dotted.append('.');
    dotted.append(((int) b[offset + 3] + 256) & 0xFF);
    return dotted.toString();
  }

  public static String byteToString (byte b) {
    // Same signed-to-unsigned step as the dotted conversion; byte -1 gives "255".
    int i = ((int) b + 256) & 0xFF;
    return Integer.toString(i, 10);
  }

  public static int IPBytesToInt (byte[] b, int offset) {
    // 0 when fewer than four bytes follow offset. Otherwise the four bytes are packed high byte
    // first.
    if (b.length - offset < 4) return 0;
    int x = 0;
    x |= ((int) b[offset + 0] + 256) & 255;
    x <<= 8;
    x |= ((int) b[offset + 1] + 256) & 255;
    x <<= 8;
    x |= ((int) b[offset + 2] + 256) & 255;
    x <<= 8;
    x |= ((int) b[offset + 3] + 256) & 255;
    return x;
  }

  public static byte[] IPIntToBytes (int i) {
    byte[] b = new byte[4];
    int j = 0;
    for (int idx = 24; idx >= 0; idx -= 8) {
      int m = 0xff << idx;
      // Same extraction as intToIP, so IPIntToBytes(-1062731775) gives bytes 192, 168, 0, 1.
      int p = ((i & m) >> idx) & 0xff;
      b[j++] = (byte) p;
    }
    return b;
  }

  public static boolean IPmatch (byte[] ip, byte[] net, byte[] mask) {
    // Any null array or length mismatch gives false. This lets the string form return false when a
    // text fails to parse.
    if (ip == null || net == null || mask == null) return false;
    if (ip.length != net.length || ip.length != mask.length) return false;
    for (int i = 0; i < ip.length; i++) {
      if ((ip[i] & mask[i]) != (net[i] & mask[i])) return false;
    }
    return true;
  }

  public static boolean IPmatch (int ip, int net, int mask) {
    return IPmatch(IPIntToBytes(ip), IPIntToBytes(net), IPIntToBytes(mask));
  }

  public static boolean IPmatch (byte[] ip, int net, int mask) {
    return IPmatch(ip, IPIntToBytes(net), IPIntToBytes(mask));
  }

  public static boolean IPmatch (String ip, String net, String mask) {
    return IPmatch(IPDottedToBytes(ip), IPDottedToBytes(net), IPDottedToBytes(mask));
  }

  public static boolean looksLikeHostName (String host) {
    if (host == null) return false;
    // The whole name is at most 255 chars and each dot-separated label 1 to 63. A trailing dot
    // leaves an empty last label and fails.
    if (host.length() > 255) return false;
    String[] labels = StringSplit(host, '.');
    // A label of two or more chars must start and end with a letter or digit, with hyphens only
    // inside. A one-char label must be a letter or digit. The patterns are compiled again on every
    // call.
    Pattern p = Pattern.compile("[a-zA-Z0-9][-a-zA-Z0-9]*[a-zA-Z0-9]");
    Pattern p2 = Pattern.compile("[a-zA-Z0-9]");
    for (int i = 0; i < labels.length; i++) {
      int l = labels[i].length();
      if (l < 1 || l > 63) return false;
      Matcher m = p.matcher(labels[i]);
      if (!m.matches()) {
        m = p2.matcher(labels[i]);
        if (!m.matches()) return false;
      }
    }
    // The last label must be letters only, so "host.123" fails while "a-b.example.com" passes.
    Pattern lett = Pattern.compile("[a-zA-Z]*");
    Matcher m = lett.matcher(labels[labels.length - 1]);
    if (!m.matches()) return false;
    return true;
  }

  public static int min (int i1, int i2) {
    // Ties return the second argument.
    return ((i1 < i2) ? i1 : i2);
  }

  public static double min (double d1, double d2) {
    // When a NaN is involved the comparison is false and the second argument comes back, so
    // min(NaN, 1.0) is 1.0 but min(1.0, NaN) is NaN.
    return ((d1 < d2) ? d1 : d2);
  }

  public static int max (int i1, int i2) {
    return ((i1 > i2) ? i1 : i2);
  }

  public static double max (double d1, double d2) {
    // Same rule as min: NaN or a tie returns the second argument.
    return ((d1 > d2) ? d1 : d2);
  }


  public static byte[] longToBytes (long lo) {
    byte[] l = new byte[8];
    longToBytes(lo, l, 0);
    return l;
  }

  public static void longToBytes (long lo, byte[] b, int offset) {
    // Big-endian: the most significant byte goes to offset and the least to offset + 7. b needs 8
    // bytes from offset.
    b[offset + 0] = (byte) ((lo >> 56) & 0xFF);
    b[offset + 1] = (byte) ((lo >> 48) & 0xFF);
    b[offset + 2] = (byte) ((lo >> 40) & 0xFF);
    b[offset + 3] = (byte) ((lo >> 32) & 0xFF);
    b[offset + 4] = (byte) ((lo >> 24) & 0xFF);
    b[offset + 5] = (byte) ((lo >> 16) & 0xFF);
    b[offset + 6] = (byte) ((lo >> 8) & 0xFF);
    b[offset + 7] = (byte) (lo & 0xFF);
  }

  public static long bytesToLong (byte[] b) {
    return bytesToLong(b, 0);
  }

  public static long bytesToLong (byte[] b, int offset) {
    // Each byte is widened with & 0xFFL so a negative byte does not set the higher bits through
    // sign extension. This is the reverse of longToBytes.
    return ((b[offset + 0] & 0xFFL) << 56) | ((b[offset + 1] & 0xFFL) << 48) | ((b[offset + 2] & 0xFFL) << 40) | ((b[offset + 3] & 0xFFL) << 32) | ((b[offset + 4] & 0xFFL) << 24) | ((b[offset + 5] & 0xFFL) << 16) | ((b[offset + 6] & 0xFFL) << 8) | (b[offset + 7] & 0xFFL);
  }


  public static byte[] intToBytes (int integer) {
    byte[] b = new byte[4];
    // Big-endian, high byte first.
    b[0] = (byte) ((integer >> 24) & 0xFF);
    b[1] = (byte) ((integer >> 16) & 0xFF);
    b[2] = (byte) ((integer >> 8) & 0xFF);
    b[3] = (byte) (integer & 0xFF);
    return b;
  }

  public static void intToBytes (int integer, byte[] b, int offset) {
    b[offset + 0] = (byte) ((integer >> 24) & 0xFF);
    b[offset + 1] = (byte) ((integer >> 16) & 0xFF);
    b[offset + 2] = (byte) ((integer >> 8) & 0xFF);
    b[offset + 3] = (byte) (integer & 0xFF);
  }

  public static int bytesToInt (byte[] b) {
    return bytesToInt(b, 0);
  }

  public static int bytesToInt (byte[] b, int offset) {
    // The & 0xFF masks remove sign extension, so bytes FF FF FF FE give -2.
    return (((b[offset + 0] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF));
  }

  public static byte[] shortToBytes (short s) {
    byte[] b = new byte[2];
    // High byte first; bytesToShort reverses it.
    b[0] = (byte) ((s >> 8) & 0xFF);
    b[1] = (byte) (s & 0xFF);
    return b;
  }

  public static void shortToBytes (short s, byte[] b, int offset) {
    b[offset + 0] = (byte) ((s >> 8) & 0xFF);
    b[offset + 1] = (byte) (s & 0xFF);
  }

  public static short bytesToShort (byte[] b) {
    return bytesToShort(b, 0);
  }

  public static short bytesToShort (byte[] b, int offset) {
    // The casts to short still go through int arithmetic; the final cast keeps the low 16 bits, so
    // FF FE gives -2.
    return (short) ((((short) b[offset + 0] & 0xFF) << 8) | ((short) b[offset + 1] & 0xFF));
  }

  public static String numberformatter (long number, int size, String ifzero, boolean leftjust) {
    // Scaler 1000 form with no minimum suffix.
    return numberformatter(number, size, ifzero, leftjust, null);
  }

  public static String numberformatter_1024 (long number, int size, String ifzero, boolean leftjust) {
    // Scaler 1024 form with no minimum suffix.
    return numberformatter_1024(number, size, ifzero, leftjust, null);
  }

  /**
   * Made on first use by the scaler 1024 formatter with that call's leftjust, then reused by later
   * calls.
   */
  static FieldFormatter ff3 = null;

  public static String numberformatter_1024 (long number, int size, String ifzero, boolean leftjust, String minsuffix) {

    // For zero and a non-null ifzero, that text is returned, cut or padded to size, instead of the
    // number.
    if (number == 0 && ifzero != null) return stringformatter(ifzero, size);
    int minlevel = 0;
    // "k", "M" and "G" give levels 1, 2 and 3. Any other value, null included, gives 0.
    if ("k".equals(minsuffix)) minlevel = 1;
    else if ("M".equals(minsuffix)) minlevel = 2;
    else if ("G".equals(minsuffix)) minlevel = 3;
    // The formatter is built once and later calls reuse it, along with the leftjust it was built
    // with.
    if (ff3 == null) ff3 = new FieldFormatter(1024, '\0', '.', leftjust);
    return ff3.format(number, size, size, minlevel);


  }

  /**
   * ff1 serves the scaler 1000 formatter; ff2 serves the two-argument numberformatter with scaler
   * 1024 and leftjust false. Both are made on first use.
   */
  static FieldFormatter ff1 = null;
  static FieldFormatter ff2;

  public static String numberformatter (long number, int size, String ifzero, boolean leftjust, String minsuffix) {

    // Same rules as the 1024 form, with a 1000 scaler.
    if (number == 0 && ifzero != null) return stringformatter(ifzero, size);
    int minlevel = 0;
    if ("k".equals(minsuffix)) minlevel = 1;
    else if ("M".equals(minsuffix)) minlevel = 2;
    else if ("G".equals(minsuffix)) minlevel = 3;
    if (ff1 == null) ff1 = new FieldFormatter(1000, '\0', '.', leftjust);
    return ff1.format(number, size, size, minlevel);


  }

  public static String numberformatter (long number, int size, String ifzero) {
    return numberformatter(number, size, ifzero, false, null);
  }

  public static String numberformatter (long number, int size, String ifzero, String minsuffix) {
    return numberformatter(number, size, ifzero, false, minsuffix);
  }

  public static String numberformatter (long number, int size) {
    // No ifzero and no minimum suffix apply here. The thread report uses this form for its 4-wide
    // columns.
    if (ff2 == null) ff2 = new FieldFormatter(1024, '\0', '.', false);
    return ff2.format(number, size, size, 0);
  }

  public static String numberformatter (long number, int size, String minsuffix, int scaler) {
    // A new formatter is built on each call, so the caller's scaler never touches the shared ones.
    FieldFormatter ff = new FieldFormatter(scaler, '\0', '.', false);
    int minlevel = 0;
    if ("k".equals(minsuffix)) minlevel = 1;
    else if ("M".equals(minsuffix)) minlevel = 2;
    else if ("G".equals(minsuffix)) minlevel = 3;
    return ff.format(number, size, size, minlevel);
  }

  public static String numberformatter (long number, int size, String minsuffix, int scaler, String inset) {
    // Same as the scaler form, with the inset set before formatting.
    FieldFormatter ff = new FieldFormatter(scaler, '\0', '.', false);
    ff.setInset(inset);
    int minlevel = 0;
    if ("k".equals(minsuffix)) minlevel = 1;
    else if ("M".equals(minsuffix)) minlevel = 2;
    else if ("G".equals(minsuffix)) minlevel = 3;
    return ff.format(number, size, size, minlevel);
  }

  public static String numberformatter (double number, int size, int decimals) {
    // Cuts the text from Double.toString; it does not round. Keeping dpos + decimals chars leaves
    // decimals - 1 digits after the dot: 3.14159 with decimals 3 gives "3.14".
    String s = Double.toString(number);
    int dpos = s.indexOf('.');
    if (dpos >= 0 && decimals > 0 && dpos + decimals < s.length()) s = s.substring(0, dpos + decimals);
    if (size > 0 && s.length() > size) {
      int ta = size;
      // Cutting to size never goes left of the dot, so "12345.6" with size 3 becomes "12345".
      if (ta < dpos) ta = dpos;
      s = s.substring(0, ta);
    }
    return s;
  }


  public static String stringformatter (String string, int size) {
    // null is shown as "(null)". The result is exactly size chars, cut or padded with spaces on
    // the right, so ("ab", 4) gives "ab  ".
    if (string == null) string = "(null)";
    String out = string;
    if (out.length() > size) {
      out = out.substring(0, size);
    }
    else if (out.length() < size) {
      StringBuilder sb = new StringBuilder(size);
      sb.append(out);
      while (sb.length() < size) sb.append(' ');
      out = sb.toString();
    }
    return out;
  }

  public static String floatformatter (double f, // Value
                                       int len, // Desired string length (left padding)
                                       int prec// precision (number of decimal numbers)
  ) {
    // pp becomes 10 to the power prec, or 1 when prec is 0 or less.
    int pp = 1;
    if (prec > 0) {
      pp = 10;
      for (prec--; prec > 0; prec--) {
        pp *= 10;
      }
    }
    // Adding 0.5 and casting to long rounds half up for positive values. The cast truncates toward
    // zero, so -1.25 with prec 1 becomes -1.2. Example: 3.14159 with prec 2 gives 314.659, then
    // 314, then 3.14.
    f = (double) ((long) ((f * pp) + 0.5)) / pp;
    StringBuilder sb = new StringBuilder(new Double(f).toString());
    while (sb.length() < len) sb.insert(0, ' ');
    if (sb.length() > len) sb.setLength(len);
    return sb.toString();
  }


  /**
   * Show all threads currently running, with a breakdown according to the priority.
   */
  public static String showThreadsRunning () {
    StringBuilder out = new StringBuilder(65536);
    // Runs a garbage collection before counting.
    System.gc();
    Map<String, int[]> cnts = new HashMap<>();
    ThreadGroup tg;
    // Climbs to the root group so the recursive enumerate below covers every group, not only the
    // caller's.
    for (tg = Thread.currentThread().getThreadGroup(); ; ) {
      ThreadGroup ptg = tg.getParent();
      if (ptg == null) break;
      tg = ptg;
    }
    int nt = 30000;
    Thread[] ts = new Thread[nt];
    int count_total = 0;
    int count_null = 0;
    // enumerate fills at most the array's 30000 slots and returns how many it stored.
    int count = tg.enumerate(ts, true);
    for (int i = 0; i < count; i++) {
      if (i >= ts.length) break;
      if (ts[i] != null) {
        count_total++;
        String name = ts[i].getName();
        int[] counts = cnts.get(name);
        if (counts == null) {
          // Slots 0 to 9 count priorities 1 to 10, hence getPriority() - 1; slot 10 holds the
          // total for the name. Example: two threads named worker at priority 5 give counts[4] = 2
          // and counts[10] = 2.
          counts = new int[11]; // 10 priority levels plus sum
          cnts.put(name, counts);
        }
        counts[ts[i].getPriority() - 1]++;
        counts[10]++;
      }
      else count_null++;
    }
    out.append("Total: ").append(count_total).append("  Null: ").append(count_null).append('\n');
    out.append("--- Thread Statistics ---").append('\n');
    String[] tname = new String[cnts.size()];
    cnts.keySet().toArray(tname);
    // sort by name
    for (int j = 0; j < tname.length - 1; j++) {
      for (int k = j + 1; k < tname.length; k++) {
        if (tname[j].compareTo(tname[k]) > 0) {
          String x = tname[j];
          tname[j] = tname[k];
          tname[k] = x;
        }
      }
    }
    for (int k = 0; k < tname.length; k++) {
      int[] num = cnts.get(tname[k]);
      // Eleven 4-wide columns per name, with the total set apart by "=>".
      for (int j = 0; j <= 10; j++) {
        if (j == 10) out.append(" =>");
        out.append(numberformatter(num[j], 4)).append(" ");
      }
      out.append("  ").append(tname[k]).append("\n");
    }
    out.append("------------").append("\n");
    return out.toString();
  }

  public static int countThreadsRunning () {
    // Counts only the caller's group and its subgroups, unlike showThreadsRunning, which starts at
    // the root.
    ThreadGroup tg = Thread.currentThread().getThreadGroup();
    int nt = 30000;
    Thread[] ts = new Thread[nt];
    int count = tg.enumerate(ts, true);
    return count;
  }

  private static String threadinf (ThreadInfo ti) {
    // Keeps what follows the "Id=" token on the first line of ThreadInfo.toString(). For a header
    // such as "main" Id=1 RUNNABLE followed by a newline, the result is RUNNABLE. Without "Id=",
    // the whole text comes back.
    String inf = ti.toString();
    int pos = inf.indexOf("Id=");
    if (pos >= 0) {
      // Steps over the id token and then the blanks after it.
      while (!Character.isWhitespace(inf.charAt(pos))) {
        pos++;
      }
      while (Character.isWhitespace(inf.charAt(pos))) {
        pos++;
      }
      int pos2 = inf.indexOf('\n', pos);
      inf = inf.substring(pos, pos2);
    }
    return inf;
  }

  public static String threaddump () {
    StringBuilder out = new StringBuilder(65536);
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // One ThreadInfo per live thread id, without stack frames.
    ThreadInfo[] threadInfos = threads.getThreadInfo(threads.getAllThreadIds());
    int len = threadInfos.length;
    long[] cputimes = new long[len];
    String[] info = new String[len];
    for (int i = 0; i < len; i++) {
      ThreadInfo ti = threadInfos[i];
      long threadID = ti.getThreadId();
      // getThreadCpuTime gives nanoseconds, or -1 when CPU time is not available for that thread.
      long cpuTimeCumulative = threads.getThreadCpuTime(threadID);
      cputimes[i] = cpuTimeCumulative;
      String threadName = ti.getThreadName();
      String inf = threadinf(ti);
      StringBuilder sb = new StringBuilder();
      // Columns: whole CPU seconds (nanoseconds / 10^9) 5 wide, the id 8 wide, the name cut or
      // padded to 30, then the header remainder. Zero prints as "0".
      sb.append(numberformatter(cpuTimeCumulative / 1000000000, 5, "0", false)).append(' ');
      sb.append(numberformatter(threadID, 8, "0", false)).append(' ');
      sb.append(stringformatter(threadName, 30)).append(' ');
      sb.append(inf);
      info[i] = sb.toString();
    }
    // sort ascending by CPU time
    for (int i = 0; i < len - 1; i++) {
      for (int j = i + 1; j < len; j++) {
        if (cputimes[i] > cputimes[j]) {
          long l = cputimes[i];
          cputimes[i] = cputimes[j];
          cputimes[j] = l;
          String s = info[i];
          info[i] = info[j];
          info[j] = s;
        }
      }
    }
    for (int i = 0; i < len; i++) {
      out.append(info[i]).append('\n');
    }
    return out.toString();
  }

  public static String threaddump (long id) {
    StringBuilder out = new StringBuilder();
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // A maximum depth of Integer.MAX_VALUE asks for the full stack of that thread.
    ThreadInfo threadInfo = threads.getThreadInfo(id, Integer.MAX_VALUE);
    out.append("ID=").append(id).append(" \"").append(threadInfo.getThreadName()).append("\" ").append(threadinf(threadInfo)).append('\n');
    // Raw nanoseconds here, unlike the seconds column in the full dump.
    out.append("  CPU usage (nanos): ").append(threads.getThreadCpuTime(id)).append('\n');
    StackTraceElement[] ste = threadInfo.getStackTrace();
    for (int i = 0; i < ste.length; i++) {
      StackTraceElement s = ste[i];
      out.append("    ").append(s.toString()).append('\n');
    }
    return out.toString();
  }

  public static String threadStackTrace (Thread thread) {
    StringBuilder out = new StringBuilder(1024);
    // One indented line per frame of the given thread's current stack.
    StackTraceElement[] ste = thread.getStackTrace();
    for (int i = 0; i < ste.length; i++) {
      StackTraceElement s = ste[i];
      out.append("    ").append(s.toString()).append('\n');
    }
    return out.toString();
  }

  public static void hexdump (String ident, byte[] data) {
    // null data passes length 0 on, and the dump then prints "no data".
    hexdump(ident, data, data != null ? data.length : 0);
  }

  public static void hexdump (String ident, byte[] data, int length) {
    hexdump(ident, data, 0, length);
  }

  /**
   * Synchronized on the class, so two dumps through this method do not mix their lines on
   * System.out.
   */
  public static synchronized void hexdump (String ident, byte[] data, int offset, int length) {
    if (ident != null) {
      System.out.println("-- " + ident);
    }
    if (data == null) {
      System.out.println("no data");
      return;
    }
    StringBuilder sb = new StringBuilder(128);
    for (int i = 0; i < length; i += 24) {
      // Rows hold 24 bytes. The row label i counts from 0 even when offset is not 0, and the row
      // end is capped at offset + length.
      Misc.appendHexDumpLine(sb, data, i, offset + i, i + 24 < length ? offset + i + 24 : offset + length, null);
      System.out.print(sb.toString());
      sb.setLength(0);
    }
    System.out.flush();
  }

  /**
   * Lowercase digits, so all hex output here is lowercase.
   */
  static char[] hexchar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  /**
   * Append a long value encoded as a hexadecimal number.
   */
  public static void appendHexLong (StringBuilder sb, long l) {
    // High 32 bits first, giving 16 hex digits. appendHexInt gives 8, appendHexShort 4 and
    // appendHexByte 2.
    Misc.appendHexInt(sb, (int) (l >> 32));
    Misc.appendHexInt(sb, (int) (l & 0xFFFFFFFFL));
  }

  public static void appendHexInt (StringBuilder sb, int b) {
    Misc.appendHexShort(sb, (short) (b >> 16));
    Misc.appendHexShort(sb, (short) (b & 0xffff));
  }

  public static void appendHexShort (StringBuilder sb, short b) {
    Misc.appendHexByte(sb, (byte) (b >> 8));
    Misc.appendHexByte(sb, (byte) (b & 0xff));
  }

  public static void appendHexByte (StringBuilder sb, byte b) {
    // The & 0x0F drops the sign bits that >> copies in, so byte -1 gives "ff".
    sb.append(hexchar[(b >> 4) & 0x0F]);
    sb.append(hexchar[b & 0x0F]);
  }

  public static void appendHexDump (StringBuilder sb, byte[] data, int offset, int length) {
    Misc.appendHexDump(sb, data, offset, length, null);
  }

  public static void appendHexDump (StringBuilder sb, byte[] data) {
    Misc.appendHexDump(sb, data, 0, data != null ? data.length : 0, null);
  }

  public static void appendHexDump (StringBuilder sb, byte[] data, String prefix) {
    Misc.appendHexDump(sb, data, 0, data != null ? data.length : 0, prefix);
  }

  public static void appendHexDump (StringBuilder sb, byte[] data, int offset, int length, String prefix) {
    // null data appends "(null)" and a newline. Otherwise each row starts with the prefix when one
    // is given.
    if (data == null) {
      sb.append("(null)").append('\n');
      return;
    }
    for (int i = 0; i < length; i += 24) {
      appendHexDumpLine(sb, data, i, offset + i, i + 24 < length ? offset + i + 24 : offset + length, prefix);
    }
  }

  public static void appendHexString (StringBuilder sb, byte[] data) {
    Misc.appendHexString(sb, data, 0, data.length);
  }

  public static void appendHexString (StringBuilder sb, byte[] data, int offset, int length) {
    if (data == null) {
      sb.append("(null)");
      return;
    }
    // Hex digits are written with no separators, from offset for length bytes.
    for (int i = offset; i < offset + length; i++) {
      Misc.appendHexByte(sb, data[i]);
    }
  }

  static void appendHexDumpLine (StringBuilder sb, byte[] data, int where, int start, int end, String prefix) {
    if (prefix != null) {
      sb.append(prefix);
    }
    // Layout: optional prefix, the low 16 bits of where as 4 hex digits, three groups of 8 byte
    // columns, then the text column.
    Misc.appendHexShort(sb, (short) (where & 0xFFFF));
    int i;
    for (i = 0; i < 24; i++) {
      if (i % 8 == 0) sb.append(' ');
      if (i + start < end) {
        byte b = data[i + start];
        Misc.appendHexByte(sb, b);
      }
      else {
        // Missing bytes are padded with two spaces so the text column stays aligned on a short
        // last row.
        sb.append(' ').append(' ');
      }
    }
    sb.append(' ');
    for (i = 0; i < 24; i++) {
      if (i + start < end) {
        // A negative byte turns into a char of 0xFF80 or more, so it prints as '.' just like
        // control chars. Only 0x20 to 0x7E print as themselves.
        char b = (char) data[i + start];
        if (b >= ' ' && b <= '~') {
          sb.append(b);
        }
        else {
          sb.append('.');
        }
      }
    }
    sb.append('\n');
  }

  public static byte unhex (char char1, char char2) {
    int b;

    // Any char that is not a hex digit makes the result 0, which looks the same as "00". Example:
    // ('4', 'f') gives 0x4F, and ('F', 'F') gives byte -1.
    if (char1 < '0') return 0;
    if (char1 <= '9') b = (char1 & 0x0F) << 4;
    else if (char1 >= 'A' && char1 <= 'F') b = ((char1 - 'A' + 10) & 0x0f) << 4;
    else if (char1 >= 'a' && char1 <= 'f') b = ((char1 - 'a' + 10) & 0x0f) << 4;
    else return 0;
    if (char2 < '0') return 0;
    int bb;
    if (char2 <= '9') bb = (char2 & 0x0F);
    else if (char2 >= 'A' && char2 <= 'F') bb = ((char2 - 'A' + 10) & 0x0f);
    else if (char2 >= 'a' && char2 <= 'f') bb = ((char2 - 'a' + 10) & 0x0f);
    else return 0;
    return (byte) (b | bb);
  }

  public static String hex (int b) {
    StringBuilder sb = new StringBuilder(2);
    // Only the low 8 bits of b are shown, as two lowercase digits.
    appendHexByte(sb, (byte) b);
    return sb.toString();
  }

  public static String hex (byte[] b) {
    return hex(b, b.length);
  }

  public static String hex (byte[] b, int length) {
    return hex(b, 0, length);
  }

  public static String hex (byte[] b, int offset, int length) {
    StringBuilder result = new StringBuilder(length * 2);
    // Each byte from offset gives two hex digits, so length bytes give 2 * length chars.
    for (int i = 0; i < length; i++)
      result.append(hex(b[i + offset]));
    return result.toString();
  }

  public static void hexdump (String ident, String text) {
    System.out.print("-- ");
    System.out.println(ident);
    System.out.println(text);
    System.out.flush();
  }

  private static byte lc (byte b) {
    // Lowercases ASCII 'A' to 'Z' (65 to 90) only.
    if (b >= 65 && b <= 90) b += 32;
    return b;
  }


  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle, int needlestart, int needleend) {
    return find_bytes(hay, haystart, hayend, needle, needlestart, needleend, false);
  }

  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle, int needlestart, int needleend, boolean ignorecase) {
    int pos = -1;
    int hp = haystart;
    // The end is pulled in so the last start tried leaves room for the whole needle. An empty
    // needle then matches at haystart.
    hayend -= (needleend - needlestart) - 1;
    while (hp < hayend) {
      int ohp = hp;
      int np = needlestart;
      while (np < needleend) {
        if (!ignorecase && hay[hp] != needle[np]) break;
        // Only hay bytes are lowercased, so the needle must already be lowercase for a
        // case-insensitive match.
        if (ignorecase && Misc.lc(hay[hp]) != needle[np]) break;
        hp++;
        np++;
      }
      if (np == needleend) {
        pos = ohp;
        break;
      }
      // A naive search: after a mismatch it restarts one byte past the last start. Example:
      // "abcabc" with needle "ca" returns 2, and no match returns -1.
      hp = ohp + 1;
    }
    return pos;
  }

  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle, int needlelength) {
    return find_bytes(hay, haystart, hayend, needle, 0, needlelength);
  }

  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle, int needlelength, boolean ignorecase) {
    return find_bytes(hay, haystart, hayend, needle, 0, needlelength, ignorecase);
  }

  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle) {
    return find_bytes(hay, haystart, hayend, needle, needle.length);
  }

  public static int find_bytes (byte[] hay, int haystart, int hayend, byte[] needle, boolean ignorecase) {
    return find_bytes(hay, haystart, hayend, needle, needle.length, ignorecase);
  }

  public static int find_bytes (byte[] hay, byte[] needle) {
    return find_bytes(hay, 0, hay.length, needle);
  }


  /**
   * Convert a string consisting of an even number of hexadecimal (base16)
   * digits into a byte array.
   * @param hex
   */
  public static byte[] hex2byte (String hex) throws IllegalArgumentException {
    // null gives null, and an odd length throws IllegalArgumentException. Pairs that are not hex
    // become 0 through unhex. Example: "0aff" gives {10, -1}.
    if (hex == null) return null;
    int l = hex.length();
    if ((l & 1) != 0) throw new IllegalArgumentException("string length needs to be an even numer");
    byte[] b = new byte[l / 2];
    for (int i = 0, j = 0; i < l; ) {
      char c1 = hex.charAt(i);
      char c2 = hex.charAt(i + 1);
      b[j] = unhex(c1, c2);
      i += 2;
      j++;
    }
    return b;
  }

  /**
   * Decoded patterns keyed by their hex text. Entries are only added, so there is one array per
   * distinct pattern string seen.
   */
  private static HashMap<String, byte[]> hex2byte_cache = new HashMap<>();

  /**
   * Check whether b starts with the given hex-encoded bytes. Decoded
   * patterns are cached.
   * @param b     bytes that need to match
   * @param hex   bytes hex-encoded to be recognized at the start of b[]
   */
  public static boolean hexMatchByte (byte[] b, String hex) {
    byte[] bhex;
    // Lookup and decode happen under the map's lock. The match below reads the cached array
    // outside the lock, and that array is not written again after it is stored.
    synchronized (hex2byte_cache) {
      bhex = hex2byte_cache.get(hex);
      if (bhex == null) {
        bhex = hex2byte(hex);
        hex2byte_cache.put(hex, bhex);
      }
    }
    int bhex_len = bhex.length;
    // A pattern longer than b cannot match. An empty pattern always matches. Example: b starting
    // 1f 8b matches "1f8b".
    if (bhex_len > b.length) return false;
    for (int i = 0; i < bhex_len; i++) {
      if (bhex[i] != b[i]) return false;
    }
    return true;
  }

  /**
   * Ports 60000 to 64999 inclusive, 5000 in all, with up to 100 attempts per call.
   */
  static final int SERVERSOCKETS_START = 60000;
  static final int SERVERSOCKETS_END = 64999;
  static final int SERVERSOCKETS_TRIES = 100;

  public static ServerSocket getServerSocket (InetAddress ia, int queue) {
    int tries = SERVERSOCKETS_TRIES;
    if (r == null) r = new Random();
    // nextInt(5000) + 60000 keeps every pick inside the range.
    int port = r.nextInt(SERVERSOCKETS_END - SERVERSOCKETS_START + 1) + SERVERSOCKETS_START;
    ServerSocket ss = null;
    while (tries-- > 0) {
      try {
        // queue is the backlog. A null address listens on all local addresses, following
        // ServerSocket.
        ss = new ServerSocket(port, queue, ia);
      }
      catch (IOException e) {
        // try another random port
        port = r.nextInt(SERVERSOCKETS_END - SERVERSOCKETS_START + 1) + SERVERSOCKETS_START;
        continue;
      }
      break;
    }
    // null when every attempt failed to bind.
    return ss;
  }

  public static void sleep (double millis) throws InterruptedException {
    long milli = (long) millis;
    // The fraction of a millisecond becomes nanoseconds: 2.5 becomes 2 ms plus 500000 ns. A
    // negative value makes Thread.sleep throw IllegalArgumentException.
    int nanos = (int) ((millis - (double) milli) * 1000000.0);
    Thread.sleep(milli, nanos);
  }

  public static String removeURLPercentEscapes (String src) {
    int len = src.length();
    StringBuilder sb = new StringBuilder(len);
    int i = 0;
    while (i < len) {
      char c = src.charAt(i++);
      if (c == '%') {
        // An escape cut off at the end of the string makes the whole result null.
        if (len - i < 2) return null;
        char c1 = src.charAt(i++);
        char c2 = src.charAt(i++);
        byte x = Misc.unhex(c1, c2);
        // Each %XX becomes one char with that byte value from 0 to 255; multi-byte sequences are
        // not combined and '+' is left as it is. Example: "a%20b" gives "a b". The & 0xFF undoes
        // the sign extension of the byte.
        sb.append((char) ((char) x & 0xFF));
      }
      else sb.append(c);
    }
    return sb.toString();
  }

  // Heuristic to determine if this is an IPv6 address
  public static boolean smellsLikeIPv6 (String addr) {
    if (addr == null || addr.length() == 0) return false;

    // An IPv6 address in URI syntax appears in square brackets
    if (addr.charAt(0) == '[') {
      // Only the text between '[' and the first ']' is checked, so anything after the bracket,
      // such as a port, is ignored.
      int p = addr.indexOf(']');
      if (p < 0) return false;
      String q = addr.substring(1, p);
      return smellsLikeIPv6(q);
    }

    String[] parts;
    parts = Misc.StringSplit(addr, ':');
    // At least one ':' is needed. Empty groups are allowed, so "::" and "fe80::1" pass. Any
    // two-group text of hex digits, such as "12:34", passes too.
    if (parts.length < 2) return false;
    for (int i = 0; i < parts.length; i++) {
      int ll = parts[i].length();
      // Each group holds at most 4 hex digits. Dots, as in an embedded IPv4 tail, fail the char
      // test because '.' sorts below '0'.
      if (ll > 4) return false;

      String q = parts[i].toLowerCase();
      for (int j = 0; j < ll; j++) {
        char c = q.charAt(j);
        if (c < '0') return false;
        if (c > 'f') return false;
        if (c > '9' && c < 'a') return false;
      }
    }
    return true;
  }

  /**
   * Get the 16 raw bytes of a compressed or uncompressed IPv6 string
   */
  public static byte[] extractIP6 (String coloned1) {
    if (coloned1 == null) return null;
    int l1 = coloned1.length();
    if (l1 < 2) return null;
    String coloned = coloned1;
    // Brackets are removed only when both ends have them.
    if (coloned1.charAt(0) == '[' && coloned1.charAt(l1 - 1) == ']') {
      coloned = coloned1.substring(1, l1 - 1);
    }
    int cc = coloned.indexOf("::");
    // Expansion runs whenever "::" is present. The missing groups number 6 -
    // count_before - count_after, because the groups present are count_before + 1 plus count_after
    // + 1 out of 8. Example: "fe80::1:2" gives 0 and 1, so five "0:" are inserted:
    // "fe80:0:0:0:0:0:1:2".
    if (cc >= 0) {
      // this is compressed, needing a reconstruction
      int pos = 0;
      int count_before = 0;
      while (pos < cc) {
        if (coloned.charAt(pos) == ':') count_before++;
        pos++;
      }
      pos = cc + 2;
      int l = coloned.length();
      int count_after = 0;
      while (pos < l) {
        if (coloned.charAt(pos) == ':') count_after++;
        pos++;
      }
      StringBuilder sb = new StringBuilder();
      // The prefix keeps the colon that opens "::". Example: "::1" has both counts 0 and becomes
      // ":" + six "0:" + "1", which splits into eight groups with an empty first one.
      sb.append(coloned.substring(0, cc + 1));
      int num = 6 - count_before - count_after;
      for (int i = 0; i < num; i++) {
        sb.append("0:");
      }
      String remainder = coloned.substring(cc + 2);
      if (remainder.length() > 0) {
        sb.append(coloned.substring(cc + 2));
      }
      else sb.append("0");
      coloned = sb.toString();
    }
    String[] parts;
    parts = Misc.StringSplit(coloned, ':');
    // Anything other than eight groups after expansion gives null.
    if (parts.length != 8) return null;
    byte[] result = new byte[16];
    int pos = 0;
    for (int i = 0; i < parts.length; i++) {
      // Each group fills two bytes at index i * 2. An empty group is padded to "0000" and stays
      // zero.
      Misc.extractHexBytes(parts[i], result, 2, i << 1);
    }
    return result;
  }

  /*
 * Convert a String representing a hexadecimal value into bytes. The
 * string is padded with leading 0s if it is shorter than 2*numbytes;
 * longer strings are rejected.
 *
 */
  public static boolean extractHexBytes (String string, byte[] b, int numbytes, int offset) {
    // Lowercased first, so uppercase hex is accepted.
    string = string.toLowerCase();
    int sl = string.length();
    // Text longer than 2 * numbytes is refused. Shorter text is padded with leading '0'. Example:
    // "abc" with numbytes 2 becomes "0abc", giving 0x0a and 0xbc.
    if (sl / 2 > numbytes) return false;
    while (sl / 2 < numbytes) {
      string = '0' + string;
      sl++;
    }

    int i = 0;
    while (i < sl) {
      int x;
      char c = string.charAt(i++);
      // A non-hex char gives false; bytes decoded before it are already in b.
      if (c < '0') return false;
      if (c > 'f') return false;
      if (c <= '9') x = (c - '0');
      else if (c < 'a') return false;
      else x = (c - 'a' + 10);
      x <<= 4;
      c = string.charAt(i++);
      if (c < '0') return false;
      if (c > 'f') return false;
      if (c <= '9') x |= (c - '0');
      else if (c < 'a') return false;
      else x |= (c - 'a' + 10);
      b[offset++] = (byte) x;
    }
    return true;
  }


  /**
   * Compress an IPv6 string by replacing the first longest run of zero groups with "::".
   */
  public static String compressIPv6 (String old) {
    String c;
    // Runs of five down to one interior zero groups are tried in turn, so the first longest one
    // found becomes "::". Example: "2001:db8:0:0:0:0:0:1" gives "2001:db8::1". Only groups written
    // as a single "0" between colons are matched.
    c = compressIPv6(old, ":0:0:0:0:0:");
    if (c != null) return c;
    c = compressIPv6(old, ":0:0:0:0:");
    if (c != null) return c;
    c = compressIPv6(old, ":0:0:0:");
    if (c != null) return c;
    c = compressIPv6(old, ":0:0:");
    if (c != null) return c;
    c = compressIPv6(old, ":0:");
    if (c != null) return c;
    return old;
  }

  private static String compressIPv6 (String old, String repl) {
    // Replaces only the first occurrence, colons around the run included, with "::". null means
    // the run was not found.
    int pos = old.indexOf(repl);
    if (pos >= 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(old.substring(0, pos));
      sb.append("::");
      sb.append(old.substring(pos + repl.length()));
      return sb.toString();
    }
    return null;
  }


  public static ArrayList getLocalIPs6 () {
    ArrayList<String> v = new ArrayList<>();
    // null when the interfaces cannot be listed. An empty list means no address passed the
    // filters.
    Enumeration nis = null;
    try {
      nis = NetworkInterface.getNetworkInterfaces();
    }
    catch (SocketException e) {
      return null;
    }
    if (nis == null) return null;
    while (nis.hasMoreElements()) {
      NetworkInterface ni = (NetworkInterface) nis.nextElement();
      Enumeration addrs = ni.getInetAddresses();
      while (addrs.hasMoreElements()) {
        InetAddress ia = (InetAddress) addrs.nextElement();
        if (!(ia instanceof Inet6Address)) continue;
        Inet6Address ia6 = (Inet6Address) ia;
        // Loopback, link-local and site-local addresses are skipped, so only wider-scope IPv6
        // addresses are kept.
        if (ia6.isLoopbackAddress()) continue;
        if (ia6.isLinkLocalAddress()) continue;
        if (ia6.isSiteLocalAddress()) continue;
        // This text writes each zero group as "0", which is the form compressIPv6 looks for.
        String addr = ia.getHostAddress();
        // Strip the scope id suffix
        int pos = addr.indexOf('%');
        if (pos >= 0) addr = addr.substring(0, pos);
        addr = compressIPv6(addr);
        v.add(addr);
      }
    }
    return v;
  }

}
