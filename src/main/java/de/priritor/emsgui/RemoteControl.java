package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/** Remote control of the GUI.
 * 
 * This allows a second instance to ask the running EMSGUI to show its main window.
 * 
 */
public class RemoteControl {
	
	/**
	 * Used whenever the "rcport" setting is 0.
	 */
	private static final int DEFAULT_RCPORT = 62799;
	private static final byte[] BINDADDR = {127, -3, 19, 87};
	
	ServerSocket socket;
	EMSGUI emsgui;
	int rcport;
	
	/** Set up ServerSocket.
	 * If the emsgui instance is the only instance online, this will be able to bind, otherwise it'll fail
	 * and ask the running instance to show its window.
	 * 
	 * @param emsgui reference to EMSGUI class
	 */
	public RemoteControl(EMSGUI emsgui)	{
		this.emsgui = emsgui;
		rcport = emsgui.ems.config.getInt("rcport");
		if (rcport == 0) rcport = DEFAULT_RCPORT;
		// The BindException catch must stay before the IOException one because it is a subclass. A
		// backlog of 0 lets ServerSocket use its default queue length.
		try {
			socket = new ServerSocket(rcport, 0, InetAddress.getByAddress(BINDADDR));
		} catch (BindException e) {
			// port busy: ask the running instance to show its window
			try {
				// The port is taken, so it is treated as held by a running instance, which is told
				// to show its window. socket stays null, so start() returns without listening.
				emsgui.ems.log.debug("cannot bind to port " + rcport + ", continuing anyway (maybe an instance is already running?)");
			} catch(Exception ee)	{
				emsgui.barf("RemoteControl", ee);
			}
			sendCommand(emsgui, "window show");
		} catch (IOException e) {
			try {
				emsgui.ems.log.error("unable to set up remote control functionality");
				// Any other setup failure forces the tray icon on and saves the config.
				emsgui.ems.config.setBoolean("hide_tray_icon", false);
				emsgui.ems.config.saveAndPublish();
			} catch(Exception ee)	{
				emsgui.barf("RemoteControl", ee);
			}
		}
	}
	
	/** Start listener thread.
	 * 
	 */
	public void start()	{
		Thread t = new Thread(new Runnable()	{
			@Override
			public void run()	{
				rc_listener();
			}
		});
		// Daemon threads do not keep the JVM running after the GUI exits.
		t.setDaemon(true);
		t.setName("RemoteControl listener");
		t.start();
	}
	
	/** Listen to socket.accept()
	 * 
	 */
	private void rc_listener() 	{
		if (socket == null) return;
		while (true)	{
			Socket s;
			try {
				s = socket.accept();
			} catch (Exception e) {
				emsgui.barf("RemoteControl rc_listener", e);
				// Any accept failure ends the listener for good.
				return;
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					rc_instance(s);
				}
			});
			t.setDaemon(true);
			t.setName("RemoteControl rc_instance");
			t.start();
		}
	}
	
	private void rc_instance(Socket s)	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
			// One command line per connection, e.g. "window show". Only "window" commands get a
			// reply, always "OK", even for unknown subcommands. Other commands are closed with no
			// reply.
			String cmd = in.readLine();
			String[] c = Misc.StringSplitWhitespace(cmd);
			if ("window".equals(c[0]) && c.length >= 2)	{
				rcmd_window(out, c[1]);
			}
			out.flush();
			out.close();
		} catch (IOException e)	{
			// I/O errors from the client side are dropped silently.
			return;
		} catch (Exception e)	{
			emsgui.barf("RemoteControl rc_instance", e);
		}
		
	}


	private void rcmd_window(PrintWriter out, String cmd) {
		if ("show".equals(cmd)) emsgui.window.setVisible(true);
		out.println("OK");
	}

	/** Send a command to a running instance on the configured port.
	 * 
	 * @param config config holding the remote control port
	 * @param command command line to send
	 * @return the reply line, or "ERR" on failure
	 */
	public static String sendCommand(Config config, String command)	{
		int rcport = config.getInt("rcport");
		if (rcport == 0) rcport = DEFAULT_RCPORT;
		return sendCommand(rcport, command);
	}

	public static String sendCommand(EMSGUI emsgui, String command)	{
		int rcport = emsgui.ems.config.getInt("rcport");
		if (rcport == 0) rcport = DEFAULT_RCPORT;
		return sendCommand(rcport, command);
	}
	
	public static String sendCommand(int rcport, String command)	{
		String reply = null;
		try {
			InetAddress addr = InetAddress.getByAddress(BINDADDR);
			SocketAddress sa = new InetSocketAddress(addr, rcport);
			Socket s = new Socket();
			// Connect waits at most 1000 ms, but readLine has no timeout. Returns null if the peer
			// closes without sending a line.
			s.connect(sa, 1000);	// 1 second timeout
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
			out.println(command);
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			reply = in.readLine();
			out.close();
		} catch (Exception e)	{
			return "ERR";
		}
		return reply;
	}
	
}
