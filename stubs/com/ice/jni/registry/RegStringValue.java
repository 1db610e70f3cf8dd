/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls; see Registry for where the keys and values come from.
 */
package com.ice.jni.registry;

/**
 * A string (REG_SZ) value.
 */
public class RegStringValue extends RegistryValue {
	String data;

	RegStringValue(String name, String data) {
		super(name);
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
