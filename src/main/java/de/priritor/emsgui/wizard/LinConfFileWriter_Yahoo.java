package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains the necessary objects to manipulate
 * the Yahoo Messenger preferences file.
 */

public class LinConfFileWriter_Yahoo  extends LinuxConfFileWriter{
		
	public LinConfFileWriter_Yahoo(EMSGUI mainobject) {
		super(mainobject);
	}

	/* 
	 * Yahoo auf Linux -> 1 Datei
	 * Konfigurationsdatei liegt in 
	 * - LinTestPath (~/.ymessenger/preferences)
	 */
	
	static final String ConfigFileName = "preferences";
	static final String BackupFileName = "preferences.bak";
	static final String LinTestPath = homeDir + File.separator + ".ymessenger";

	
	/** 
	 * Methods: changeSetup
	 * 
	 * changeSetup changes the Setup of Yahoo Messenger, so that it can work with resolution.
	 * It works in three steps:
	 * 1) make a Backup.
	 * 2) read in the file, so that the strings can be changed.
	 * 3) write the file back to his original location.
	 * 
	 * @param ShortBackupPathName
	 * @param LinTestPath
	 * @param BackupFileName
	 * @param ConfigFileName
	 * 
	 * @return void
	 */
	
	public void changeSetup(String ShortBackupPathName, String LinTestPath, String BackupFileName, String ConfigFileName) {
		// 1. Eingabe Daten fuehren	
		// 2. auf dem Teil arbeiten
		try {
			String fullConfPath = LinTestPath + File.separator + ConfigFileName;
			// The backup is made before the file is read, so the original is preserved even if a
			// later step fails.
			backupOriginal(LinTestPath,ConfigFileName,BackupFileName);
			String yahoo_input = readInConfigFile(fullConfPath);
			
			// Daten ersetzen
			
			// 1. Schritt, Ersetze UseHttp
			// 2. Schritt, Ersetze ProxyType 1
			// 3. Schritt Ersetze HttpProxyHost
			// 4. Schritt Ersetze HttpProxyPort
			Pattern p_yahoo_01 = Pattern.compile("UseHttp.*");
			Matcher m_yahoo_01 = p_yahoo_01.matcher(yahoo_input);
			String yahoo_output_01 = m_yahoo_01.replaceAll("UseHttp 1");
			
			Pattern p_yahoo_02 = Pattern.compile("ProxyType.*");
			Matcher m_yahoo_02 = p_yahoo_02.matcher(yahoo_output_01);
			String yahoo_output_02 = m_yahoo_02.replaceAll("ProxyType 1");
			
			Pattern p_yahoo_03 = Pattern.compile("HttpProxyHost.*");
			Matcher m_yahoo_03 = p_yahoo_03.matcher(yahoo_output_02);
			String yahoo_output_03 = m_yahoo_03.replaceAll("HttpProxyHost \"localhost\"");
			
			Pattern p_yahoo_04 = Pattern.compile("HttpProxyPort.*");
			Matcher m_yahoo_04 = p_yahoo_04.matcher(yahoo_output_03);
			String yahoo_output_04 = m_yahoo_04.replaceAll("HttpProxyPort 8080");
			
			
			createNewConfigFile(fullConfPath,yahoo_output_04);
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
	}
}
