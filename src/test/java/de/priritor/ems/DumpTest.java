package de.priritor.ems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import de.priritor.Log;

public class DumpTest {

	@Test
	public void writesLogAndDataToItsFile() throws Exception {
		File f = File.createTempFile("dump", ".log");
		f.deleteOnExit();
		Dump dump = new Dump(f.getPath());
		Log log = new Log();
		log.setMinLevel(Log.LEVEL_ERROR);
		log.add(dump);
		log.debug("starting");
		dump.dump("DNS raw", "ABC".getBytes("US-ASCII"));
		dump.close();
		String text = new String(Files.readAllBytes(f.toPath()), "US-ASCII");
		assertTrue(text, text.contains("LOG 0: starting"));
		assertTrue(text, text.contains("DNS raw"));
		assertTrue(text, text.contains("414243"));
	}

	@Test
	public void unwritableFileIsNotWorking() {
		assertFalse(new Dump("/nonexistent-dir/dump.log").isWorking());
	}
}
