package de.priritor;

public interface IWebProxyAuthenticatorFactory {

	/**
	 * Returns an authenticator for the given opaque configuration string.
	 */
	IWebProxyAuthenticator getOrGenerateFromOpaqueData(String opaque_data);

}
