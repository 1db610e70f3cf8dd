package de.priritor.emsgui;

import static org.junit.Assert.*;

import de.priritor.emsc.Config;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.lang.Xlate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window as emsgui's main opens it under a display (Xvfb on a server), driven through its
 * own buttons and dialogs.
 */
public class EMSGUITest {

	static File dir;
	static File cfg;
	static ServerSocket server;
	static EMSGUI gui;

	interface Edt {
		void run() throws Exception;
	}

	static void edt(final Edt r) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static boolean read(File f, String text) throws Exception {
		return f.exists() && read(f).contains(text);
	}

	/** Runs emsgui's main with a fresh config of its own and returns the window's EMSGUI. */
	static EMSGUI open(String name, String... options) throws Exception {
		return open(name, true, options);
	}

	/** An incomplete config has no password. */
	static EMSGUI open(String name, boolean complete, String... options) throws Exception {
		File c = new File(dir, name);
		List<String> lines = new ArrayList<String>(Arrays.asList("locale en_US", "username u",
				"tunnelhost 127.0.0.1", "tunnelport " + server.getLocalPort(), "protocol https",
				"encryption false", "rcport " + freePort()));
		if (complete)
			lines.add("password p");
		Files.write(c.toPath(), lines);
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.add("--configfile=" + c);
		Class.forName("emsgui").getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
		for (Frame f : Frame.getFrames()) {
			StatusPanel sp = find(f, StatusPanel.class);
			if (sp != null && c.getPath().equals(sp.emsgui.ems.config.filename))
				return sp.emsgui;
		}
		fail("no window for " + c);
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return (T) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type);
				if (t != null)
					return t;
			}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		for (Component k : c.getComponents())
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The visible window that holds a component of that type, waited for. */
	static <T extends Component> T shown(Class<T> type, long ms) throws Exception {
		for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isVisible() && find(w, type) != null)
					return find(w, type);
		return null;
	}

	/**
	 * Presses accept of an edit dialog whose input is invalid: the InputValidator's error pops up
	 * instead; it is closed here. Returns whether it came.
	 */
	static boolean refused(final Runnable accept) throws Exception {
		SwingUtilities.invokeLater(accept);
		for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(50))
			for (final Window w : Window.getWindows())
				if (w.isVisible() && w instanceof Dialog && gui.xl.get("IV_WRONG_INPUT").equals(((Dialog) w).getTitle())) {
					edt(() -> w.setVisible(false));
					return true;
				}
		return false;
	}

	@BeforeClass
	public static void openWindow() throws Exception {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
		dir = Files.createTempDirectory("emsgui").toFile();
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(30000);
		gui = open("ems.cfg", "--nowizard");
		cfg = new File(gui.ems.config.filename);
	}

	@AfterClass
	public static void close() throws Exception {
		if (server != null)
			server.close();
	}

	/** The tabs, as the main window shows them; --noappwizard drops "Applications". */
	@Test
	public void mainWindowShowsItsTabs() throws Exception {
		assertTrue(gui.window.isVisible());
		List<String> tabs = new ArrayList<String>(Arrays.asList(gui.xl.get("Status"), gui.xl.get("Streams"),
				gui.xl.get("AccountProfile"), gui.xl.get("Ports"), gui.xl.get("Messages"), gui.xl.get("Vouchers"),
				gui.xl.get("Applications"), gui.xl.get("About")));
		// small screens get no application wizard
		if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getHeight() < 535)
			tabs.remove(gui.xl.get("Applications"));
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < gui.tp.getTabCount(); i++)
			shown.add(gui.tp.getTitleAt(i));
		assertEquals(tabs, shown);
		assertNotNull(gui.sp.bu.bm);
		assertNotNull(gui.sp.bd.bm);

		EMSGUI other = open("noapp.cfg", "--nowizard", "--noappwizard");
		tabs.remove(gui.xl.get("Applications"));
		shown.clear();
		for (int i = 0; i < other.tp.getTabCount(); i++)
			shown.add(other.tp.getTitleAt(i));
		assertEquals(tabs, shown);
		edt(() -> other.window.dispose());
	}

	/** An incomplete config brings up the set-up Wizard, unless --nowizard is given. */
	@Test
	public void wizardOpensOnAnIncompleteConfig() throws Exception {
		EMSGUI quiet = open("nowizard.cfg", false, "--nowizard");
		assertNull(quiet.sp.wizard);
		assertFalse(quiet.sp.b_start.isEnabled());
		EMSGUI other = open("incomplete.cfg", false);
		assertNotNull(other.sp.wizard);
		assertTrue(other.sp.wizard.isVisible());
		edt(() -> {
			quiet.window.dispose();
			other.sp.wizard.dispose();
			other.window.dispose();
		});
	}

	/** Start connects to the configured server, restart connects again, stop ends it. */
	@Test
	public void statusButtonsStartRestartAndStop() throws Exception {
		final StatusPanel sp = gui.sp;
		assertFalse(sp.b_restart.isEnabled());
		edt(() -> sp.b_start.doClick());
		Socket first = server.accept();
		Socket second = null;
		try {
			assertNotNull(gui.ems.c);
			assertTrue(sp.b_restart.isEnabled());
			edt(() -> sp.b_restart.doClick());
			second = server.accept();
			edt(() -> sp.b_start.doClick());
			assertNull(gui.ems.c);
			assertEquals(0, sp.lastConnectionState);
			assertFalse(sp.b_restart.isEnabled());
			assertTrue(sp.b_configure.isEnabled());
		} finally {
			first.close();
			if (second != null)
				second.close();
		}
	}

	/** Configure opens the settings window with its tabs; save writes each tab's fields. */
	@Test
	public void settingsWindowSavesTheConfig() throws Exception {
		edt(() -> gui.sp.b_configure.doClick());
		final ConfWindow cw = gui.sp.confwindow;
		assertNotNull(cw);
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < cw.confpane.getTabCount(); i++)
			tabs.add(cw.confpane.getTitleAt(i));
		assertEquals(Arrays.asList(gui.xl.get("CW_ServerConnection"), gui.xl.get("CW_Settings"),
				gui.xl.get("CW_ServerSelection"), gui.xl.get("CW_AccountInformation"),
				gui.xl.get("CW_ProxySettings"), gui.xl.get("CW_OpenVPNSettings")), tabs);
		edt(() -> {
			cw.confconn.ctf_tp.setText("4433");
			cw.confconn.cc_proto.setSelectedItem("UDP");
			cw.confsettings.cef_np.setSelected(true);
			cw.confproxy.ctf_ph.setText("proxy.test");
			cw.confproxy.ctf_pp.setText("3128");
			cw.sae.doClick();
		});
		String c = read(cfg);
		try {
			assertTrue(c, c.contains("\ntunnelport 4433\n"));
			assertTrue(c, c.contains("\nprotocol udp\n"));
			assertTrue(c, c.contains("\ndont_show_popups true\n"));
			assertTrue(c, c.contains("\nproxyhost proxy.test\n"));
			assertTrue(c, c.contains("\nproxyport 3128\n"));
			assertNull(gui.sp.confwindow);
			assertFalse(cw.isDisplayable());
			// the Wizard's ftp is kept by a save without changes
			gui.ems.config.setString("protocol", "ftp");
			edt(() -> gui.sp.b_configure.doClick());
			edt(() -> gui.sp.confwindow.sae.doClick());
			assertTrue(read(cfg), read(cfg).contains("\nprotocol ftp\n"));
			// a proxy host cleared behind the open window, refreshed, then typed in again is saved
			edt(() -> gui.sp.b_configure.doClick());
			final ConfProxy proxy = gui.sp.confwindow.confproxy;
			gui.ems.config.setParam("proxyhost", null);
			edt(() -> {
				proxy.refresh();
				proxy.ctf_ph.setText("proxy.test");
				gui.sp.confwindow.sae.doClick();
			});
			assertEquals("proxy.test", gui.ems.config.getString("proxyhost"));
		} finally {
			// back to what the other tests connect with
			Config config = gui.ems.config;
			config.setInt("tunnelport", server.getLocalPort());
			config.setString("protocol", "https");
			config.setParam("proxyhost", null);
			config.saveAndPublish();
		}
	}

	/** The account tab's language list leaves out a language whose font is "long". */
	@Test
	public void languageChooserStoresTheCodeOfTheLanguageChosen() throws Exception {
		final Xlate xl = gui.xl;
		final Config config = gui.ems.config;
		final String locale = config.getString("locale");
		final boolean popups = config.dont_show_popups;
		gui.xl = new Xlate() {
			public String[] languages() {
				return new String[] { "de:Deutsch:long", "en:English:", "ru:Russian:" };
			}

			public String get(String key) {
				return xl.get(key);
			}
		};
		config.dont_show_popups = true;
		config.setParam("locale", "ru");
		try {
			final ConfLangChooser[] lc = new ConfLangChooser[1];
			edt(() -> lc[0] = new ConfLangChooser(config, "locale", gui));
			assertEquals(Integer.valueOf(2), lc[0].getSelectedItem());
			assertFalse(lc[0].updateConfig());
			JLabel row = (JLabel) lc[0].getRenderer().getListCellRendererComponent(new JList(), 2, 1, false, false);
			assertEquals("Russian", row.getText());
			edt(() -> lc[0].setSelectedIndex(0));
			assertTrue(lc[0].updateConfig());
			assertEquals("en", config.getString("locale"));
		} finally {
			gui.xl = xl;
			config.dont_show_popups = popups;
			config.setParam("locale", locale);
		}
	}

	/** The port-forward dialog adds, changes and removes entries; a bad port is refused. */
	@Test
	public void portForwardsAreAddedChangedAndRemoved() throws Exception {
		final PortsPanel pop = gui.pop;
		edt(() -> pop.pf_add.doClick());
		final ConfEditPortForward add = pop.epf;
		edt(() -> {
			add.tf_lp.setText("99999");
			add.tf_rh.setText("127.0.0.1");
			add.tf_rp.setText("80");
		});
		assertTrue(refused(() -> add.accept.doClick()));
		assertFalse(add.accepted);
		// digits beyond the int range are out of bounds as well
		edt(() -> add.tf_lp.setText("99999999999"));
		assertTrue(refused(() -> add.accept.doClick()));
		edt(() -> {
			add.tf_lp.setText("2001");
			add.accept.doClick();
		});
		assertEquals(1, pop.pf_tm.getRowCount());
		assertTrue(read(cfg).contains("\nportforward "));

		edt(() -> {
			pop.pf_t.setRowSelectionInterval(0, 0);
			pop.pf_edit.doClick();
			pop.epf.tf_rp.setText("81");
			pop.epf.accept.doClick();
		});
		assertEquals(81, pop.pf_tm.getValueAt(0, 2));
		assertEquals(81, ((PortForward) gui.ems.config.getArrayList("portforward").get(0)).remoteport);

		edt(() -> {
			pop.pf_t.setRowSelectionInterval(0, 0);
			pop.pf_remove.doClick();
		});
		assertEquals(0, pop.pf_tm.getRowCount());
		assertFalse(read(cfg).contains("\nportforward "));
	}

	@Test
	public void portAcceptsAreAddedChangedAndRemoved() throws Exception {
		final PortsPanel pop = gui.pop;
		edt(() -> pop.pa_add.doClick());
		final ConfEditPortAccept add = pop.epa;
		edt(() -> {
			add.tf_rp.setText("80x");
			add.tf_lh.setText("127.0.0.1");
			add.tf_lp.setText("8000");
		});
		assertTrue(refused(() -> add.accept.doClick()));
		edt(() -> {
			add.tf_rp.setText("80");
			add.accept.doClick();
		});
		assertEquals(1, pop.pa_tm.getRowCount());
		assertTrue(read(cfg).contains("\nportaccept "));

		edt(() -> {
			pop.pa_t.setRowSelectionInterval(0, 0);
			pop.pa_edit.doClick();
			pop.epa.tf_lp.setText("8001");
			pop.epa.accept.doClick();
		});
		assertEquals(8001, pop.pa_tm.getPortAccept(0).localport);
		assertEquals(8001, gui.ems.config.pa[0].localport);

		edt(() -> {
			pop.pa_t.setRowSelectionInterval(0, 0);
			pop.pa_remove.doClick();
		});
		assertEquals(0, pop.pa_tm.getRowCount());
		assertFalse(read(cfg).contains("\nportaccept "));
	}

	@Test
	public void sipForwardsAreAddedChangedAndRemoved() throws Exception {
		final PortsPanel pop = gui.pop;
		edt(() -> pop.sf_add.doClick());
		final ConfEditSIPForward add = pop.esf;
		// local SIP ports start at 1024
		edt(() -> {
			add.tf_lp.setText("506");
			add.tf_rh.setText("sip.test");
			add.tf_rp.setText("5060");
		});
		assertTrue(refused(() -> add.accept.doClick()));
		edt(() -> {
			add.tf_lp.setText("5062");
			add.accept.doClick();
		});
		assertEquals(1, pop.sf_tm.getRowCount());
		assertTrue(read(cfg).contains("\nsipforward "));

		edt(() -> {
			pop.sf_t.setRowSelectionInterval(0, 0);
			pop.sf_edit.doClick();
			pop.esf.tf_rh.setText("sip2.test");
			pop.esf.accept.doClick();
		});
		assertEquals("sip2.test", pop.sf_tm.getSIPForward(0).remotehost);
		assertEquals("sip2.test", gui.ems.config.sf[0].remotehost);

		edt(() -> {
			pop.sf_t.setRowSelectionInterval(0, 0);
			pop.sf_remove.doClick();
		});
		assertEquals(0, pop.sf_tm.getRowCount());
		assertFalse(read(cfg).contains("\nsipforward "));
	}

	static boolean shows(MessagesPanel mp, String text) {
		synchronized (mp.messages) {
			for (Object o : mp.messages)
				if (text.equals(((MessagesPanel.LogEntry) o).message))
					return true;
		}
		return false;
	}

	/** Messages: "clear" empties the list, "save" writes it to the file chosen, with .txt added. */
	@Test
	public void messagesAreClearedAndSaved() throws Exception {
		final MessagesPanel mp = gui.mp;
		gui.ems.log.error("first line");
		for (int i = 0; i < 100 && !shows(mp, "first line"); i++)
			Thread.sleep(50);
		assertTrue(shows(mp, "first line"));
		edt(() -> button(mp, gui.xl.get("MP_Clear")).doClick());
		assertFalse(shows(mp, "first line"));

		gui.ems.log.error("second line");
		for (int i = 0; i < 100 && !shows(mp, "second line"); i++)
			Thread.sleep(50);
		SwingUtilities.invokeLater(() -> button(mp, gui.xl.get("MP_SaveToFile")).doClick());
		final JFileChooser fc = shown(JFileChooser.class, 10000);
		assertNotNull(fc);
		final File log = new File(dir, "messages");
		edt(() -> {
			fc.setSelectedFile(log);
			fc.approveSelection();
		});
		File txt = new File(dir, "messages.txt");
		// written once the chooser's dialog has closed
		for (int i = 0; i < 100 && !read(txt, "second line"); i++)
			Thread.sleep(50);
		String saved = read(txt);
		assertTrue(saved, saved.contains("second line"));
		assertFalse(saved, saved.contains("first line"));
	}

	/** The set-up Wizard takes the proxy from the Windows registry as the library returns it. */
	@Test
	public void wizardReadsTheProxyFromTheRegistry() throws Exception {
		File reg = new File(dir, "registry.reg");
		Files.write(reg.toPath(), Arrays.asList(
				"[HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings]",
				"\"ProxyEnable\"=dword:00000001",
				"\"ProxyServer\"=\"http=web.test:8080;https=secure.test:8443\""));
		System.setProperty("registry.file", reg.getPath());
		final Config c = new Config(new File(dir, "wizard.cfg").getPath());
		c.setString("protocol", "https");
		final Wizard[] w = new Wizard[1];
		edt(() -> w[0] = new Wizard(gui, null, c));
		try {
			w[0].fillInProxyFromRegistry(c);
			assertEquals("secure.test", c.getString("proxyhost"));
			assertEquals(8443, c.getInt("proxyport"));
		} finally {
			edt(() -> w[0].dispose());
		}
	}
}
