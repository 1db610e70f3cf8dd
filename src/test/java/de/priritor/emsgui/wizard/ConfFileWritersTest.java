package de.priritor.emsgui.wizard;

import static de.priritor.emsgui.wizard.LinWizardPanelTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Windows Applications tab's file writers on files, called as WizardPanel calls them: the install
 * folders come from the registry replacement's file, the profile folders (from AppData) are given.
 * The program's classes are loaded anew, so the registry file and user.home are this run's own.
 */
public class ConfFileWritersTest {

	ClassLoader cl;

	Object writer(String name) throws Exception {
		return cl.loadClass("de.priritor.emsgui.wizard." + name).getConstructor(cl.loadClass("de.priritor.emsgui.EMSGUI"))
				.newInstance((Object) null);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void eachWriterPointsItsFileAtTheLocalSocksPort() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		String apps = home + "/Programs";
		File reg = write(home, "registry.reg", String.join("\n",
				"[HKEY_CURRENT_USER\\Software\\ByteLinker\\BitSpirit]", "\"AppPath\"=\"" + apps + "/BitSpirit\"",
				"[HKEY_CURRENT_USER\\Software\\eMule]", "\"Install Path\"=\"" + apps + "/eMule\"",
				"[HKEY_LOCAL_MACHINE\\SOFTWARE\\DC++]", "\"Install_Dir\"=\"" + apps + "/DC++\"",
				"[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BitComet]",
				"\"UninstallString\"=\"" + apps + "/BitComet/uninst.exe\"",
				"[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\mIRC]",
				"\"UninstallString\"=\"\\\"" + apps + "/mIRC/mirc.exe\\\" -uninst.exe\"", ""));
		String prefs = "user_pref(\"browser.startup.homepage\", \"about:blank\");\n";
		File ff = write(home, "AppData/Mozilla/Firefox/Profiles/abcd1234.default/prefs.js", prefs);
		String azureus = "d12:Default.Dir4:/tmpi227e2:ID20:abcdefghijklmnopqrstuv:MyTorrents.SplitAti146e18:Colors.warning.redi1ee";
		File az = write(home, "AppData/Azureus/azureus.config", azureus);
		File bs = write(home, "Programs/BitSpirit/proxy.ini", "[Proxy]\nProxy = 0\n");
		File em = write(home, "Programs/eMule/config/preferences.ini",
				"[eMule]\nProxyEnableProxy=0\nProxyType=0\nProxyName=\nProxyPort=0\nCommitFiles=1\n");
		File dc = write(home, "Programs/DC++/DCPlusPlus.xml", "<DCPlusPlus><Settings>\n</Settings></DCPlusPlus>\n");
		File bc = write(home, "Programs/BitComet/BitComet.xml", "<BitComet><Settings>\n</Settings></BitComet>\n");
		File mi = write(home, "Programs/mIRC/mirc.ini", "[mirc]\nnick=me\n[socks]\nenabled=no\nhostname=\nport=0\nmethod=1\ndccs=no\nuseip=no\n[language]\ncode=en\n");
		String backup = home + "/yf/backup";

		cl = freshLoader();
		String was = System.getProperty("user.home");
		String regWas = System.setProperty("registry.file", reg.getPath());
		System.setProperty("user.home", home.getPath());
		try {
			call(writer("ConfFileWriter_Firefox"), "changeSetup", backup, ff.getParent(), "prefs.js.bak", "prefs.js");
			call(writer("ConfFileWriter_Azureus"), "changeSetup", backup, az.getParent(), "azureus.config.bak", "azureus.config");
			Object w = writer("ConfFileWriter_BitSpirit");
			String dir = (String) call(w, "printInstDirectory", "HKEY_CURRENT_USER/Software/ByteLinker/BitSpirit", "AppPath");
			call(w, "changeSetup", backup, dir, "proxy.ini.bak", "proxy.ini");
			w = writer("ConfFileWriter_Emule");
			dir = (String) call(w, "printInstDirectory", "HKEY_CURRENT_USER/Software/eMule", "Install Path");
			call(w, "changeSetup", backup, dir + File.separator + "config", "preferences.ini.bak", "preferences.ini");
			w = writer("ConfFileWriter_DCPP");
			dir = (String) call(w, "printInstDirectory", "HKEY_LOCAL_MACHINE/SOFTWARE/DC++", "Install_Dir");
			call(w, "changeSetup", backup, dir, "DCPlusPlus.xml.bak", "DCPlusPlus.xml");
			String uninstall = "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/";
			w = writer("ConfFileWriter_BitComet");
			dir = (String) call(w, "printInstDirectory", uninstall + "BitComet", "UninstallString");
			call(w, "changeSetup", backup, dir, "BitComet.xml.bak", "BitComet.xml");
			w = writer("ConfFileWriter_mIRC");
			dir = (String) call(w, "printInstDirectory", uninstall + "mIRC", "UninstallString");
			call(w, "changeSetup", backup, dir, "mirc.ini.bak", "mirc.ini");
		} finally {
			System.setProperty("user.home", was);
			if (regWas != null)
				System.setProperty("registry.file", regWas);
			else
				System.clearProperty("registry.file");
		}

		String p = read(ff);
		assertTrue(p, p.startsWith(prefs) && p.contains("\"network.proxy.socks\", \"127.0.0.1\"")
				&& p.contains("\"network.proxy.socks_port\", 1080") && p.contains("\"network.proxy.http_port\", 8080"));
		assertEquals(azureus.replace("i146e18", AZUREUS_PROXY), read(az));
		assertTrue(read(bs), read(bs).startsWith("[Your_Freedom]\nProxy = 3\nResolve = 1\nServer = 127.0.0.1\nPort = 1080\n"));
		assertEquals("[eMule]\nProxyEnableProxy=1\nProxyType=3\nProxyName=localhost\nProxyPort=1080\nCommitFiles=2\n", read(em));
		assertEquals("<DCPlusPlus><Settings>\n<SocksServer type=\"string\">localhost</SocksServer><ConnectionType type=\"int\">2</ConnectionType>"
				+ "<SocksPort type=\"int\">1080</SocksPort><SocksResolve type=\"int\">1</SocksResolve></Settings></DCPlusPlus>\n", read(dc));
		assertEquals("<BitComet><Settings>\n<ProxyServer>localhost</ProxyServer><ProxyType>3</ProxyType><ProxyPort>1080</ProxyPort>"
				+ "<SocketStartIntervalMs>10000</SocketStartIntervalMs></Settings></BitComet>\n", read(bc));
		assertEquals("[mirc]\nnick=me\n[socks]\nenabled=yes\nhostname=localhost\nport=1080\nmethod=4\ndccs=yes\nuseip=yes\n[language]\ncode=en\n",
				read(mi));
		String[] b = new File(backup).list();
		Arrays.sort(b);
		assertEquals(Arrays.asList("BitComet.xml.bak", "DCPlusPlus.xml.bak", "azureus.config.bak", "mirc.ini.bak",
				"preferences.ini.bak", "prefs.js.bak", "proxy.ini.bak"), Arrays.asList(b));
	}

	/**
	 * Files the writers meet less often: a [socks] section that lacks keys another section has, a
	 * BitComet file written a second time, an Azureus config with the ".2:ID20:" form.
	 */
	@Test
	public void partialSocksSectionSecondRunAndDotFormAzureus() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		File mi = write(home, "mIRC/mirc.ini", "[mirc]\nnick=me\nport=6667\n[socks]\nenabled=no\n[language]\ncode=en\n");
		File bc = write(home, "BitComet/BitComet.xml", "<BitComet><Settings>\n</Settings></BitComet>\n");
		String azureus = "d12:Default.Dir4:/tmp.2:ID20:abcdefghijklmnopqrstuv:MyTorrents.SplitAti146e18:Colors.warning.redi1ee";
		File az = write(home, "Azureus/azureus.config", azureus);
		String backup = home + "/yf/backup";

		cl = freshLoader();
		String was = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			call(writer("ConfFileWriter_mIRC"), "changeSetup", backup, mi.getParent(), "mirc.ini.bak", "mirc.ini");
			for (int i = 0; i < 2; i++)
				call(writer("ConfFileWriter_BitComet"), "changeSetup", backup, bc.getParent(), "BitComet.xml.bak", "BitComet.xml");
			call(writer("ConfFileWriter_Azureus"), "changeSetup", backup, az.getParent(), "azureus.config.bak", "azureus.config");
		} finally {
			System.setProperty("user.home", was);
		}

		String m = read(mi);
		assertTrue(m, m.startsWith("[mirc]\nnick=me\nport=6667\n[socks]\n") && m.endsWith("\n[language]\ncode=en\n"));
		for (String line : new String[] { "enabled=yes", "hostname=localhost", "port=1080", "method=4", "dccs=yes", "useip=yes" })
			assertTrue(m, m.contains("\n" + line + "\n"));
		assertEquals("<BitComet><Settings>\n<ProxyServer>localhost</ProxyServer><ProxyType>3</ProxyType><ProxyPort>1080</ProxyPort>"
				+ "<SocketStartIntervalMs>10000</SocketStartIntervalMs></Settings></BitComet>\n", read(bc));
		assertEquals(azureus.replace("i146e18", AZUREUS_PROXY), read(az));
	}
}
