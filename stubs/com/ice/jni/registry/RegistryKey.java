/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls; see Registry for where the keys and values come from.
 */
package com.ice.jni.registry;

import java.util.Map;
import java.util.TreeMap;

/**
 * A registry key: named subkeys and named values. Paths below it are separated by '\'.
 */
public class RegistryKey {
	String name;
	Map<String, RegistryKey> subkeys = new TreeMap<String, RegistryKey>(String.CASE_INSENSITIVE_ORDER);
	Map<String, RegistryValue> values = new TreeMap<String, RegistryValue>(String.CASE_INSENSITIVE_ORDER);

	RegistryKey(String name) {
		this.name = name;
	}

	public RegistryKey openSubKey(String subkey) throws NoSuchKeyException, RegistryException {
		RegistryKey k = this;
		for (String part : subkey.split("\\\\")) {
			if (part.length() == 0)
				continue;
			k = k.subkeys.get(part);
			if (k == null)
				throw new NoSuchKeyException(subkey);
		}
		return k;
	}

	public RegistryValue getValue(String valueName) throws NoSuchValueException, RegistryException {
		RegistryValue v = values.get(valueName);
		if (v == null)
			throw new NoSuchValueException(valueName);
		return v;
	}

	/**
	 * Removes the subkey with all below it.
	 */
	public void deleteSubKey(String subkey) throws NoSuchKeyException, RegistryException {
		int pos = subkey.lastIndexOf('\\');
		RegistryKey parent = pos < 0 ? this : openSubKey(subkey.substring(0, pos));
		if (parent.subkeys.remove(subkey.substring(pos + 1)) == null)
			throw new NoSuchKeyException(subkey);
	}

	/**
	 * Writes the registry back to its file.
	 */
	public void flushKey() throws RegistryException {
		Registry.save();
	}
}
