/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls; see Registry for where the keys and values come from.
 */
package com.ice.jni.registry;

/**
 * A named value of a registry key.
 */
public abstract class RegistryValue {
	String name;

	RegistryValue(String name) {
		this.name = name;
	}
}
