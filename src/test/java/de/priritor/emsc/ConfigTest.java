package de.priritor.emsc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.priritor.ems.VoucherCode;

import org.junit.Test;

public class ConfigTest {
	static List<String> lines(String s) {
		List<String> l = new ArrayList<String>(Arrays.asList(s.split("\n")));
		java.util.Collections.sort(l);
		return l;
	}

	@Test
	public void readChangeSaveReadBack() throws Exception {
		File f = File.createTempFile("ems", ".cfg");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("# comment\nusername test\npassword secret\n"
			+ "portforward 8080:www.example.net:80\n"
			+ "portforward 2222::22\n"
			+ "sipforward 5060:sip.example.net:5061\n"
			+ "portaccept 8022:::1:22\n"
			+ "vm_code K7HD2QX;E;86400;1900000000000;1\n"
			+ "server_criterion europe 10\n"
			+ "server_criterion p2p 0\n");
		w.close();

		// as emsgui does with --configfile
		Config c = Config.readConfig(f.getPath());
		assertEquals(2, c.pf.length);
		assertEquals(8080, c.pf[0].localport);
		assertEquals("www.example.net", c.pf[0].remotehost);
		assertEquals(80, c.pf[0].remoteport);
		assertEquals("", c.pf[1].remotehost); // the server itself
		assertEquals(22, c.pf[1].remoteport);
		assertEquals("sip.example.net", c.sf[0].remotehost);
		assertEquals(5061, c.sf[0].remoteport);
		assertEquals(8022, c.pa[0].remoteport);
		assertEquals("::1", c.pa[0].localhost);
		assertEquals(22, c.pa[0].localport);
		assertEquals(10, c.getServerCriterion("europe").value);
		assertEquals(0, c.getServerCriterion("p2p").value);
		assertEquals("secret", c.getString("password"));

		c.gpParseLine("portforward 9090:10.0.0.1:3128");
		c.gpParseLine("server_criterion load 8");
		c.gpParseLine("vm_code P4MZ81C");
		c.setParam("password", "n3w pass");
		assertTrue(c.saveAndPublish());

		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertFalse(text.contains("n3w"));
		assertTrue(text.matches("(?s).*\npassword ~[^\n]+~\n.*"));

		Config d = Config.readConfig(f.getPath());
		assertEquals(lines(c.prepareSave()), lines(d.prepareSave()));
		assertEquals("n3w pass", d.getString("password"));
		assertEquals(3, d.pf.length);
		assertEquals("10.0.0.1", d.pf[2].remotehost);
		assertEquals(3128, d.pf[2].remoteport);
		assertEquals("::1", d.pa[0].localhost);
		assertEquals(8, d.getServerCriterion("load").value);
		assertEquals(10, d.getServerCriterion("europe").value);
		ArrayList vm = d.getArrayList("vm_code");
		assertEquals(2, vm.size());
		assertEquals(86400, ((VoucherCode) vm.get(0)).getDuration());
		assertEquals("P4MZ81C", ((VoucherCode) vm.get(1)).getCode());
	}

	/** a malformed number spoils only its own line */
	@Test
	public void aBadLineKeepsTheOtherSettings() throws Exception {
		File f = File.createTempFile("ems", ".cfg");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList("username test", "tunnelport abc", "portforward 8080:www.example.net:80"));
		Config c = Config.readConfig(f.getPath());
		assertEquals("test", c.getString("username"));
		assertEquals(1, c.pf.length);
		assertEquals("www.example.net", c.pf[0].remotehost);
	}
}
