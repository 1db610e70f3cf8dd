/*
 * Renders a long in a fixed-width field, inserting thousands separators and, when the number is
 * too wide, scaling it down by factor with a k, M, G, T or P suffix and a truncated fraction.
 * format keeps dividing by factor until the text fits size or the largest suffix is reached, then
 * right-justifies the result unless leftjust is set.
 */
package de.priritor;

public class FieldFormatter {
    static FieldFormatter instance;
    /**
     * Entry 0 means no suffix at level 0.
     */
    static char[] default_facchar = {0, 'k', 'M', 'G', 'T', 'P'};

    public static FieldFormatter getInstance() {
        if (instance == null) {
            instance = new FieldFormatter();
        }
        return instance;
    }

    int factor;
    char facsep;
    char decsep;
    char[] facchar;
    boolean leftjust = false;
    String inset = "";

    public FieldFormatter(int factor, char facsep, char decsep) {
        this(factor, facsep, decsep, false);
    }

    public FieldFormatter(int factor, char facsep, char decsep, boolean leftjust) {
        this.factor = factor;
        this.facsep = facsep;
        this.decsep = decsep;
        this.leftjust = leftjust;
        this.facchar = default_facchar;
    }

    public FieldFormatter() {
        this(1000);
    }

    public FieldFormatter(int factor) {
        this(factor, ',', '.');
    }

    public void setInset(String inset) {
        this.inset = inset;
    }

    public String format(long l, int size, int frac) {
        return format(l, size, frac, 0);
    }

    public String format(long l, int size) {
        // Uses size as the fraction limit, so the fraction is bounded only by the field width.
        return format(l, size, size);
    }

    public String format(long l, int size, int frac, int minlev) {
        char sign = 0;
        if (l < 0) {
            sign = '-';
            l = -l;
        }
        long fr = 0;
        int level = 0;
        // minlev forces that many scaling steps before the first attempt; the remainders are kept
        // in fr in the original units.
        while (minlev > 0) {
            long nfr = (l % (long) factor);
            for (int exp = level; exp-- > 0; ) nfr *= factor;
            fr += nfr;
            l /= factor;
            minlev--;
            level++;
        }
        StringBuilder sb = new StringBuilder(size + 10);
        boolean firstpass = true;
        do {
            if (!firstpass) {
                long nfr = (l % (long) factor);
                for (int exp = level; exp-- > 0; ) nfr *= factor;
                fr += nfr;
                l /= (long) factor;
                level++;
            } else {
                firstpass = false;
            }
            sb.setLength(0);
            if (facsep != 0) {
                long ll = l;
                int pass = 0;
                do {
                    // Groups of three digits are zero-padded, then leading zeros and separators
                    // are stripped, so 1000 becomes "1,000" and 0 becomes empty until the '0'
                    // inserted below.
                    int lll = (int) (ll % 1000);
                    if (pass > 0) sb.insert(0, facsep);
                    sb.insert(0, lll);
                    if (lll < 100) sb.insert(0, '0');
                    if (lll < 10) sb.insert(0, '0');
                    ll /= 1000;
                    pass++;
                } while (ll > 0);
                while (sb.length() > 0 && (sb.charAt(0) == '0' || sb.charAt(0) == facsep))
                    sb.deleteCharAt(0);
            } else {
                sb.append(l);
            }
            boolean fraction = false;
            if (frac > 0 && fr > 0 && decsep != 0) {
                fraction = true;
                sb.append(decsep);
                StringBuilder d = new StringBuilder();
                long den = 1;
                // The fraction is fr divided by factor raised to level, written out as level*3
                // decimal digits and then cut to frac.
                for (int exp = level; exp-- > 0; ) den *= factor;
                long rem = fr;
                while (d.length() < (level * 3)) {
                    rem *= 10;
                    d.append(rem / den);
                    rem %= den;
                }
                int len = d.length();
                if (len > frac) len = frac;
                String dd = d.toString().substring(0, len);
                sb.append(dd);
            }
            if (sb.length() <= 0 || sb.charAt(0) == decsep) sb.insert(0, '0');
            if (sign != 0) sb.insert(0, sign);

            int avail = size;
            if (facchar[level] != 0)
                avail -= 1 + inset.length();
            // Example with factor 1000 and size 6: 1234567 gives "1,234,567", too wide, so level 1
            // gives "1,234.567"; digits are dropped to fit 5 places, the dangling '.' goes too,
            // and appending 'k' yields "1,234k".
            if (fraction) {
                while (sb.length() > avail) {
                    int ss = sb.length();
                    char last = sb.charAt(ss - 1);
                    sb.setLength(ss - 1);
                    if (last == decsep) break;
                }
                int ss = sb.length();
                char last = sb.charAt(ss - 1);
                if (last == decsep) sb.setLength(ss - 1);
            }
            if (facchar[level] != 0) {
                sb.append(inset);
                sb.append(facchar[level]);
            }
        } while (sb.length() > size && level < facchar.length - 1);
        if (!leftjust) {
            while (sb.length() < size) sb.insert(0, ' ');
        }
        return sb.toString();
    }
}
