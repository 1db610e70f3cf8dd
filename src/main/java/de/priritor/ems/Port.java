package de.priritor.ems;

import java.io.IOException;
import java.net.Socket;

/**
 * A plain TCP port forward: every connection accepted on the local port
 * becomes a stream to remotehost:remoteport on the other side.
 */
public class Port extends AbstractPort {

    public Port(Connection conn, int localport, String remotehost, int remoteport) throws IOException {
        super(conn, localport, remotehost, remoteport);
    }

    protected void _client_create_stream(final Socket s) {
        open(s);
    }

    protected void _server_create_stream(final Socket s) {
        open(s);
    }

    private void open(Socket s) {
        try {
            new _Stream(s, remotehost, remoteport, sc).start();
        } catch (IOException e) {
            if (log != null)
                log.error("could not open stream from local port " + localport
                    + " to " + remotehost + ":" + remoteport);
            try { s.close(); } catch (IOException ee) {}
        }
    }
}
