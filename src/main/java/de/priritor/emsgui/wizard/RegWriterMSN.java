package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lattelib.win.Registry;

/**
 * The static constants hide the inherited instance fields of the same names. Unqualified uses in
 * this class, such as RemoverFileName and SetterFileName in changeSetup, therefore read these
 * constants.
 */
public class RegWriterMSN extends RegistryWriter {
	
	public RegWriterMSN(EMSGUI emsgui) {
		super(emsgui);
	}
	
	/**
	 * Path parts are joined with File.separator, which on Windows is the backslash that regedit
	 * and the bracketed key lines expect.
	 */
	static final String ShortAppPathName = "HKEY_CURRENT_USER"+File.separator+"Software"+File.separator+"Microsoft"+File.separator+"MessengerService";
	static final String BackupFileName = "msn_messenger.reg";
	static final String RemoverFileName = "msn_remove.REG";
	static final String SetterFileName = "msn_set.REG";
	static final String ShortConfPathName = ShortAppPathName;
	static final String ConfigFileName = "";
	/**
	 * The App Paths entry of MSMSGS.EXE and its Path value fill the inherited role of telling
	 * whether the needed component is installed.
	 */
	static final String WinRegTestPath = "HKEY_LOCAL_MACHINE"+File.separator+"SOFTWARE"+File.separator+"Microsoft"+File.separator+"Windows"+File.separator+"CurrentVersion"
									+File.separator+"App Paths" +File.separator+"MSMSGS.EXE";
	static final String WinRegTestValue = "Path";

    /**
     * Expects changeSetup to have run first with the same folder, because it imports
     * msn_messenger.reg from shortBackupPath. The file names here are literals matching the
     * constants.
     */
    public void resetSetup() {
        try {
        	Registry reg = new Registry();
        	// The key is deleted before the import so that values written by msn_set.REG but
        	// absent from the backup do not survive the restore.
        	reg.deleteKey(ShortAppPathName);
                                    
            Process p_msn_restore = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+"msn_messenger.reg"+"\"");
            // A nonzero regedit exit is thrown as an IOException and caught below, so the del
            // commands are skipped and the backup stays for another attempt.
            if (p_msn_restore.waitFor() != 0) {
            	throw new IOException("Import of the backup file failed; the file is kept.");
            }
            
            // Cleaning up the mess
            Process p_msn_cleanup1 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"msn_messenger.reg"+"\"");
            p_msn_cleanup1.waitFor();
            Process p_msn_cleanup2 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"msn_remove.REG"+"\"");
            p_msn_cleanup2.waitFor();
            Process p_msn_cleanup3 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"msn_set.REG"+"\"");
            p_msn_cleanup3.waitFor();
            
        }
        catch (Exception e) {
            // Every failure, including that failed import, is only printed, and the method returns
            // normally.
            e.printStackTrace();
        }
    }

	/**
	 * The key in both .reg files comes from the ShortAppPathName argument, which hides the
	 * constant of that name. resetSetup instead deletes the constant's key.
	 */
	@Override
	public void changeSetup(String ShortBackupPathName, String ShortAppPathName) {
    	try{
            // Erzeugen einer Sicherungskopie der akuellen Einstellungen im Backup-Pfad
            testOrCreateBackupPath(ShortBackupPathName);
            // regedit /E saves the current key before anything changes. waitFor holds back the
            // removal until the export has ended.
            Process p_msn_backup = Runtime.getRuntime().exec
            		("cmd /c regedit /E "+
            				 "\""+ShortBackupPathName+File.separator+"msn_messenger.reg"+"\" "+
            				 ShortAppPathName);
            p_msn_backup.waitFor();

            // Erstellen einer neuen MSN-Registry-Datei
            String reg_msn_regheader = "Windows Registry Editor Version 5.00";
            String reg_msn_Tree    = "["+ShortAppPathName+"]";
            // In .reg syntax, "name"=- deletes that value, so the remover file only clears
            // entries.
            String reg_msn_ProxyState_remove    = "\"ProxyState\"=-";
            String reg_msn_ProxyType_remove    =  "\"ProxyType\"=-";
            String reg_msn_Socks5Server_remove   = "\"SOCKS5Server\"=-";
            String reg_msn_SOCKS5Port_remove = "\"SOCKS5Port\"=-";
            String reg_msn_SOCKS4Server_remove = "\"SOCKS4Server\"=-";
            String reg_msn_SOCKS4Port_remove = "\"SOCKS4Port\"=-";
            String reg_msn_HTTPProxy_remove  = "\"HTTPProxy\"=-";
            String reg_msn_HTTPPort_remove  =  "\"HTTPPort\"=-";
            
            String reg_msn_ProxyState_add = "\"ProxyState\"=hex:ff,ff,ff,ff";
            String reg_msn_ProxyType_add = "\"ProxyType\"=hex:02,00,00,00";
            String reg_msn_Socks5Server_add = "\"SOCKS5Server\"=\"127.0.0.1\"";
            String reg_msn_SOCKS5Port_add   = "\"SOCKS5Port\"=hex:38,04,00,00";
            
            // Entfernen der alten Proxy-Werte
            FileWriter f1 = new FileWriter(ShortBackupPathName+File.separator+RemoverFileName);
            BufferedWriter b1 = new BufferedWriter(f1);
            b1.write(reg_msn_regheader); b1.newLine();
            b1.write(reg_msn_Tree); b1.newLine();
            b1.write(reg_msn_ProxyState_remove); b1.newLine();
            b1.write(reg_msn_ProxyType_remove); b1.newLine();
            b1.write(reg_msn_Socks5Server_remove); b1.newLine();
            b1.write(reg_msn_SOCKS5Port_remove); b1.newLine();
            b1.write(reg_msn_SOCKS4Server_remove); b1.newLine();
            b1.write(reg_msn_SOCKS4Port_remove); b1.newLine();
            b1.write(reg_msn_HTTPProxy_remove); b1.newLine();
            b1.write(reg_msn_HTTPPort_remove);
                        
            // close flushes the buffered lines so that regedit reads the complete file.
            b1.close();
            // The remover runs before the setter so that the SOCKS4 and HTTP values, which
            // msn_set.REG does not write, cannot linger from an earlier setup.
            Process p_msn_remove = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+RemoverFileName+"\"");
            p_msn_remove.waitFor();

            // Setzen
            FileWriter f2 = new FileWriter(ShortBackupPathName+File.separator+SetterFileName);
            BufferedWriter b2 = new BufferedWriter(f2);
            b2.write(reg_msn_regheader);b2.newLine();
            b2.write(reg_msn_Tree);b2.newLine();
            b2.write(reg_msn_ProxyState_add);b2.newLine();
            b2.write(reg_msn_ProxyType_add);b2.newLine();
            b2.write(reg_msn_Socks5Server_add);b2.newLine();
            b2.write(reg_msn_SOCKS5Port_add);
            b2.close();
            Process p_msn_set = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+SetterFileName+"\"");
            p_msn_set.waitFor();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
