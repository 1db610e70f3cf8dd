/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls; see Registry for where the keys and values come from.
 */
package com.ice.jni.registry;

/**
 * A 32-bit number (REG_DWORD) value.
 */
public class RegDWordValue extends RegistryValue {
	int data;

	RegDWordValue(String name, int data) {
		super(name);
		this.data = data;
	}

	public int getData() {
		return data;
	}
}
