package de.priritor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

	static String logged(Log log, LogFacilityStdOut lfs) {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			log.add(lfs);
			log.debug("d");
			log.info("i");
			log.notice("n");
			log.warn("w");
			log.error("e");
		} finally {
			System.setOut(old);
		}
		// level names may be translated by an EMS made earlier in this JVM
		return bos.toString().replace(System.lineSeparator(), "|").replace(Log.lstr[Log.LEVEL_WARN], "WARN")
			.replace(Log.lstr[Log.LEVEL_NOTICE], "NOTICE").replace(Log.lstr[Log.LEVEL_ERROR], "ERROR");
	}

	@Test
	public void stdOutPrintsAtAndAboveItsLevel() {
		// console mode: the log level option goes to the facility
		LogFacilityStdOut lfs = new LogFacilityStdOut(false);
		lfs.setMinLevel(Log.LEVEL_WARN);
		assertEquals("WARN: w|ERROR: e|", logged(new Log(), lfs));

		// without its own level it follows the Log's
		Log log = new Log();
		log.setMinLevel(Log.LEVEL_NOTICE);
		assertEquals("NOTICE: n|WARN: w|ERROR: e|", logged(log, new LogFacilityStdOut(false)));
	}
}
