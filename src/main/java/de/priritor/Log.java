/*
 * Fans log messages out to registered LogFacility objects, filtering by level. Each log call
 * checks every facility against both the facility's own minimum and this Log's minimum, and the
 * severity wrappers just pick a level. The most recently constructed Log is kept statically for
 * getLog, and level names live in a static table shared by all instances.
 */
package de.priritor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * a little class for logging messages
 */
public class Log {

    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_NOTICE = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    private static final String[] lstr_defaults =
            {
                    "DEBUG",
                    "INFO",
                    "NOTICE",
                    "WARN",
                    "ERROR"
            };

    /**
     * Display names per level, copied from the defaults on first use and changeable through
     * setLevelName.
     */
    public static String[] lstr;

    /**
     * This Log's own threshold, which by default lets every defined level through.
     */
    int minlevel = LEVEL_DEBUG;

    ArrayList<LogFacility> facilities = new ArrayList<LogFacility>();

    static volatile Log log;

    /**
     * Constructor
     */
    public Log() {
        // Level -1 changes nothing; the call only fills lstr with the defaults.
        setLevelName(-1, null);
        log = this;
    }

    /**
     * the Log constructed last, or a new one if there is none yet
     */
    public static synchronized Log getLog() {
        // Constructing a Log stores it in log, so a later constructor replaces the instance getLog
        // returns.
        if (log == null) new Log();
        return log;
    }

    public static void setLevelName(int level, String name) {
        if (lstr == null) {
            lstr = new String[lstr_defaults.length];
            System.arraycopy(lstr_defaults, 0, lstr, 0, lstr_defaults.length);
        }
        // Levels outside the table are ignored.
        if (level >= 0 && level < lstr.length)
            lstr[level] = name;
    }

    public static String getDefaultLevelName(int level) {
        // Returns the built-in name even if setLevelName replaced the displayed one.
        if (level >= 0 && level < lstr.length)
            return lstr_defaults[level];
        return null;
    }

    public void setMinLevel(int ml) {
        minlevel = ml;
    }

    public void log(String message) {
        log(LEVEL_DEBUG, message);
    }

    public void log(int level, String message) {
        Iterator i = facilities.iterator();
        while (i.hasNext()) {
            LogFacility lf = (LogFacility) i.next();
            int l = lf.getMinLevel();
            // A message passes if it reaches either threshold: with this Log at WARN, a facility
            // whose own minimum is DEBUG still gets debug messages, and a facility at ERROR still
            // gets warnings. A facility minimum of -1 means it has none of its own.
            if ((l != -1 && level >= l) || level >= minlevel) lf.log(level, message);
        }
    }

    public void log(int level, StringBuffer message) {
        // The text is built once and reused for every facility.
        String msg = message.toString();
        Iterator i = facilities.iterator();
        while (i.hasNext()) {
            LogFacility lf = (LogFacility) i.next();
            int l = lf.getMinLevel();
            if ((l != -1 && level >= l) || level >= minlevel) lf.log(level, msg);
        }
    }

    public void log(int level, StringBuilder message) {
        String msg = message.toString();
        Iterator i = facilities.iterator();
        while (i.hasNext()) {
            LogFacility lf = (LogFacility) i.next();
            int l = lf.getMinLevel();
            if ((l != -1 && level >= l) || level >= minlevel) lf.log(level, msg);
        }
    }

    public void error(String message) {
        log(LEVEL_ERROR, message);
    }

    public void error(StringBuffer message) {
        log(LEVEL_ERROR, message);
    }

    public void error(StringBuilder message) {
        log(LEVEL_ERROR, message);
    }

    public void warn(String message) {
        log(LEVEL_WARN, message);
    }

    public void warn(StringBuffer message) {
        log(LEVEL_WARN, message);
    }

    public void warn(StringBuilder message) {
        log(LEVEL_WARN, message);
    }

    public void notice(String message) {
        log(LEVEL_NOTICE, message);
    }

    public void notice(StringBuffer message) {
        log(LEVEL_NOTICE, message);
    }

    public void notice(StringBuilder message) {
        log(LEVEL_NOTICE, message);
    }

    public void info(String message) {
        log(LEVEL_INFO, message);
    }

    public void info(StringBuffer message) {
        log(LEVEL_INFO, message);
    }

    public void info(StringBuilder message) {
        log(LEVEL_INFO, message);
    }

    public void debug(String message) {
        log(LEVEL_DEBUG, message);
    }

    public void debug(StringBuffer message) {
        log(LEVEL_DEBUG, message);
    }

    public void debug(StringBuilder message) {
        log(LEVEL_DEBUG, message);
    }

    public synchronized void add(LogFacility lf) {
        facilities.add(lf);
    }

    public synchronized void remove(LogFacility lf) {
        facilities.remove(lf);
    }
}
