/*
 * Replacement of the Windows registry library lattelib.win (its environment part), which needs
 * native code. Only the members the program calls; the JDK reads the environment.
 */
package lattelib.win;

public class EnvironmentVariables {

	public static String get(String name) {
		return System.getenv(name);
	}
}
