/*
 * The constructor binds a TCP server socket on a local port, trying up to ten times one second
 * apart. start() then runs an accept loop on its own thread. Each accepted socket gets TCP_NODELAY
 * and keep-alive and goes to a fresh thread, which checks whether the peer may connect. That
 * thread then calls the subclass hook _client_create_stream or _server_create_stream, depending on
 * whether the Connection reports server side. stop() sets the flag, closes the socket to unblock
 * accept(), and interrupts the listener thread.
 */
package de.priritor.ems;

import de.priritor.Barfer;
import de.priritor.Log;
import de.priritor.emsc.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/** base class for listening ports.
 * does listening on a port and accept, then calls _client_create_stream()
 * or _server_create_stream() respectively.
 */
public abstract class AbstractPort {

    /** thread priority of the listening thread */
    final static int PRIO_LISTEN_ON_PORT = 2;

    /** thread priority of the threads handling an accepted connection */
    final static int PRIO_ACCEPT = 3;

    /**
     * do_accept dereferences this for every accepted socket, so a port that accepts connections
     * needs a non-null connection.
     */
    protected Connection sc;

    protected int localport;
    protected String remotehost;
    protected int remoteport;

    protected Log log;

    private ServerSocket sock;
    private boolean stopListening = false;
    private Thread t;

    /**
     * Rate window for listenOnPort, where last_reset is when count was last cleared. Both start at
     * 0, so the first pass clears the count, since now minus 0 exceeds ten seconds.
     */
    long last_reset;
    int count; // # of accept in window

    // XXX does not pass through the error...
    public AbstractPort(Connection conn, int localport, String remotehost, int remoteport) throws IOException {
        sc = conn;
        this.localport = localport;
        this.remotehost = remotehost;
        this.remoteport = remoteport;
        try {
            if (sc != null)
                log = sc.getLog();
        } catch (NullPointerException npe) {}

        int bind_count = 0;
        try {
            InetAddress.getByName("0.0.0.0");
            bind_count = 10; // retry 10 times
        }
        catch (UnknownHostException e) {
            if (log != null) 
                log.error("Oops... don't know IP 0.0.0.0? This is weird.");
            // Returns with no socket bound and without throwing, so the object exists but start()
            // would have nothing to accept on.
            return;
        }

        // The pre-decrement gives ten attempts, with bind_count running 9 down to 0. The last
        // failure logs at level 4 instead of 2 and skips the sleep, and an interrupt during the
        // sleep stops retrying.
        while (sock == null && --bind_count >= 0) {
            try {
                sock = new ServerSocket();
                SocketAddress sa = new InetSocketAddress(localport);
                // Reuse-address is set before bind so a port left in TIME_WAIT can be bound again;
                // the backlog is 100 pending connections.
                sock.setReuseAddress(true);
                sock.bind(sa,100);
            }
            catch (IOException e) {
                if (log != null)  {
                    int l = 4;
                    String r = "some other application is probably using it";
                    if (bind_count > 0) {
                        l = 2; // dont barf yet
                        r = "will retry in a second";
                    }
                    log.log(l,"Could not create socket on port "
                        +localport+", "+r);
                }
                sock = null;
                if (bind_count > 0) {
                    try { Thread.sleep(1000); }
                    catch (InterruptedException eee) {
                        // give up retrying when interrupted
                        break;
                    }
                }
            }
        }

        // Reached with sock null only after every attempt failed or the retry was interrupted.
        if (sock == null)
            throw new IOException("Could not create socket on port " + localport);
    }

    /**
     * Call once after construction; it runs listenOnPort on a named low-priority thread and passes
     * escaping exceptions to the Connection when that is a Barfer.
     */
    public void start() {
        // listen on port is really done in a new thread.
        t = new Thread(new Runnable() {
            public void run() {
                try {
                    listenOnPort();
                } catch (Exception e) {
                    if (sc instanceof Barfer) ((Barfer)sc).barf("AbstractPort",e);
                    else e.printStackTrace();
                }
            }
        });
        t.setName("Port");
        t.setPriority(PRIO_LISTEN_ON_PORT);
        t.start();
    }

    private void listenOnPort() {
        // count is incremented before each accept. Once more than 100 accepts fall in one window,
        // the rate is printed and the window restarts. Example: 101 accepts 2000 ms after
        // last_reset give 101/2001*1000, about 50.5 per second; the +1 avoids dividing by zero.
        while (!stopListening) {
            count++;
            long now = System.currentTimeMillis();
            // after more than 100 accepts within the window, display warning
            if (count > 100) {
                double cps = (double)count/(double)(now-last_reset+1) * 1000d;
                StringBuilder sb = new StringBuilder(128);
                sb.append("AbstractPort: unusually high number of accepts on port ");
                sb.append(localport);
                sb.append(':');
                sb.append(' ');
                sb.append(cps);
                sb.append(" per second");
                System.out.println(sb.toString());
                count = 0;
                last_reset = now;
            } else
            if (now-last_reset > 10000) {
                // reset count every 10 seconds
                count=0;
                last_reset = now;
            }

            final Socket s;
            try {
                // Blocks until a client connects or stop() closes the socket. An IOException while
                // not stopping is logged and ends the loop through stopListening; one caused by
                // stop() is silent.
                s = sock.accept();
            }
            catch (IOException e) {
                if (!stopListening) {
                    if (log != null)
                        log.error("Could not accept connection on local port "
                                +localport+", "+e.getMessage());
                    e.printStackTrace();
                    stopListening = true;
                }
                continue;
            }

            // Option failures are only logged at debug level, and the connection is still used.
            try { s.setTcpNoDelay(true); } catch (IOException e) {
                if (!stopListening && log != null) 
                    log.debug("Could not set TCP NODELAY after accepting"
                        +" on local port "+localport+", this might have"
                        +" a performance impact");
            }

            try { s.setKeepAlive(true); } catch (IOException e) {
                if (!stopListening && log != null) 
                    log.debug("Could not set TCP KEEPALIVE option after accepting"
                        +" on local port "+localport);
            }

            // always create a subthread to perform the create_stream

            Thread t2 = new Thread(new Runnable() {
                public void run() {
                    try {
                        do_accept(s);
                    } catch (Exception e) {
                        if (sc instanceof Barfer) ((Barfer)sc).barf("AbstractPort.listenOnPort",e);
                        else e.printStackTrace();
                    }
                }
            });
            // Each connection gets its own thread, so the peer check and stream setup never delay
            // the next accept().
            t2.setName("accept");
            t2.setPriority(PRIO_ACCEPT); t2.start();

        }
    }

    // thread'ed version of constructing streams
    private void do_accept(Socket s) {
        // Client-side ports check the peer unless a config exists with relay on and the profile
        // permits relaying. A checked peer passes if it equals the socket's own local address or
        // sc.isLocalIPAddress accepts it. Server-side ports take every peer.
        if (!sc.isServerSide()) {
            // ACL only for client side
            // unless relaying is permitted
            Config c = (Config)sc.getConfig();
            Profile p = sc.getProfile();
            if (c == null || !c.relay || !p.relay_permitted) {

                InetAddress his_ia = s.getInetAddress();
                String _his_ia = his_ia.getHostAddress();
                InetAddress my_ia = s.getLocalAddress();
                String _my_ia = my_ia.getHostAddress();
                // if not from the local address itself
                if (!_his_ia.equals(_my_ia)) {
                    String addr = his_ia.getHostAddress();
                    // on the client side the remote peer must be local
                    if (!sc.isLocalIPAddress(addr)) {
                        if (log != null) {
                            StringBuffer sb = new StringBuffer(128);
                            sb.append("denying connection from ");
                            sb.append(addr);
                            sb.append(", relaying not enabled or permitted");
                            log.notice(sb);
                        }
                        try {
                            // A refused socket is closed here and no stream hook runs; close
                            // errors are ignored.
                            s.close();
                        } catch (IOException ee) {
                        }
                        return;
                    }
                }
            }

            _client_create_stream(s);
        } else {
            _server_create_stream(s);
        }
    }


    /** implemented by subclasses */
    protected abstract void _client_create_stream(final Socket s);

    /** implemented by subclasses */
    protected abstract void _server_create_stream(final Socket s);


    // stop the listening thread and close the server socket
    public void stop() {
        // The flag is set before closing so that the IOException which close() causes in accept()
        // is not logged as an error.
        stopListening = true;
        // closing the socket unblocks accept()
        try {
            if (sock != null)
                sock.close();
        } catch (IOException sockexc) {
        }
        // t is null if start() was never called.
        if (t != null)
            t.interrupt();
    }

    // return local port number
    public int getPort() {
        return localport;
    }

}
