package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lattelib.win.Registry;

/**
 * Points the Kazaa SOCKS settings at a proxy on localhost. It uses the same backup, remove and set
 * sequence as the other registry writers.
 */
public class RegWriterKazaa extends RegistryWriter {



	public RegWriterKazaa(EMSGUI emsgui) {
		super(emsgui);
	}
	    
	/** Name des AppPfades in der Registry (zur Bestimmung des Sicherungspfades und
	 *  zum Erzeugen von Remover-Dateien)
	 *  Wenn der Registrybranch hart codiert wird und nicht per User-Anleitung anpassbar ist,
	 *  entfällt ShortConfPathName und kann gleich auf ShortAppPathName gesetzt werden.
	 */

	final static String ShortAppPathName  =	 "HKEY_CURRENT_USER" +  java.io.File.separator + "Software" + File.separator + "Kazaa" + File.separator +
											"SOCKS";
				        			
	/**
	 * Dateiname des Sicherungsfiles 
	 */
	
	final static String BackupFileName = "kazaa_lite.reg";
	
	/** 
	 * Dateiname der "rm-Datei"
	 */
	
	final static String RemoverFileName = "kazaa_remove.REG";
	
	/**
	 * Dateiname der "set-Datei"
	 */	 
	final static String SetterFileName = "kazaa_set.REG";
	
	/**
	 * Name des AppPfades in der Registry, wenn dieser codiet ist und statisch ohne
	 * Benutzereingabe übergeben wird. Ansonsten gleich dem ShortAppPathName setzen.
	 */	 
	final static String ShortConfPathName = RegWriterKazaa.ShortAppPathName;
	
	/**
	 * Wenn die relevanten Einstellungen nicht in der Registrdatabase, sondern in einer Textdatei
	 * liegen, wird hier der Name der Datei übergeben. Ansonsten ist dieser String leer.
	 */
	final static String ConfigFileName = "";
	
	/**
	 * WinRegTestPath beinhaltet den Namen des Registrypfades, der auf einem Zielsystem
	 * vorhanden sein muss, damit es als Zielsystem für die entsprechende Anwendung in Frage kommt.
	 */			
	final static String WinRegTestPath = "HKEY_CURRENT_USER" + java.io.File.separator + "Software" + java.io.File.separator + "Kazaa" + java.io.File.separator + "Skins";
	/**
	 * Value name checked under WinRegTestPath when deciding whether this system qualifies.
	 */
	final static String WinRegTestValue = "SkinsDir";
	
	
	/**
	 * Setzt die Registry auf Stand VOR einer Änderung zurück und löscht die
	 * angelegten Registrydateien.
	 */
	public void resetSetup() {

		try {
			
			final Registry reg = new Registry();
			// Deleting the whole SOCKS key first means values written by the setter but absent
			// from the backup are gone after the import.
			reg.deleteKey(RegWriterKazaa.ShortAppPathName);
			
			
			// Sicherungsregistrydatei zurückladen
		
			final Process p_klite_restore = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath + java.io.File.separator + BackupFileName + "\"");
			// Waiting here keeps the import ahead of the del of its own backup file.
			if (p_klite_restore.waitFor() != 0)
				return;
		  
			final Process p_klite_cleanup1 = Runtime.getRuntime().exec("cmd /c del \"" +
				shortBackupPath + java.io.File.separator + BackupFileName + "\"");
			p_klite_cleanup1.waitFor();
			final Process p_klite_cleanup2 = Runtime.getRuntime().exec("cmd /c del \"" +
				shortBackupPath + java.io.File.separator + RemoverFileName + "\"");
			p_klite_cleanup2.waitFor();
			final Process p_klite_cleanup3 = Runtime.getRuntime().exec("cmd /c del \"" +
				shortBackupPath + java.io.File.separator + SetterFileName + "\"");
			p_klite_cleanup3.waitFor(); 
		 
		} catch (Exception e) {
			// A failure skips the remaining steps and is only printed.
			e.printStackTrace();
		}
	}
	
	   /**
     * Sichert die zu verändernden Registryeinträge und nimmt entsprechende 
     * Änderungen vor.
	 *  
	 * @param ShortBackupPathName Verzeichnis für Sicherungs- und Registrydateien
	 * @param ShortAppPathName Registrypfad der Anwendung
	 */
    @Override
    public void changeSetup(final String ShortBackupPathName, final String ShortAppPathName){

		// The ShortAppPathName parameter hides the static field. resetSetup deletes the static
		// path, so the same path must be passed for a reset to undo the change.
		try {
	  
			//Ggf. Sicherungspfad erstellen
	  			
			testOrCreateBackupPath(ShortBackupPathName);
		  
			//Sicherungsregistrydatei erstellen
		  
			final Process p_klite_backup = Runtime.getRuntime().exec("cmd /c regedit /E \"" + ShortBackupPathName +
							java.io.File.separator + BackupFileName + "\" " + ShortAppPathName);
			// The export has to finish before the remover runs, so the backup holds the values
			// from before.
			p_klite_backup.waitFor();
	
			//Programmeinstellungsregistrydatei anlegen, und fertig sind wir!
		  
			final String reg_kazaa_regheader = "Windows Registry Editor Version 5.00";
			final String reg_kazaa_Tree = "[" + ShortAppPathName + "]";
		  	  
			// "name"=- removes a value on import. The list matches the four values set below.
			final String reg_kazaa_Enabled_remove = "\"Enabled\"=-";
			final String reg_kazaa_ServerAddress_remove = "\"ServerAddress\"=-";
			final String reg_kazaa_ServerPort_remove = "\"ServerPort\"=-";
			final String reg_kazaa_UseAuthentication_remove = "\"UseAuthentication\"=-";

			final String reg_kazaa_Enabled_add = "\"Enabled\"=dword:00000001";
			final String reg_kazaa_ServerAddress_add = "\"ServerAddress\"=\"localhost\"";
			// 0x438 is 1080 decimal.
			final String reg_kazaa_ServerPort_add = "\"ServerPort\"=dword:00000438";
			final String reg_kazaa_UseAuthentication_add = "\"UseAuthentication\"=dword:00000000";		  
		
			final FileWriter f1 = new FileWriter(ShortBackupPathName + java.io.File.separator + RemoverFileName);
			final BufferedWriter b1 = new BufferedWriter(f1);
		  
			b1.write(reg_kazaa_regheader);
			b1.newLine();
			b1.write(reg_kazaa_Tree);
			b1.newLine();
			b1.write(reg_kazaa_Enabled_remove);
			b1.newLine();
			b1.write(reg_kazaa_ServerAddress_remove);
			b1.newLine();
			b1.write(reg_kazaa_ServerPort_remove);
			b1.newLine();
			b1.write(reg_kazaa_UseAuthentication_remove);
			b1.newLine();
			// close flushes the writer before regedit reads the file.
			b1.close();
		  				
			final Process p_kazaa_remove = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath +
												java.io.File.separator + RemoverFileName + "\"");
			// The remover runs first and the setter second, so the set file is imported onto a key
			// whose old values are already gone.
			p_kazaa_remove.waitFor();
		  
			final FileWriter f2 = new FileWriter(ShortBackupPathName + java.io.File.separator + SetterFileName);
			final BufferedWriter b2 = new BufferedWriter(f2);

			b2.write(reg_kazaa_regheader);
			b2.newLine();
			b2.write(reg_kazaa_Tree);
			b2.newLine();
			b2.write(reg_kazaa_Enabled_add);
			b2.newLine();
			b2.write(reg_kazaa_ServerAddress_add);
			b2.newLine();
			b2.write(reg_kazaa_ServerPort_add);
			b2.newLine();
			b2.write(reg_kazaa_UseAuthentication_add);
			b2.newLine();
			b2.close();					
					
			final Process p_kazaa_set = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath +
						java.io.File.separator + SetterFileName + "\"");
			p_kazaa_set.waitFor();						
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
