/*
 * Maps six-character names of the form abc.de onto IPv4 addresses and back. The five characters
 * are read as a base-37 number over CHARS, with the first character as the lowest digit. domainToA
 * adds a random multiple of MAXVAL, so several addresses decode to the same name while staying
 * below 224.0.0.0. aToDomain reduces an address modulo MAXVAL and writes the digits back out, and
 * encodeList emits one A record line per name that decodes.
 */
package de.priritor.ems;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DomainCoder {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-";
    private static final int MODULO = CHARS.length();
    /**
     * Equals 37 to the fifth, 69,343,957, the number of distinct five-character names.
     */
    private static final int MAXVAL = MODULO * MODULO * MODULO * MODULO * MODULO;
    // abc.de


    /*
    Addresses stay below 0xE0000000 (224.0.0.0). The part above MAXVAL is
    chosen randomly, so several addresses map to the same domain.
     */

    private static final long MAXIP = 0xE0000000L;
    /**
     * Lazily built lookup from ASCII code to digit index, with -1 for characters outside CHARS.
     */
    private static byte[] chrToIdx;


    public byte[] domainToA(String domain) {
        if (chrToIdx == null) {
            chrToIdx = new byte[128];
            Arrays.fill(chrToIdx, (byte) -1);
            for (int i = 0; i < MODULO; i++) {
                chrToIdx["abcdefghijklmnopqrstuvwxyz0123456789-".charAt(i)] = (byte) i; // non ASCII are not allowed in DNS
            }
        }
        // Input is lowercased before lookup, so upper-case letters are accepted. Anything that is
        // not six characters with a dot at index 3 yields null.
        if (domain.length() != 6) return null;
        if (domain.charAt(3) != '.') return null;
        String domainlc = domain.toLowerCase();
        int value = 0;
        // Builds the value from the last character down. "abc.de" with a=0 through e=4 gives
        // 4*37^4 + 3*37^3 + 2*37^2 + 1*37 + 0 = 7,651,378.
        for (int i = 5; i >= 0; i--) {
            if (i == 3) continue;
            char x = domainlc.charAt(i);
            if (x >= chrToIdx.length) return null;
            byte y = chrToIdx[x];
            if (y == -1) return null;
            value *= MODULO;
            value += y;
        }

        // Now the upper bits will be randomly assigned.

        int possibilities = (int) (MAXIP / MAXVAL);
        Random r = new Random();
        long value_l = (((long) r.nextInt(possibilities)) * MAXVAL) + value;
        byte[] retval = new byte[4];
        for (int i = 3; i >= 0; i--) {
            retval[i] = (byte) (value_l & (long) 0xff);
            value_l >>= 8;
        }
        return retval;
    }

    public String aToDomain(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return null;
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.parseInt throws NumberFormatException on a non-numeric part.
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return aToDomain(bytes);
    }

    public String aToDomain(byte[] address) {
        long value = 0;
        for (int i = 0; i <= 3; i++) {
            value <<= 8;
            value += (address[i] & 0xff);
        }
        // Discards the random multiple added by domainToA: for any multiplier k, k*MAXVAL +
        // 7,651,378 reduces back to the value of abc.de.
        value %= MAXVAL;
        StringBuilder domain = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int y = (int) (value % MODULO);
            value /= MODULO;
            domain.append(CHARS.charAt(y));
            if (i == 2) domain.append('.');
        }
        return domain.toString();
    }

    public String test() {
        String domain = "abc.de";
        byte[] ipBytes = domainToA(domain);
        String ip = (ipBytes[0] & 0xff) + "." + (ipBytes[1] & 0xff) + "." + (ipBytes[2] & 0xff) + "." + (ipBytes[3] & 0xff);
        String back = aToDomain(ipBytes);
        return domain + " -> " + ip + " -> " + back;
    }

    public String encodeList(List<String> domains) {
        StringBuilder sb = new StringBuilder();
        for (String domain : domains) {
            byte[] a = domainToA(domain);
            if (a == null) continue;
            // Each line follows the tab-separated IN A record layout of a DNS zone file, with no
            // owner name. A new random address is drawn on every call.
            sb.append("\t\tIN\tA\t\t");
            String ip = (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + "." + (a[3] & 0xff);
            sb.append(ip);
            sb.append("\n");
        }
        return sb.toString();
    }


}
