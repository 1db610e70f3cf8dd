package de.priritor;

import de.priritor.utils.OsArchHelper;

import com.sun.security.auth.module.UnixSystem;

/**
 * tells whether this process runs with the highest privileges of the system
 * (administrator on Windows, root elsewhere)
 */
public class PrivilegeChecker {

	public static boolean hasHighestPrivilegeLevel() {
		if (OsArchHelper.windows) {
			// "net session" is refused to non-administrators
			try {
				Process p = new ProcessBuilder("net", "session").redirectErrorStream(true).start();
				p.getInputStream().readAllBytes();
				return p.waitFor() == 0;
			} catch (Exception e) {
				return false;
			}
		}
		return new UnixSystem().getUid() == 0;
	}
}
