package de.priritor;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public interface IWebProxyConnector {

	public void connect(String proxy, String host, int port) throws UnknownHostException, IOException; 
	public void disconnect();
	public boolean isConnected();
	/**
	 * True only when connected to this alias and port, letting callers reuse an existing
	 * connection.
	 */
	public boolean isConnectedTo(String alias, int port);
	public int getErrorCode();
	public String getErrorMessage();
	
	/**
	 * Actually more like an "accept"; we bind to the socket and relay the connection's output to it.
	 */

	public void interconnect(Socket s, boolean close_timeouts, int timeout);

	public void write(byte[] bytes, int offset, int length);

	public int read(byte[] buf, int offset, int len);
	
	
}
