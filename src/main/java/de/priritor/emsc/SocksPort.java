package de.priritor.emsc;

import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;
import de.priritor.ems._Stream;

import java.io.IOException;
import java.net.Socket;

/**
 * The local SOCKS 4/4a/5 port. The SOCKS handshake is done by the
 * stream itself, which learns its target from it.
 */
public class SocksPort extends AbstractPort {

    public SocksPort(Connection c, int port) throws IOException {
        super(c, port, null, 0);
    }

    protected void _client_create_stream(final Socket s) {
        try {
            new _Stream(s, sc, _Stream.FAKE_SOCKS).start();
        } catch (IOException e) {
            if (log != null)
                log.error("could not open SOCKS stream on local port " + localport);
            try { s.close(); } catch (IOException ee) {}
        }
    }

    protected void _server_create_stream(final Socket s) {
        _client_create_stream(s);
    }
}
