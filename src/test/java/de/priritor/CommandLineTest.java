package de.priritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class CommandLineTest {

	/** some of the options emsgui declares, the same way */
	static CommandLine emsguiCommandLine(String... argv) {
		CommandLine cl = new CommandLine(argv);
		cl.add(new CommandLineArg("help", "help", 'h', Boolean.class, Boolean.valueOf(false)));
		cl.add(new CommandLineArg("version", "version", 'v', Boolean.class, Boolean.valueOf(false)));
		cl.add(new CommandLineArg("nogui", "nogui", 0, Boolean.class, Boolean.valueOf(false)));
		cl.add(new CommandLineArg("start", "start", 's', Boolean.class, Boolean.valueOf(false)));
		cl.add(new CommandLineArg("configfile", "configfile", 0, String.class));
		cl.add(new CommandLineArg("dump", "dump", 0, String.class));
		cl.add(new CommandLineArg("lang", "lang", 0, String.class));
		cl.add(new CommandLineArg("log", "log", 'l', Integer.class));
		return cl;
	}

	@Test
	public void parsesLongShortAndBooleanOptions() {
		CommandLine cl = emsguiCommandLine("--configfile=/tmp/e.cfg", "--log", "3", "-s", "--nogui", "--dump");
		assertFalse(cl.parse());
		Map args = cl.getArgs();
		assertEquals("/tmp/e.cfg", args.get("configfile"));
		assertEquals(3, args.get("log"));
		assertEquals(true, args.get("start"));
		assertEquals(true, args.get("nogui"));
		assertEquals("", args.get("dump"));
		assertEquals(false, args.get("help"));
		assertNull(args.get("lang"));
		// the values taken from the following arguments are no remainder
		assertTrue(cl.getRemainder().isEmpty());

		cl = emsguiCommandLine("-sv", "-l", "2", "/lang", "de");
		assertFalse(cl.parse());
		args = cl.getArgs();
		assertEquals(true, args.get("start"));
		assertEquals(true, args.get("version"));
		assertEquals(2, args.get("log"));
		assertEquals("de", args.get("lang"));
	}

	@Test
	public void badOptionsAreReported() {
		CommandLine cl = emsguiCommandLine("--nogui=maybe");
		assertTrue(cl.parse());
		assertEquals("boolean argument --nogui does not accept value maybe", cl.getProblem());

		cl = emsguiCommandLine("--log=lots");
		assertTrue(cl.parse());

		// an unknown letter among combined short flags
		cl = emsguiCommandLine("-sz");
		assertTrue(cl.parse());
		assertEquals("unknown argument \"z\"", cl.getProblem());
	}
}
