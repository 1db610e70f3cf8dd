/*
 * Replacement of the Windows registry part of the lattelib library, which needs native code.
 * Only the members the program calls; see Registry.
 */
package lattelib.win;

/**
 * The registry key asked for does not exist.
 */
public class NoSuchRegistryKeyException extends Exception {
	public NoSuchRegistryKeyException(String key) {
		super(key);
	}
}
