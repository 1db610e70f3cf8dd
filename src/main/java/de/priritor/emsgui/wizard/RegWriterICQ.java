package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lattelib.win.Registry;

/**
 * Points the ICQ connection settings at a proxy on localhost. It exports a backup with regedit,
 * then imports a remover file and a setter file. resetSetup undoes this from the backup.
 */
public class RegWriterICQ extends RegistryWriter {



	public RegWriterICQ(EMSGUI emsgui) {  
		super(emsgui);
	}
	    
	
	/**
	 *  Name des AppPfades in der Registry (zur Bestimmung des Sicherungspfades und
	 *  zum Erzeugen von Remover-Dateien)
	 *  Wenn der Registrybranch hart codiert wird und nicht per User-Anleitung anpassbar ist,
	 *  entfällt ShortConfPathName und kann gleich auf ShortAppPathName gesetzt werden.
	 */
	final static String ShortAppPathName  =	 "HKEY_CURRENT_USER" +  java.io.File.separator +
												"Software" + File.separator + 
												"Mirabilis" + File.separator + 
												"ICQ" + File.separator + 
												"CommonPrefs" + File.separator + 
												"Connection";
	
	/**
	 * Dateiname des Sicherungsfiles 
	 */
	final static String BackupFileName = "icqpro.reg";
	
	/** 
	 * Dateiname der "rm-Datei"
	 */
	final static String RemoverFileName = "icq_remove.REG";
	
	/**
	 * Dateiname der "set-Datei"
	 */	 
	final static String SetterFileName = "icq_set.REG";
	
	/**
	 * Name des AppPfades in der Registry, wenn dieser codiet ist und statisch ohne
	 * Benutzereingabe übergeben wird. Ansonsten gleich dem ShortAppPathName setzen.
	 */	 
	final static String ShortConfPathName = RegWriterICQ.ShortAppPathName;
	
	/**
	 * Wenn die relevanten Einstellungen nicht in der Registrdatabase, sondern in einer Textdatei
	 * liegen, wird hier der Name der Datei übergeben. Ansonsten ist dieser String leer.
	 */
	final static String ConfigFileName = "";
	
	/**
	 * WinRegTestPath beinhaltet den Namen des Registrypfades, der auf einem Zielsystem
	 * vorhanden sein muss, damit es als Zielsystem für die entsprechende Anwendung in Frage kommt.
	 */			
	final static String WinRegTestPath = "HKEY_CURRENT_USER" + java.io.File.separator + "Software" + java.io.File.separator + "Mirabilis" + java.io.File.separator + "ICQ" + java.io.File.separator + "ICQPro" + java.io.File.separator + "Skin";
	/**
	 * Value name looked up under WinRegTestPath when deciding whether this system qualifies as a
	 * target.
	 */
	final static String WinRegTestValue = "FileName";
	
		
	/**
	 * Setzt die Registry auf Stand VOR einer Änderung zurück und löscht die
	 * angelegten Registrydateien.
	 */
	public void resetSetup(){
	
		try {
			
			// The key is deleted before the backup is imported, so values the setter added and the
			// backup lacks are gone after the reset.
			final Registry reg = new Registry();
			reg.deleteKey(RegWriterICQ.ShortAppPathName);
		  
			//Sicherungsregistrydatei zurückladen
		
			final Process p_icqpro_restore = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath + java.io.File.separator + BackupFileName + "\"");
			// Each waitFor keeps the steps strictly in order, so the backup is imported before the
			// del commands remove its file.
			if (p_icqpro_restore.waitFor() != 0)
				return;
		  
			final Process p_icqpro_cleanup1 = Runtime.getRuntime().exec("cmd /c del \"" +
			shortBackupPath + java.io.File.separator + BackupFileName + "\"");
			p_icqpro_cleanup1.waitFor();
			final Process p_icqpro_cleanup2 = Runtime.getRuntime().exec("cmd /c del \"" +
			shortBackupPath + java.io.File.separator + RemoverFileName + "\"");
			p_icqpro_cleanup2.waitFor();
			final Process p_icqpro_cleanup3 = Runtime.getRuntime().exec("cmd /c del \"" +
			shortBackupPath + java.io.File.separator + SetterFileName + "\"");
			p_icqpro_cleanup3.waitFor(); 
		 
		} catch (Exception e){
			// Any failure skips the remaining steps and is only printed. A failure after deleteKey
			// leaves the key removed and the backup file in place.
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

		// The ShortAppPathName parameter hides the static field of the same name. resetSetup
		// deletes the static path, so callers pass that same path for a reset to undo this change.
		try {
	  
			//Ggf. Sicherungspfad erstellen
				testOrCreateBackupPath(ShortBackupPathName);
		  
			//Sicherungsregistrydatei erstellen
		  
			final Process p_icqpro_backup = Runtime.getRuntime().exec("cmd /c regedit /E \"" + ShortBackupPathName +
				java.io.File.separator + BackupFileName + "\" " + ShortAppPathName);
			// The export has to finish before anything is changed, so the backup holds the values
			// from before.
			p_icqpro_backup.waitFor();
	
			//Programmeinstellungsregistrydatei anlegen, und fertig sind wir!
		
			final String reg_icqpro_regheader = "Windows Registry Editor Version 5.00";
			final String reg_icqpro_Tree1 = "[" + ShortAppPathName + "]";
		  
			// In .reg syntax "name"=- deletes that value on import. The remover clears exactly the
			// values the setter writes below.
			final String reg_icqpro_UsingFirewall_remove = "\"UsingFirewall\"=-";
			final String reg_icqpro_KeepConnectionAlive_remove = "\"KeepConnectionAlive\"=-";
			final String reg_icqpro_UsingProxy_remove = "\"UsingProxy\"=-";
			final String reg_icqpro_ProxyUsed_remove = "\"ProxyUsed\"=-";

			// dword values take eight hex digits: 00000001 is 1, 00000003 is 3.
			final String reg_icqpro_UsingFirewall_add = "\"UsingFirewall\"=dword:00000001";
			final String reg_icqpro_KeepConnectionAlive_add = "\"KeepConnectionAlive\"=dword:00000001";
			final String reg_icqpro_UsingProxy_add = "\"UsingProxy\"=dword:00000001";
			final String reg_icqpro_ProxyUsed_add = "\"ProxyUsed\"=dword:00000003";
		  
			// Subkey ProxySetting3 below the connection key, written as its own section after a
			// blank line.
			final String reg_icqpro_Tree5 = "[" + ShortAppPathName + java.io.File.separator + "ProxySetting3]";
		  
			final String reg_icqpro_ProxyHostName_remove = "\"ProxyHostName\"=-";
			final String reg_icqpro_ProxyPort_remove = "\"ProxyPort\"=-";

			final String reg_icqpro_ProxyHostName_add = "\"ProxyHostName\"=\"localhost\"";
			// 0x1f90 is 8080 decimal.
			final String reg_icqpro_ProxyPort_add = "\"ProxyPort\"=dword:00001f90";
		  
			final FileWriter f1 = new FileWriter(ShortBackupPathName + java.io.File.separator + RemoverFileName);
			final BufferedWriter b1 = new BufferedWriter(f1);
		  
			b1.write(reg_icqpro_regheader);
			b1.newLine();
			b1.write(reg_icqpro_Tree1);
			b1.newLine();
			b1.write(reg_icqpro_UsingFirewall_remove);
			b1.newLine();
			b1.write(reg_icqpro_KeepConnectionAlive_remove);
			b1.newLine();
			b1.write(reg_icqpro_UsingProxy_remove);
			b1.newLine();
			b1.write(reg_icqpro_ProxyUsed_remove);
			b1.newLine();
			b1.newLine();		
			b1.write(reg_icqpro_Tree5);
			b1.newLine();
			b1.write(reg_icqpro_ProxyHostName_remove);
			b1.newLine();
			b1.write(reg_icqpro_ProxyPort_remove);
			// close flushes the buffer, and regedit reads the file only after this.
			b1.close();
		  
			// The remover is imported before the setter, so the setter lands on a key with those
			// values already cleared.
			final Process p_icqpro_remove = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath +
										java.io.File.separator + RemoverFileName + "\"");
			p_icqpro_remove.waitFor();
		  
			final FileWriter f2 = new FileWriter(ShortBackupPathName + java.io.File.separator + SetterFileName);
			final BufferedWriter b2 = new BufferedWriter(f2);
		  
			b2.write(reg_icqpro_regheader);
			b2.newLine();
			b2.write(reg_icqpro_Tree1);
			b2.newLine();
			b2.write(reg_icqpro_UsingFirewall_add);
			b2.newLine();
			b2.write(reg_icqpro_KeepConnectionAlive_add);
			b2.newLine();
			b2.write(reg_icqpro_UsingProxy_add);
			b2.newLine();
			b2.write(reg_icqpro_ProxyUsed_add);
			b2.newLine();
			b2.newLine();
			b2.write(reg_icqpro_Tree5);
			b2.newLine();
			b2.write(reg_icqpro_ProxyHostName_add);
			b2.newLine();
			b2.write(reg_icqpro_ProxyPort_add);
			b2.close();
	
		
			final Process p_icqpro_set = Runtime.getRuntime().exec("cmd /c regedit /S \"" + shortBackupPath +
										java.io.File.separator + SetterFileName + "\"");
			p_icqpro_set.waitFor();		  	   	        	  			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
