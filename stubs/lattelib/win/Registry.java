/*
 * Replacement of the Windows registry part of the lattelib library, which needs native code.
 * Only the members the program calls. It works on the keys and values of the com.ice.jni.registry
 * replacement in stubs/, so they come from and go to the same file: the one named by the system
 * property "registry.file" or else the environment variable REGISTRY_FILE (see
 * com.ice.jni.registry.Registry for its form). Key paths begin with the top-level key, e.g.
 * "HKEY_LOCAL_MACHINE\SOFTWARE\..."; parts are separated by '\' or by File.separator.
 */
package lattelib.win;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.File;
import java.io.IOException;

public class Registry {

	public String getStringValue(String keyPath, String valueName)
			throws NoSuchRegistryKeyException, NoSuchRegistryValueException {
		RegistryKey key;
		try {
			key = topLevel(keyPath).openSubKey(below(keyPath));
		} catch (RegistryException e) {
			throw new NoSuchRegistryKeyException(keyPath);
		}
		try {
			RegistryValue v = key.getValue(valueName);
			if (v instanceof RegStringValue)
				return ((RegStringValue) v).getData();
		} catch (RegistryException e) {
		}
		throw new NoSuchRegistryValueException(keyPath + "\\" + valueName);
	}

	/**
	 * Deletes the key with all below it and saves the registry.
	 */
	public void deleteKey(String keyPath) throws NoSuchRegistryKeyException, IOException {
		RegistryKey top = topLevel(keyPath);
		try {
			top.deleteSubKey(below(keyPath));
		} catch (RegistryException e) {
			throw new NoSuchRegistryKeyException(keyPath);
		}
		try {
			top.flushKey();
		} catch (RegistryException e) {
			throw new IOException(e.getMessage());
		}
	}

	static String path(String keyPath) {
		return keyPath.replace(File.separatorChar, '\\');
	}

	static RegistryKey topLevel(String keyPath) throws NoSuchRegistryKeyException {
		String p = path(keyPath);
		int pos = p.indexOf('\\');
		RegistryKey top = com.ice.jni.registry.Registry.getTopLevelKey(pos < 0 ? p : p.substring(0, pos));
		if (top == null)
			throw new NoSuchRegistryKeyException(keyPath);
		return top;
	}

	static String below(String keyPath) throws NoSuchRegistryKeyException {
		String p = path(keyPath);
		int pos = p.indexOf('\\');
		if (pos < 0)
			throw new NoSuchRegistryKeyException(keyPath);
		return p.substring(pos + 1);
	}
}
