/*
 * Switches the pager's connection settings under HKEY_CURRENT_USER\Software\Yahoo\Pager to an HTTP
 * proxy at localhost, and can roll them back. changeSetup exports the key to yahoo_messenger.reg
 * and then imports yahoo_remove.REG, which deletes nine values. It then imports yahoo_set.REG,
 * which writes new data for each of those nine names. resetSetup deletes the key, re-imports the
 * export and, only when regedit exits with 0, deletes all three files. The import commands use the
 * inherited shortBackupPath, while changeSetup writes under ShortBackupPathName, so both have to
 * name one folder.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lattelib.win.Registry;

// Yahoo 
public class RegWriterYahoo extends RegistryWriter {

	/**
	 * Only passes the application object on to RegistryWriter. All registry data comes from the
	 * static constants below.
	 */
	public RegWriterYahoo(EMSGUI emsgui) {
		super(emsgui);
	}

	/**
	 * Each static constant hides the inherited field of the same name, so the file names used in
	 * this class resolve to these yahoo_ values.
	 */
	static final String ShortAppPathName = "HKEY_CURRENT_USER"+File.separator+"Software"+File.separator+"Yahoo"+File.separator+"Pager";
	static final String BackupFileName = "yahoo_messenger.reg";
	static final String RemoverFileName = "yahoo_remove.REG";
	static final String SetterFileName = "yahoo_set.REG";
	static final String ShortConfPathName = ShortAppPathName;
	static final String ConfigFileName = "";
	/**
	 * Unlike the other writers, this installation check uses the program's Uninstall entry and its
	 * DisplayName value rather than an App Paths key.
	 */
	static final String WinRegTestPath = "HKEY_LOCAL_MACHINE"+File.separator+"SOFTWARE"+File.separator+"Microsoft"+File.separator+"Windows"+File.separator+"CurrentVersion"
	+File.separator+"Uninstall" +File.separator+"Yahoo! Messenger";
	static final String WinRegTestValue = "DisplayName";

    /**
     * Works only after changeSetup has written yahoo_messenger.reg into the folder named by
     * shortBackupPath.
     */
    public void resetSetup() {
        try {
        	Registry reg = new Registry();
        	// The key is deleted before the import so that settings written by yahoo_set.REG that
        	// the backup lacks are not kept.
        	reg.deleteKey(ShortAppPathName);
                                    
            Process p_yahoo_restore = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+"yahoo_messenger.reg"+"\"");
            // On a failed import, the method returns without a message and leaves all three files
            // in place for another attempt.
            if (p_yahoo_restore.waitFor() != 0)
            	return;
            
            // Cleaning up the mess
            Process p_yahoo_cleanup1 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"yahoo_messenger.reg"+"\"");
            p_yahoo_cleanup1.waitFor();
            Process p_yahoo_cleanup2 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"yahoo_remove.REG"+"\"");
            p_yahoo_cleanup2.waitFor();
            Process p_yahoo_cleanup3 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"yahoo_set.REG"+"\"");
            p_yahoo_cleanup3.waitFor();
            
        }
        catch (Exception e) {
            // Any exception is only printed, and the method ends normally.
            e.printStackTrace();
        }
    }
    
	/**
	 * Both .reg files take their key from the ShortAppPathName parameter, which hides the
	 * constant. resetSetup deletes the constant's key.
	 */
	@Override
	public void changeSetup(String ShortBackupPathName, String ShortAppPathName) {
    	try{
            // Erzeugen einer Sicherungskopie der akuellen Einstellungen im Backup-Pfad
            testOrCreateBackupPath(ShortBackupPathName);
            // regedit /E saves the key's current state for resetSetup. waitFor keeps the removal
            // from starting until the export is done.
            Process p_yahoo_backup = Runtime.getRuntime().exec
            		("cmd /c regedit /E "+
            				 "\""+ShortBackupPathName+File.separator+"yahoo_messenger.reg"+"\" "+
            				 ShortAppPathName);
            p_yahoo_backup.waitFor();
            
            // Erstellen einer neuen YAHOO-Registry-Datei            
            String reg_yahoo_regheader        = "Windows Registry Editor Version 5.00";
            String reg_yahoo_Tree    = "["+ShortAppPathName+"]";
            // Registry value names here contain spaces, so each name stays in double quotes as
            // .reg syntax requires.
            String reg_yahoo_ConnectionState_remove    = "\"Connection State\"=-";
            String reg_yahoo_HTTPProxy_remove        = "\"HTTP Proxy\"=-";
            String reg_yahoo_ProxyPort_remove   = "\"Proxy Port\"=-";
            String reg_yahoo_SocksServer_remove           = "\"Socks Server\"=-";
            String reg_yahoo_SocksPort_remove        = "\"Socks Port\"=-";
            String reg_yahoo_SocksVersion_remove   = "\"Socks Version\"=-";
            String reg_yahoo_SocksPassword_remove           = "\"Socks Password\"=-";
            String reg_yahoo_SOCKSEnabled_remove   = "\"SOCKS Enabled\"=-";
            String reg_yahoo_ProxyEnabled_remove           = "\"Proxy Enabled\"=-";
            
            // dword: values are eight hex digits stored as 32-bit numbers. Quoted values, such as
            // "HTTP Proxy", are stored as strings.
            String reg_yahoo_ConnectionState_add        = "\"Connection State\"=dword:00000002";
            String reg_yahoo_HTTPProxy_add        = "\"HTTP Proxy\"=\"localhost\"";
            String reg_yahoo_ProxyPort_add    = "\"Proxy Port\"=dword:00001f90"; 
            // "Socks Server" and "Socks Password" are written as empty strings, so the values
            // exist after the import even though they hold no text.
            String reg_yahoo_SocksServer_add     = "\"Socks Server\"=\"\""; 
            String reg_yahoo_SocksPort_add   = "\"Socks Port\"=dword:00000438";
            String reg_yahoo_SocksVersion_add  = "\"Socks Version\"=dword:00000005"; 
            String reg_yahoo_SocksPassword_add     = "\"Socks Password\"=\"\"";
            String reg_yahoo_SOCKSEnabled_add = "\"SOCKS Enabled\"=dword:00000000";
            String reg_yahoo_ProxyEnabled_add    = "\"Proxy Enabled\"=dword:00000001";
            
            // Entfernen der alten Proxy-Werte
            FileWriter f1 = new FileWriter(ShortBackupPathName+File.separator+RemoverFileName);
            BufferedWriter b1 = new BufferedWriter(f1);
            b1.write(reg_yahoo_regheader); b1.newLine();
            b1.write(reg_yahoo_Tree); b1.newLine();
            b1.write(reg_yahoo_ConnectionState_remove); b1.newLine();
            b1.write(reg_yahoo_HTTPProxy_remove); b1.newLine();
            b1.write(reg_yahoo_ProxyPort_remove); b1.newLine();
            b1.write(reg_yahoo_ProxyPort_remove); b1.newLine();
            b1.write(reg_yahoo_SocksServer_remove); b1.newLine();
            b1.write(reg_yahoo_SocksPort_remove); b1.newLine();
            b1.write(reg_yahoo_SocksVersion_remove); b1.newLine();
            b1.write(reg_yahoo_SocksPassword_remove); b1.newLine();
            b1.write(reg_yahoo_SOCKSEnabled_remove); b1.newLine();
            b1.write(reg_yahoo_ProxyEnabled_remove);
           
            
            // The writer must be closed before regedit runs so that the buffered lines are on
            // disk.
            b1.close();
            // The removal is imported before the setter so that the key holds only the new values
            // written in the next step.
            Process p_yahoo_remove = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+RemoverFileName+"\"");
            p_yahoo_remove.waitFor();

            // Setzen
            FileWriter f2 = new FileWriter(ShortBackupPathName+File.separator+SetterFileName);
            BufferedWriter b2 = new BufferedWriter(f2);
            b2.write(reg_yahoo_regheader); b2.newLine();
            b2.write(reg_yahoo_Tree); b2.newLine();
            b2.write(reg_yahoo_ConnectionState_add); b2.newLine();
            b2.write(reg_yahoo_HTTPProxy_add); b2.newLine();
            b2.write(reg_yahoo_ProxyPort_add); b2.newLine();
            b2.write(reg_yahoo_SocksServer_add); b2.newLine();
            b2.write(reg_yahoo_SocksPort_add); b2.newLine();
            b2.write(reg_yahoo_SocksVersion_add); b2.newLine();
            b2.write(reg_yahoo_SocksPassword_add); b2.newLine();
            b2.write(reg_yahoo_SOCKSEnabled_add); b2.newLine();
            b2.write(reg_yahoo_ProxyEnabled_add);
            b2.close();
            // waitFor blocks until regedit has imported the new settings, so changeSetup returns
            // only after they are in place.
            Process p_yahoo_set = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+SetterFileName+"\"");
            p_yahoo_set.waitFor();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
