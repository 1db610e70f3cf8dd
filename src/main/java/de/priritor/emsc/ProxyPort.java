package de.priritor.emsc;

import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;
import de.priritor.ems._Stream;

import java.io.IOException;
import java.net.Socket;

/**
 * The local web proxy port. Each connection is a stream with an empty
 * host to the web proxy the server runs on its own side.
 */
public class ProxyPort extends AbstractPort {

    /** port of the web proxy at the server side */
    static final int SERVER_PROXY_PORT = 3128;

    public ProxyPort(Connection c, int port) throws IOException {
        super(c, port, "", SERVER_PROXY_PORT);
    }

    protected void _client_create_stream(final Socket s) {
        try {
            new _Stream(s, remoteport, sc).start();
        } catch (IOException e) {
            if (log != null)
                log.error("could not open proxy stream on local port " + localport);
            try { s.close(); } catch (IOException ee) {}
        }
    }

    protected void _server_create_stream(final Socket s) {
        _client_create_stream(s);
    }
}
