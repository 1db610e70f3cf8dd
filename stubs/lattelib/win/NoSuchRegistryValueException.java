/*
 * Replacement of the Windows registry part of the lattelib library, which needs native code.
 * Only the members the program calls; see Registry.
 */
package lattelib.win;

/**
 * The registry value asked for does not exist, or is not of the type asked for.
 */
public class NoSuchRegistryValueException extends Exception {
	public NoSuchRegistryValueException(String value) {
		super(value);
	}
}
