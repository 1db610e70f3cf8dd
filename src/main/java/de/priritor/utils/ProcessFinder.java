package de.priritor.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process lookup with an OS-dependent default that overrideDefault can replace.
 */
public abstract class ProcessFinder {

    /**
     * Holder class: the default finder is created on first use, and class initialisation makes
     * that thread-safe.
     */
    private static class InstanceHolder {

        private static ProcessFinder defaultProcessFinder;

        static {
            // Every other platform, Android and macOS included, gets a finder that always returns
            // false.
            if (OsArchHelper.windows || OsArchHelper.linux) {
                defaultProcessFinder = new CommonProcessFinder();
            } else {
                defaultProcessFinder = new NoOpProcessFinder();
            }
        }
    }

    private static class CommonProcessFinder extends ProcessFinder {

        public CommonProcessFinder() {
            super();
        }

        /**
         * Looks for a process name in the output of the system's process list command.
         *
         * @param processName Name of the process.
         * @return True if the name occurs in the process list, otherwise false.
         */
        @Override
        public boolean findProcessByName(String processName) {
            try {
                String[] cmd = null;

                if (OsArchHelper.linux) {
                    cmd = new String[]{"/bin/bash", "-c", "ps -ef "};
                } else if (OsArchHelper.windows) {
                    cmd = new String[]{"cmd", "/c", "PS.EXE"};
                } else {
                    throw new RuntimeException("Illegal architecture for this ProcessFinder. Windows or Linux required");
                }

                Process p_check = Runtime.getRuntime().exec(cmd);
                InputStream inputStream = new BufferedInputStream(p_check.getInputStream());
                InputStreamReader isr = new InputStreamReader(inputStream);
                CharBuffer cb = CharBuffer.allocate(1024);
                StringBuilder sb = new StringBuilder(1024);
                while (isr.read(cb) != -1) {
                    cb.flip();
                    sb.append(cb);
                }
                // Waiting only after the output has been read to its end keeps the child from
                // blocking on a full pipe.
                p_check.waitFor();
                // Plain substring search over the whole listing, so a match inside another process
                // name, an argument or a user name also counts.
                return sb.toString().indexOf(processName) != -1;

            } catch (Exception ex) {
                // Any failure is logged and rethrown unchecked, so callers get a RuntimeException
                // rather than false.
                Logger.getLogger(ProcessFinder.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex);
            }

        }

    }

    private static class NoOpProcessFinder extends ProcessFinder {

        public NoOpProcessFinder() {
            super();
        }

        @Override
        public boolean findProcessByName(String processName) {
            return false;
        }

    }

    /**
     * volatile so that an override set on one thread is seen by getDefault on others. null means
     * the platform default is used.
     */
    private volatile static ProcessFinder override = null;

    public static ProcessFinder getDefault() {
        if (override != null) {
            return override;
        }
        return InstanceHolder.defaultProcessFinder;
    }

    /**
     * Passing null restores the platform default.
     */
    public static void overrideDefault(ProcessFinder override) {
        ProcessFinder.override = override;
    }

    public abstract boolean findProcessByName(String processName);

    public static boolean findProcess(String processName) {
        return getDefault().findProcessByName(processName);
    }

}
