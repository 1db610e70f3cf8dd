package de.priritor.emsc.lang;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class XlateTest {
	@Test
	public void englishTextWithArgumentsAndUnknownKeys() {
		Xlate xl = new Xlate();
		xl.updateLanguage("de");
		assertEquals("Connecting to srv.example failed, trying again.",
			xl.get("SC_FAILED_AGAIN", "srv.example"));
		assertEquals("Your package Basic expires in 2 days, 3 hours and 4 minutes.",
			xl.get("YourPackageWillExpireSoon", "Basic", 2, 3, 4));
		assertEquals("Start connection", xl.get("StartConnection"));
		assertTrue(xl.get("commandlinehelp").contains("--configfile=FILE"));
		// the text is English, whatever was asked for
		assertEquals("en", xl.getLanguage());
		assertEquals("NO_SUCH_KEY", xl.get("NO_SUCH_KEY"));
		assertEquals("NO_SUCH_KEY", xl.get("NO_SUCH_KEY", "x"));
		// an unknown key is its own text: %1..%9, then %a for the tenth argument
		assertEquals("A9 A10", xl.get("%9 %a", new Object[] { "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10" }));
	}

	/** the language selector's entries ("code:name:font") each show a name of their own */
	@Test
	public void eachLanguageOnOfferHasItsOwnName() {
		Set<String> names = new HashSet<String>();
		for (String l : new Xlate().languages())
			assertTrue(l, names.add(l.split(":")[1]));
		assertTrue(names.contains("Русский"));
	}
}
