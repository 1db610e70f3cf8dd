/*
 * Opens a TCP listening socket on a local port and runs an accept loop on its own thread, passing
 * each accepted socket to the subclass's do_accept. The constructor binds with retries, start()
 * launches the listener thread, and stop() ends it by setting the shared stopListening flag before
 * closing the socket. If binding never succeeds the object still exists with no socket; the first
 * accept then throws NullPointerException, which the loop catches to stop.
 */
package de.priritor.ems;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.TimeOuterFirer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public abstract class AbstractPort
{
    /**
     * Thread priorities; only PRIO_LISTEN_ON_PORT is used here, for the listener thread.
     */
    static final int	PRIO_LISTEN_ON_PORT	= 2;
    static final int	PRIO_ACCEPT		= 3;

    protected Connection sc;
    protected int	localport;
    protected String	remotehost;
    protected int 	remoteport;
    private ServerSocket sock;
    private boolean stopListening = false;
    private Thread t;
    /**
     * count and last_reset drive the accept-rate warning in listenOnPort; last_reset starts at 0,
     * so the first pass always takes the 10-second reset branch.
     */
    long last_reset;
    int count;

    public AbstractPort(Connection conn, int localport, String remotehost, int remoteport) throws IOException
    {
	this.sc = conn;
	this.localport = localport;
	this.remotehost = remotehost;
	this.remoteport = remoteport;

	// create socket

	int bind_count = 10;
	// bind_count is pre-decremented from 10, so there are at most 10 attempts with bind_count 9
	// down to 0; the last failure is logged at level 4 with no pause, earlier ones at level 2
	// followed by a one-second sleep.
	while (sock == null && --bind_count >= 0)
	{
	    try
	    {
		sock = new ServerSocket();
		SocketAddress sa = new InetSocketAddress(localport);
		// The reuse option has to be set before bind to apply; 100 is the accept backlog.
		sock.setReuseAddress(true);
		sock.bind(sa, 100);
	    }
	    catch (IOException e)
	    {
		int l = 4;
		String r = "some other application is probably using it";
		if (bind_count > 0)
		{
		    l = 2;
		    r = "will retry in a second";
		}

		Log.getLog().log(l, "Could not create socket on port " + localport + ", " + r);
		sock = null;

		if (bind_count > 0)
		{
		    try
		    {
			Thread.sleep(1000);
		    }
		    catch (InterruptedException eee)
		    {
			// An interrupt during the pause abandons the remaining attempts and leaves sock null.
			break;
		    }
		}
	    }
	}

	if (sock == null)
	    return;
    }

    public void start()
    {
	t = new Thread(new Runnable()
	{
	    public void run()
	    {
		try
		{
		    listenOnPort();
		}
		catch (Exception e)
		{
		    Barfers.barf("AbstractPort", e);
		}
	    }
	});

	t.setName("Port");
	t.setPriority(PRIO_LISTEN_ON_PORT);
	t.start();
    }

    private void listenOnPort()
    {
	while (!stopListening)
	{
	    count++;
	    long now = System.currentTimeMillis();

	    // paranoia

	    if (count > 100)
	    {
		// Example: 101 accepts within 2000 ms of last_reset give 101 / 2001 * 1000, about 50.5 per
		// second; the warning goes to standard output and the window restarts.
		double cps = (double) count / (now - last_reset + 1) * 1000.0;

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
	    }
	    else if (now - last_reset > 10000)
	    {
		count = 0;
		last_reset = now;
	    }

	    final Socket s;
	    try
	    {
		s = sock.accept();
	    }
	    catch (IOException e)
	    {
		// stop() sets stopListening before closing the socket, so the exception that close causes
		// here is not logged; any other failure is logged and ends the loop, since continue
		// re-checks the flag.
		if (!stopListening)
		{
		    Log.getLog().error("Could not accept connection on local port " + localport + ", " + e.getMessage());
		    e.printStackTrace();
		    stopListening = true;
		}
		continue;
	    }
	    catch (NullPointerException e)
	    {
		stopListening = true;
		continue;
	    }
	    try
	    {
		// Failures of the socket options are only logged at debug level; the socket is still
		// handed on.
		s.setTcpNoDelay(true);
	    }
	    catch (IOException e)
	    {
		if (!stopListening)
		    Log.getLog().debug("Could not set TCP NODELAY after accepting on local port " + localport + ", this might have a performance impact");
	    }
	    try
	    {
		s.setKeepAlive(true);
	    }
	    catch (IOException e)
	    {
		if (!stopListening)
		    Log.getLog().debug("Could not set TCP KEEPALIVE option after accepting on local port " + localport);
	    }
	    // do_accept runs inside a Runnable given to TimeOuterFirer.fire, with its exceptions
	    // reported through Barfers.barf, and the loop goes back to accept.
	    TimeOuterFirer.fire(new Runnable()
	    {
		public void run()
		{
		    try
		    {
			do_accept(s);
		    }
		    catch (Exception e)
		    {
			Barfers.barf("AbstractPort.listenOnPort", e);
		    }
		}
	    });
	}
    }

    protected abstract void do_accept(Socket s);

    public void stop()
    {
	// Set first so the accept loop treats the close below as a requested shutdown.
	stopListening = true;
	try
	{
	    if (sock != null)
	    {
		sock.close();
	    }
	}
	catch (IOException e)
	{
	}
	if (t != null)
	{
	    t.interrupt();
	}
    }

    public int getPort()
    {
	return localport;
    }

}
