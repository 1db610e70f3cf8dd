package de.priritor.utils;

/**
 * Flags are computed once, when the class is loaded, from JVM system properties.
 */
public abstract class OsArchHelper {

    public static final boolean windows;

    public static final boolean amd64;

    public static final boolean armv71;

    /**
     * Unlike most flags, android and linux are not final and can be reassigned after loading.
     */
    public static boolean android;

    public static boolean linux;

    public static final boolean macosx;

    public static final boolean windows_7;

    public static final boolean windows_8;

    public static final boolean windows_vista;

    public static final boolean windows_xp;

    public static final boolean window95;

    public static final boolean window98;

    public static final boolean window2000;

    public static final boolean windowMe;

    public static final boolean windowNT;

    public static final boolean ios;

    static {
        // os.name.override, when set, replaces os.name for every flag below. Matching is by
        // substring, so windows is true for every Windows version.
        String strOS = System.getProperty("os.name.override", System.getProperty("os.name"));
        windows = strOS.contains("Windows");
        windows_xp = strOS.contains("Windows XP");
        windows_vista = strOS.contains("Windows Vista");
        windows_7 = strOS.contains("Windows 7");
        windows_8 = strOS.contains("Windows 8");
        macosx = strOS.contains("Mac OS X");

        window95 = strOS.contains("Windows 95");
        window98 = strOS.contains("Windows 98");
        window2000 = strOS.contains("Windows 2000");
        windowMe = strOS.contains("Windows Me");
        windowNT = strOS.contains("Windows NT");

        String arch = System.getProperty("os.arch");

        // Exact match, so an arch reported as x86_64 leaves amd64 false.
        amd64 = "amd64".equals(arch);

        armv71 = "armv71".equals(arch);

        // Android reports a Linux os.name, so linux is forced false there. The two flags are never
        // both true.
        String jrn = System.getProperty("java.runtime.name");
        if (jrn != null && jrn.contains("Android")) {
            linux = false;
            android = true;
        } else {
            linux = strOS.contains("Linux");
            android = false;
        }

        ios = false;
    }

    private OsArchHelper() {
    }

}
