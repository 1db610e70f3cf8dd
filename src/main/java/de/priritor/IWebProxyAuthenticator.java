package de.priritor;

public interface IWebProxyAuthenticator {
	
	public String[] getAuthenticationRequests();
	
	/**
	 * Decides per request whether credentials must be checked before forwarding.
	 */
	public boolean authenticationRequired(String clientIP, String requestType,
			String requestedHost, String authorizationHeader);
	
	public boolean authenticationValid(String username, String password);

}
