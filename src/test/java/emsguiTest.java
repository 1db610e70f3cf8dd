import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start class as a user runs it: each run is a child JVM, since emsgui ends with System.exit.
 */
public class emsguiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void assumeDisplay() {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** A config the program reads, with its own remote-control port. */
	File config(String... lines) throws Exception {
		File f = tmp.newFile("ems.cfg");
		List<String> l = new ArrayList<String>(Arrays.asList(lines));
		l.add("rcport " + freePort());
		Files.write(f.toPath(), l);
		return f;
	}

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	Process start(File out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Duser.home=" + tmp.getRoot());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("emsgui");
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(tmp.getRoot());
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		return pb.start();
	}

	int run(File out, String... args) throws Exception {
		Process p = start(out, args);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("emsgui " + Arrays.toString(args) + " did not end: " + read(out));
		}
		return p.exitValue();
	}

	@Test
	public void helpPrintsTheHelpAndExits1() throws Exception {
		File out = tmp.newFile();
		assertEquals(1, run(out, "--help"));
		assertTrue(read(out).trim().length() > 0);
	}

	@Test
	public void badOptionPrintsTheProblemAndExits2() throws Exception {
		File out = tmp.newFile();
		assertEquals(2, run(out, "--bogus"));
		assertTrue(read(out), read(out).contains("bogus"));
	}

	@Test
	public void versionPrintsTheClientVersion() throws Exception {
		File cfg = config("locale en_US");
		File out = tmp.newFile();
		assertEquals(0, run(out, "--configfile=" + cfg, "--version"));
		InputStream in = de.priritor.emsc.EMS.class.getResourceAsStream("CLIENTVERSION");
		assertNotNull(in);
		String version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		assertTrue(read(out), read(out).contains(version));
	}

	@Test
	public void localeAndLangAreStoredAndLangWins() throws Exception {
		File cfg = config("locale en_US", "language xx");
		File out = tmp.newFile();
		assertEquals(0, run(out, "--configfile=" + cfg, "--locale=fr", "--version"));
		String c = read(cfg);
		assertTrue(c, c.contains("locale fr\n"));
		assertFalse(c, c.contains("language "));

		assertEquals(0, run(out, "--configfile=" + cfg, "--locale=fr", "--lang=de", "--version"));
		assertTrue(read(cfg), read(cfg).contains("locale de\n"));
	}

	/** Console mode connects to the tunnel host the config names and logs to stdout. */
	@Test
	public void noguiConnectsAsTheConfigSays() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(30000);
		File cfg = config("locale en_US", "username u", "password p", "tunnelhost 127.0.0.1",
				"tunnelport " + server.getLocalPort(), "protocol https", "encryption false");
		File out = tmp.newFile();
		Process p = start(out, "--nogui", "--configfile=" + cfg, "-l", "0");
		try {
			server.accept().close();
			assertTrue(p.isAlive());
			// the engine's log names the server it uses
			for (int i = 0; i < 100 && !read(out).contains("127.0.0.1"); i++)
				Thread.sleep(100);
			assertTrue(read(out), read(out).contains("127.0.0.1"));
		} finally {
			p.destroyForcibly();
			server.close();
		}
	}

	/** --start connects as soon as the window is up. */
	@Test
	public void startConnectsWhenTheWindowIsUp() throws Exception {
		assumeDisplay();
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(30000);
		File cfg = config("locale en_US", "username u", "password p", "tunnelhost 127.0.0.1",
				"tunnelport " + server.getLocalPort(), "protocol https", "encryption false");
		Process p = start(tmp.newFile(), "--configfile=" + cfg, "--nowizard", "--start");
		try {
			server.accept().close();
		} finally {
			p.destroyForcibly();
			server.close();
		}
	}

	/** A second start hands over to the running one through RemoteControl and exits 0. */
	@Test
	public void secondStartShowsTheRunningWindowAndExits0() throws Exception {
		assumeDisplay();
		File cfg = config("locale en_US");
		int rcport = Integer.parseInt(read(cfg).replaceAll("(?s).*rcport (\\d+).*", "$1"));
		File out1 = tmp.newFile();
		Process first = start(out1, "--configfile=" + cfg, "--nowizard");
		try {
			long until = System.currentTimeMillis() + 60000;
			while (true) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, -3, 19, 87}), rcport), 1000);
					break;
				} catch (Exception e) {
					assertTrue(read(out1), first.isAlive() && System.currentTimeMillis() < until);
					Thread.sleep(200);
				}
			}
			assertEquals(0, run(tmp.newFile(), "--configfile=" + cfg, "--nowizard"));
			assertTrue(first.isAlive());
		} finally {
			first.destroyForcibly();
		}
	}

	/** With no locale stored the language selector comes up; the choice is stored. */
	@Test
	public void languageSelectorStoresTheChoice() throws Exception {
		assumeDisplay();
		final File cfg = config();
		Thread main = new Thread() {
			public void run() {
				emsgui.main(new String[] {"--configfile=" + cfg, "--nowizard"});
			}
		};
		main.setDaemon(true);
		main.start();
		JFrame selector = null;
		for (int i = 0; selector == null && i < 300; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && "Please select your language".equals(f.getTitle()))
					selector = (JFrame) f;
		}
		assertNotNull(selector);
		final JButton b = (JButton) selector.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		for (int i = 0; !read(cfg).contains("locale ") && i < 300; i++)
			Thread.sleep(100);
		assertTrue(read(cfg), read(cfg).contains("\nlocale "));
	}
}
