package de.priritor.emsgui.wizard;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The Applications tab on Linux, in a window whose user.home is a folder made for the run: the
 * program's classes are loaded anew, so the writers' paths (read from user.home once) are its own.
 */
public class LinWizardPanelTest {

	/** the program's classes in a loader of their own, their statics read anew */
	static ClassLoader freshLoader() throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(p).toURI().toURL());
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}

	/** what the Azureus writers put in front of "i146e18:Colors.warning.red" */
	static final String AZUREUS_PROXY = "i227e12:Enable.Proxyi1e12:Enable.SOCKSi1e2:ID20:abcdefghijklmnopqrstuv:MyTorrents.SplitAt"
			+ "i0e17:Proxy.Data.Enablei1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:"
			+ "Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopyi146e18";

	static File write(File home, String path, String content) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static <T> List<T> all(Component c, Class<T> type, List<T> l) {
		if (type.isInstance(c))
			l.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				all(k, type, l);
		return l;
	}

	/** clicks the panel's button with the mouse, as only mouse clicks reach it, and closes the summary */
	static void click(final JButton b) throws Exception {
		SwingUtilities.invokeLater(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false)));
		for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(50))
			for (final Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog && !all(w, JOptionPane.class, new ArrayList<JOptionPane>()).isEmpty()) {
					SwingUtilities.invokeAndWait(() -> w.dispose());
					return;
				}
		fail("no summary");
	}

	/** opens the window with user.home set to home and returns its Applications tab */
	static Container open(File home) throws Exception {
		int rcport;
		try (ServerSocket ss = new ServerSocket(0)) {
			rcport = ss.getLocalPort();
		}
		File cfg = write(home, "ems.cfg", "locale en_US\nrcport " + rcport + "\n");

		ClassLoader cl = freshLoader();
		String was = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			Class.forName("emsgui", true, cl).getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "--nowizard", "--configfile=" + cfg });
		} finally {
			System.setProperty("user.home", was);
		}
		Container panel = null;
		for (Frame f : Frame.getFrames())
			for (Container c : all(f, Container.class, new ArrayList<Container>()))
				if (c.getClass().getName().equals(LinWizardPanel.class.getName()) && c.getClass().getClassLoader() == cl)
					panel = c;
		assertNotNull(panel);
		return panel;
	}

	@Test
	public void pointsEachApplicationAtTheLocalPortsAndPutsItBack() throws Exception {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
		File home = Files.createTempDirectory("home").toFile();
		write(home, ".mozilla/firefox/profiles.ini", "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abcd1234.default\n");
		String prefs = "user_pref(\"browser.startup.homepage\", \"about:blank\");\n";
		File ff = write(home, ".mozilla/firefox/abcd1234.default/prefs.js", prefs);
		String yahoo = "UseHttp 0\nProxyType 0\nHttpProxyHost \"\"\nHttpProxyPort 0\n";
		File ym = write(home, ".ymessenger/preferences", yahoo);
		String azureus = "d12:Default.Dir4:/tmpi227e2:ID20:abcdefghijklmnopqrstuv:MyTorrents.SplitAti146e18:Colors.warning.redi1ee";
		File az = write(home, ".Azureus/azureus.config", azureus);
		String amule = "[Proxy]\nProxyEnableProxy=0\nProxyType=0\nProxyName=\nProxyPort=0\n[eMule]\nMaxConnections=500\n";
		File am = write(home, ".aMule/amule.conf", amule);
		Container panel = open(home);
		final Window window = SwingUtilities.getWindowAncestor(panel);
		try {
			final List<JCheckBox> boxes = all(panel, JCheckBox.class, new ArrayList<JCheckBox>());
			final List<JRadioButton> radios = all(panel, JRadioButton.class, new ArrayList<JRadioButton>());
			JButton ok = all(panel, JButton.class, new ArrayList<JButton>()).get(0);
			// Firefox, Yahoo, Azureus, aMule; the DC++ box is never enabled
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < 4; i++)
					boxes.get(i).setSelected(true);
			});
			for (int i = 0; i < 4; i++)
				assertTrue(boxes.get(i).isEnabled());
			assertTrue(radios.get(0).isSelected());
			click(ok);

			String p = read(ff);
			assertTrue(p, p.startsWith(prefs));
			for (String s : new String[] { "\"network.proxy.type\", 1", "\"network.proxy.http\", \"127.0.0.1\"",
					"\"network.proxy.http_port\", 8080", "\"network.proxy.ssl\", \"127.0.0.1\"", "\"network.proxy.ssl_port\", 8080",
					"\"network.proxy.socks\", \"127.0.0.1\"", "\"network.proxy.socks_port\", 1080" })
				assertTrue(p, p.contains(s));
			assertEquals("UseHttp 1\nProxyType 1\nHttpProxyHost \"localhost\"\nHttpProxyPort 8080\n", read(ym));
			assertEquals(azureus.replace("i146e18", AZUREUS_PROXY), read(az));
			assertEquals("[Proxy]\nProxyEnableProxy=1\nProxyType=3\nProxyName=localhost\nProxyPort=1080\n[eMule]\nMaxConnections=2\n", read(am));
			File backups = new File(home, "yf/backup");
			List<String> b = new ArrayList<String>(Arrays.asList(backups.list()));
			Collections.sort(b);
			assertEquals(Arrays.asList("amule.conf.bak", "azureus.config.bak", "preferences.bak", "prefs.js.bak"), b);

			SwingUtilities.invokeAndWait(() -> radios.get(1).setSelected(true));
			click(ok);
			assertEquals(prefs, read(ff));
			assertEquals(yahoo, read(ym));
			assertEquals(azureus, read(az));
			assertEquals(amule, read(am));
			assertEquals(0, backups.list().length);
		} finally {
			SwingUtilities.invokeAndWait(() -> window.dispose());
		}
	}

	/** a profile folder name of another length than 16, and an Azureus config with the ".2:ID20:" form */
	@Test
	public void shortProfileFolderAndDotFormAzureus() throws Exception {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
		File home = Files.createTempDirectory("home").toFile();
		write(home, ".mozilla/firefox/profiles.ini", "[Profile0]\nName=default\nIsRelative=1\nPath=xyz.default\n");
		File ff = write(home, ".mozilla/firefox/xyz.default/prefs.js", "user_pref(\"browser.startup.homepage\", \"about:blank\");\n");
		String azureus = "d12:Default.Dir4:/tmp.2:ID20:abcdefghijklmnopqrstuv:MyTorrents.SplitAti146e18:Colors.warning.redi1ee";
		File az = write(home, ".Azureus/azureus.config", azureus);
		Container panel = open(home);
		final List<JCheckBox> boxes = all(panel, JCheckBox.class, new ArrayList<JCheckBox>());
		try {
			// Firefox and Azureus
			SwingUtilities.invokeAndWait(() -> {
				boxes.get(0).setSelected(true);
				boxes.get(2).setSelected(true);
			});
			click(all(panel, JButton.class, new ArrayList<JButton>()).get(0));
			assertTrue(read(ff), read(ff).contains("\"network.proxy.socks_port\", 1080"));
			assertEquals(azureus.replace("i146e18", AZUREUS_PROXY), read(az));
		} finally {
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel).dispose());
		}
	}
}
