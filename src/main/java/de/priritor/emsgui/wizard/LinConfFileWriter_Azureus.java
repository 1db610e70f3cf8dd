package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares Azureus to work with ems-servers and resolution: the configuration
 * file is read in, the proxy entries are changed or added and the result is
 * written back.
 */

public class LinConfFileWriter_Azureus extends LinuxConfFileWriter {
	
	public LinConfFileWriter_Azureus(EMSGUI mainobject) {
		super(mainobject);
	}

	/* 
	 * Azureus auf Linux
	 * Konfigurationsdatei liegt in 
	 * - LinTestPath (~/.Azureus)
	 */

	static final String ConfigFileName = "azureus.config";
	static final String BackupFileName = "azureus.config.bak";
	static final String LinTestPath = homeDir + File.separator + ".Azureus";
	/**
	 * insertProxyEntries hands this entry to zerlege and places the missing proxy entries between the two
	 * parts it returns.
	 */
	static final String searchString = "i146e18:Colors.warning.red";

	
	/**
	 * Returns the first match: "i", one to three digits, "e2:ID20:", any 22 characters, then
	 * ":MyTorrents" and "SplitAt" with any one character between. If nothing matches, m.start()
	 * throws IllegalStateException, which changeSetup catches and prints.
	 */
	public static String getRandomSocksString1(String konf_input) {
		String regex = "i[0-9]{1,3}e2:ID20:.{22}:MyTorrents.SplitAt";

		String content = konf_input;

		// Compile regular expression
		Pattern p = Pattern.compile(regex);

		// Select the responsible data-set
		Matcher m = p.matcher(content);

		// Check for RegEx
		m.find();

		// Cut out the match
		String socksvalue = content.substring(m.start(),m.end());
		return socksvalue;
	}
	
	/**
	 * Same as getRandomSocksString1, but the match must begin with a literal '.' where that method
	 * expects "i<digits>e".
	 */
	public static String getRandomSocksString2(String konf_input) {
		String regex = "[.]2:ID20:.{22}:MyTorrents.SplitAt";

		String content = konf_input;

		// Compile regular expression
		Pattern p = Pattern.compile(regex);

		// Select the responsible data-set
		Matcher m = p.matcher(content);

		// Check for RegEx
		m.find();

		// Cut out the match
		String socksvalue = content.substring(m.start(),m.end());
		return socksvalue;
	}
	
	/**
	 * Only a match that begins with "i227e2:ID20:" is rewritten. For example, "i227e2:ID20:<22
	 * chars>:MyTorrents.SplitAt" becomes "i1e2:ID20:<22 chars>:MyTorrents.SplitAt". Any other
	 * match is returned unchanged.
	 */
	public static String getSocksvalue1(String konf_input) {
		/*
		 * Diese Methode stellt den zufaellig erzeugten ZeichenKetten-Teil 
		 * fuer unsere Socks-verbindung bereit (konfiguration von azureus.config),
		 * also den ID-Teil hinter "i227e2:ID20:".
		 */
		String oldsocksvalue = getRandomSocksString1(konf_input);
				
		System.out.println(oldsocksvalue);
		//Es wird nun ein guter String herausgeschnitten ..
		String socksvalue = "";
		// alles hinter "i227e2:ID20:"
		String rest = oldsocksvalue.substring(12,oldsocksvalue.length());	 
		Pattern p1 = Pattern.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		socksvalue = m1.replaceAll("i1e2:ID20:"+rest);
		System.out.println(socksvalue);
		return socksvalue;
	}
	
	/**
	 * The result differs from the match only where it fits the pattern below; otherwise the match
	 * comes back exactly as read.
	 */
	public static String getSocksvalue2(String konf_input) {
		String oldsocksvalue = getRandomSocksString2(konf_input);
		System.out.println(oldsocksvalue);
		//Es wird nun ein guter String herausgeschnitten ..
		String socksvalue = "";
		String rest = oldsocksvalue.substring(8,oldsocksvalue.length());	 
		Pattern p1 = Pattern.compile("[.]2:ID20:.*:MyTorrents.SplitAt");
		Matcher m1 = p1.matcher(oldsocksvalue);
		socksvalue = m1.replaceAll("i1e2:ID20:"+rest);
		System.out.println(socksvalue);
		return socksvalue;		
	}
	
	/**
	 * Appends one digit for each missing entry, checked from 1 to 5, so test always lists the
	 * digits in ascending order. Exactly one branch below then matches and inserts the missing
	 * pieces in a fixed order. socksvalue is inserted only together with i1e12, that is, when
	 * entry 2 is missing.
	 */
	public static String insertProxyEntries(String konf_input, String socksvalue) {
		int 	test_i227e12;
		int		test_i1e12;			                				
		int		test_i0e17;			                				
		int		test_i1e2;
		int		test_i1e24;
	
		// The constants are bencoded: an integer value "i<n>e" followed by a length-prefixed key.
		// For example, "i1e12:Enable.SOCKS" is the integer 1 followed by the 12-character key
		// "Enable.SOCKS". Each length must equal the character count, or the file no longer
		// parses.
		String 	i227e12		= "i227e12:Enable.Proxy";      					// Socksverbindung aktiv
		String	i1e12		= "i1e12:Enable.SOCKS";			 				// Socksverbindung aktiv		
		String  i0e17		= "i0e17:Proxy.Data.Enable";					 // Socksverbindung aktiv	
		String  i1e2		= "";
		// The same length rule applies inside this string: "9:localhost", "4:1080", "16:Sharing
		// Protocol".
		String  i1e24		= "i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopy";						// Socksverbindung aktiv
			
		String test = "";
		String konf_output ="";
		
		test_i227e12 = konf_input.indexOf("i227e12");
		test_i1e12 = konf_input.indexOf("i1e12");
		test_i0e17 = konf_input.indexOf("i0e17");
		test_i1e2 = konf_input.indexOf("");			// liefert immer 0, Eintrag 4 gilt daher nie als fehlend
		test_i1e24 = konf_input.indexOf("i1e24:Proxy.Data.SOCKS");
		// Jetzt wird ein String zusammengestellt, welcher über die noetigen Veraenderungen berichtet
		// i227e12, i1e12. i0e17, i1e2, i1e24					
		if (test_i227e12 == -1)
			test += "1";
		if (test_i1e12 == -1)
			test += "2";
		if (test_i0e17 == -1)
			test+= "3";
		if (test_i1e2 == -1)
			test += "4";
		if (test_i1e24 == -1)
			test += "5";
		// Jetzt wird die Konfiguration an der Stelle geteilt, an der die fehlenden Einträge eingefügt werden
		String[] strArr1 = zerlege(konf_input, searchString);              		  
		
		// jetzt wird überprüft, welche Einträge fehlen und dementsprechend ergänzt
		
		if (test.equals(""))							// Alles schon vorhanden
			konf_output = strArr1[0]+strArr1[1];
		// test only ever holds the ascending digit strings that are checked here, so i1e2 (an
		// empty string) adds nothing wherever it appears.
		if (test.equals("12345"))						// Alles fehlt							
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue+i0e17+i1e2+i1e24+strArr1[1];						
		if (test.equals("1234"))
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue+i0e17+i1e2		   +strArr1[1];
		if (test.equals("1235"))						
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue+i0e17				 +i1e24+strArr1[1];
		if (test.equals("123"))
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue+i0e17						  +strArr1[1];
		if (test.equals("1245"))						
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue		+i1e2+i1e24+strArr1[1];
		if (test.equals("124"))							
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue		+i1e2				+strArr1[1];
		if (test.equals("125"))						
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue					 +i1e24 +strArr1[1];
		if (test.equals("12"))
			konf_output = strArr1[0]+i227e12+i1e12+socksvalue							   		+strArr1[1];
		if (test.equals("1345"))						
			konf_output = strArr1[0]+i227e12		+i0e17+i1e2+i1e24+strArr1[1];
		if (test.equals("134"))							
			konf_output = strArr1[0]+i227e12		+i0e17+i1e2		  +strArr1[1];
		if (test.equals("135"))						
			konf_output = strArr1[0]+i227e12		+i0e17	  +i1e24+strArr1[1];
		if (test.equals("13"))						
			konf_output = strArr1[0]+i227e12		+i0e17					   	+strArr1[1];

		//=========================================================================================================
		if (test.equals("145"))						
			konf_output = strArr1[0]+i227e12					+i1e2+i1e24+strArr1[1];
		if (test.equals("14"))
			konf_output = strArr1[0]+i227e12					+i1e2		+strArr1[1];
		if (test.equals("15"))						
			konf_output = strArr1[0]+i227e12					 	+i1e24+strArr1[1];
		if (test.equals("1"))
			konf_output = strArr1[0]+i227e12								+strArr1[1];
			
		if (test.equals("2345"))						
			konf_output = strArr1[0]+		i1e12+socksvalue+i0e17+i1e2+i1e24+strArr1[1];						
		if (test.equals("234"))							
			konf_output = strArr1[0]+		i1e12+socksvalue+i0e17+i1e2		  +strArr1[1];
		if (test.equals("235"))						
			konf_output = strArr1[0]+		i1e12+socksvalue+i0e17	  +i1e24+strArr1[1];
		if (test.equals("23"))							
			konf_output = strArr1[0]+		i1e12+socksvalue+i0e17				+strArr1[1];

		//=========================================================================================================
		if (test.equals("245"))						
			konf_output = strArr1[0]+		i1e12+socksvalue		+i1e2+i1e24+strArr1[1];
		if (test.equals("24"))							
			konf_output = strArr1[0]+		i1e12+socksvalue		+i1e2		+strArr1[1];
		if (test.equals("25"))						
			konf_output = strArr1[0]+		i1e12+socksvalue					+i1e24+strArr1[1];
		if (test.equals("2"))							
			konf_output = strArr1[0]+		i1e12+socksvalue							 +strArr1[1];

		//=========================================================================================================
		if (test.equals("345"))						
			konf_output = strArr1[0]+							i0e17+i1e2+i1e24+strArr1[1];						
		if (test.equals("34"))							
			konf_output = strArr1[0]+							i0e17+i1e2		 +strArr1[1];
		if (test.equals("35"))						
			konf_output = strArr1[0]+							i0e17	  +i1e24+strArr1[1];
		if (test.equals("3"))							
			konf_output = strArr1[0]+							i0e17 			+strArr1[1];

		//=========================================================================================================
		if (test.equals("45"))						
			konf_output = strArr1[0]									 +i1e2+i1e24+strArr1[1];
		if (test.equals("4"))
			konf_output = strArr1[0]									  +i1e2		+strArr1[1];
		if (test.equals("5"))						
			konf_output = strArr1[0]									 		   +i1e24+strArr1[1];
	
		// Hier können nun noetige Änderungen oder Löschungen vorgenommen werden
		
		Pattern p_azu_01 = Pattern.compile("i227e12:Enable.Proxy");
		Matcher m_azu_01 = p_azu_01.matcher(konf_output);
		String azu_output_01 = m_azu_01.replaceAll("i227e12:Enable.Proxy");
				
		// An existing but disabled SOCKS flag (0) is switched to 1.
		Pattern p_azu_02 = Pattern.compile("i0e12:Enable.SOCKS");
		Matcher m_azu_02 = p_azu_02.matcher(azu_output_01);
		String azu_output_02 = m_azu_02.replaceAll("i1e12:Enable.SOCKS");
			
		Pattern p_azu_03 = Pattern.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
		Matcher m_azu_03 = p_azu_03.matcher(azu_output_02);
		m_azu_03.replaceAll("");
		
		Pattern p_azu_04 = Pattern.compile("i0e17:Proxy.Data.Enable");
		Matcher m_azu_04 = p_azu_04.matcher(azu_output_02);
		String azu_output_04 = m_azu_04.replaceAll("i0e17:Proxy.Data.Enable");
		
		// The greedy ".*" spans from the first "i1e24:Proxy" to the last warning-colour entry on
		// the same line, because '.' does not match line terminators. Everything in that span is
		// replaced with the fixed SOCKS block.
		Pattern p_azu_05 = Pattern.compile("i1e24:Proxy.*i146e18:Colors.warning.red");
		Matcher m_azu_05 = p_azu_05.matcher(azu_output_04);
		String azu_output_05 = m_azu_05.replaceAll("i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopyi146e18:Colors.warning.red");
		
		// An ID entry with value 0 is set to 1.
		Pattern p_azu_06 = Pattern.compile("i0e2:ID20");
		Matcher m_azu_06 = p_azu_06.matcher(azu_output_05);
		String azu_output_06 = m_azu_06.replaceAll("i1e2:ID20");	

		
		// RÜCKGABE
		return azu_output_06;
	}
	
	/** 
	 * Methods: changeSetup
	 * 
	 * changeSetup changes the Setup of Azureus, so that it can work with resolution.
	 * It works in three steps:
	 * 1) make a Backup.
	 * 2) read in the file, so that the strings can be changed.
	 * 3) write the file back to his original location.
	 * 
	 * @param ShortBackupPathName
	 * @param ShortAppPathName
	 * @param BackupFileName
	 * @param ConfigFileName
	 * 
	 * @return void
	 */
	
	public void changeSetup(String ShortBackupPathName, String ShortAppPathName, String BackupFileName, String ConfigFileName) {

		// The backup is written before anything is read or changed. If neither marker is present,
		// the file is left untouched. If both are present, both branches start from the same
		// original text, and the second write replaces the first. Exceptions are only printed, so
		// the caller cannot tell whether the change succeeded.
		try {
			backupOriginal(ShortAppPathName,ConfigFileName,BackupFileName);
			String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
			String konf_input = readInConfigFile(fullAppPath);
						 	
			 
			 // Sind im String i227e2 oder .2 zu finden?
			 int test_i227e2ID20 = konf_input.indexOf("i227e2:ID20");
			 // Wenn ja, dann wähle diesen Weg
			 int test_2ID20 = konf_input.indexOf(".2:ID20");
			 // Wenn ja, dann wähle diesen Weg
	
			
			if (test_i227e2ID20 != -1) {
				
				//Azureus konfigurieren (1.Fall)
				String socksvalue = getSocksvalue1(konf_input);
				String azukonf = insertProxyEntries(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
				
			}
			if (test_2ID20 != -1) {
				
				//Azureus konfigurieren (2.Fall)
				String socksvalue = getSocksvalue2(konf_input);
				insertProxyEntries(konf_input, socksvalue);
				String azukonf = insertProxyEntries(konf_input, socksvalue);
				createNewConfigFile(fullAppPath, azukonf);
			}
		 }
		 catch (Exception e ) {
		 	 e.printStackTrace();
		 }
		}
	}
