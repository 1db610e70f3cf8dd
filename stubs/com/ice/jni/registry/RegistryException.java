/*
 * Replacement of the Windows registry library (com.ice.jni.registry), which needs a native DLL.
 * Only the members the program calls; see Registry for where the keys and values come from.
 */
package com.ice.jni.registry;

/**
 * A registry operation failed; the error code is the Windows one (2: not found).
 */
public class RegistryException extends Exception {
	int errorCode;

	public RegistryException() {
		super();
	}

	public RegistryException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
