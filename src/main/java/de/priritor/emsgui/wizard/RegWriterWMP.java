/*
 * Sends the media player's HTTP streaming through a proxy at localhost and can restore the earlier
 * settings. changeSetup exports the Preferences key to wm_player.reg and then imports two
 * generated .reg files in order. wm_remove.REG deletes four values in Preferences and three in its
 * ProxySettings\HTTP subkey. wm_set.REG then writes all seven with new data. resetSetup deletes
 * the Preferences key and re-imports the export; only when that import succeeds does it delete the
 * three files. Imports read from the inherited shortBackupPath, and files are written under the
 * ShortBackupPathName argument, so both must point to the same folder.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lattelib.win.Registry;

/**
 * Its static constants hide the inherited fields of the same names, so RemoverFileName and
 * SetterFileName in changeSetup resolve to the wm_ file names below.
 */
public class RegWriterWMP extends RegistryWriter {
	
	public RegWriterWMP(EMSGUI emsgui) {
		super(emsgui);
	}

	/**
	 * This key is the one resetSetup deletes. changeSetup instead uses its own ShortAppPathName
	 * parameter.
	 */
	static final String ShortAppPathName = "HKEY_CURRENT_USER"+File.separator+"Software"+File.separator+"Microsoft"+File.separator+"MediaPlayer"+File.separator+"Preferences";
	static final String BackupFileName = "wm_player.reg";
	static final String RemoverFileName = "wm_remove.REG";
	static final String SetterFileName = "wm_set.REG";
	static final String ShortConfPathName = ShortAppPathName;
	static final String ConfigFileName = "";
	/**
	 * The App Paths entry of wmplayer.exe and its Path value serve as the inherited installation
	 * check.
	 */
	static final String WinRegTestPath = "HKEY_LOCAL_MACHINE"+File.separator+"SOFTWARE"+File.separator+"Microsoft"+File.separator+"Windows"+File.separator+"CurrentVersion"
	+File.separator+"App Paths" +File.separator+"wmplayer.exe";
	static final String WinRegTestValue = "Path";

    /**
     * The backup must come from an earlier changeSetup call, since resetSetup imports
     * wm_player.reg from shortBackupPath.
     */
    public void resetSetup() {
        try {
        	Registry reg = new Registry();
        	// The key is deleted first so that values written by wm_set.REG but missing from the
        	// backup are gone after the import.
        	reg.deleteKey(ShortAppPathName);
                                    
            Process p_wmp_restore = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+"wm_player.reg"+"\"");
            // On a nonzero regedit exit, the method reports the kept backup path and returns
            // before any del runs, so a later retry still finds the file.
            if (p_wmp_restore.waitFor() != 0) {
                System.err.println("Restore import failed, backup file kept: "+shortBackupPath+File.separator+BackupFileName);
                return;
            }
            
            // Cleaning up the mess
            Process p_wmp_cleanup1 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"wm_player.reg"+"\"");
            p_wmp_cleanup1.waitFor();
            Process p_wmp_cleanup2 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"wm_remove.REG"+"\"");
            p_wmp_cleanup2.waitFor();
            Process p_wmp_cleanup3 = Runtime.getRuntime().exec
            ("cmd /c del "+"\""+shortBackupPath+File.separator+"wm_set.REG"+"\"");
            p_wmp_cleanup3.waitFor();
            
        }
        catch (Exception e) {
            // Exceptions from exec, waitFor or the registry call are only printed, and callers see
            // a normal return.
            e.printStackTrace();
        }
    }
    
	/**
	 * All work happens inside one try. An exception in any step stops the remaining steps, and it
	 * is only printed.
	 */
	@Override
	public void changeSetup(String ShortBackupPathName, String ShortAppPathName) {
    	try{
            // Erzeugen einer Sicherungskopie der akuellen Einstellungen im Backup-Pfad
            testOrCreateBackupPath(ShortBackupPathName);
            // The export runs before any change so that resetSetup can restore it. waitFor makes
            // the export finish before the remover file is imported.
            Process p_wmp_backup = Runtime.getRuntime().exec
            		("cmd /c regedit /E "+
            				 "\""+ShortBackupPathName+File.separator+"wm_player.reg"+"\" "+
            				 ShortAppPathName);
            p_wmp_backup.waitFor();
            
            // Erstellen einer neuen WMP-Registry-Datei
            String reg_wmp_regheader        = "Windows Registry Editor Version 5.00";
            String reg_wmp_branch1          = "["+ShortAppPathName+"]";
            String reg_wmp_LaunchIndex_remove    = "\"LaunchIndex\"=-";
            String reg_wmp_UseUDP_remove        = "\"UseUDP\"=-";
            String reg_wmp_UseMulticast_remove   = "\"UseMulticast\"=-";
            String reg_wmp_UseTCP_remove           = "\"UseTCP\"=-";
			// This is the second section: the HTTP proxy values live in the ProxySettings\HTTP
			// subkey below Preferences, so that path gets its own bracketed header.
			String reg_wmp_branch2 = 
				"["+ShortAppPathName+File.separator+"ProxySettings"+File.separator+"HTTP"+"]";
            // An entry of the form "name"=- tells regedit to remove that value from the section
            // above it.
            String reg_wmp_ProxyStyle_remove    = "\"ProxyStyle\"=-";
            String reg_wmp_ProxyName_remove     = "\"ProxyName\"=-";
            String reg_wmp_ProxyPort_remove    = "\"ProxyPort\"=-";

            // dword: entries take eight hex digits, which regedit stores as a 32-bit number.
            String reg_wmp_LaunchIndex_add    = "\"LaunchIndex\"=dword:00000006";
            String reg_wmp_UseUDP_add        = "\"UseUDP\"=dword:00000000";
            String reg_wmp_UseMulticast_add   = "\"UseMulticast\"=dword:00000000";
            String reg_wmp_UseTCP_add           = "\"UseTCP\"=dword:00000000";
            String reg_wmp_ProxyStyle_add    = "\"ProxyStyle\"=dword:00000002";
            String reg_wmp_ProxyName_add     = "\"ProxyName\"=\"localhost\"";
            String reg_wmp_ProxyPort_add    = "\"ProxyPort\"=dword:00001f90";
            
            // Entfernen der alten Proxy-Werte
            FileWriter f1 = new FileWriter(ShortBackupPathName+File.separator+RemoverFileName);
            BufferedWriter b1 = new BufferedWriter(f1);
            b1.write(reg_wmp_regheader); b1.newLine();
            b1.write(reg_wmp_branch1); b1.newLine();
            // regedit tolerates blank lines, so the empty lines only separate the header and the
            // two key sections.
            b1.newLine();
            b1.write(reg_wmp_LaunchIndex_remove); b1.newLine();
            b1.write(reg_wmp_UseUDP_remove); b1.newLine();
            b1.write(reg_wmp_UseMulticast_remove); b1.newLine();
            b1.write(reg_wmp_UseTCP_remove); b1.newLine();
            b1.newLine();
            b1.write(reg_wmp_branch2);b1.newLine();
            b1.newLine();
            b1.write(reg_wmp_ProxyStyle_remove); b1.newLine();
            b1.write(reg_wmp_ProxyName_remove); b1.newLine();
            b1.write(reg_wmp_ProxyPort_remove);
            b1.newLine();
                        
            // Closing flushes the buffer, which must happen before regedit reads the file.
            b1.close();
            // The remover is imported before the setter so that each section starts without the
            // old proxy values.
            Process p_wmp_remove = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+RemoverFileName+"\"");
            p_wmp_remove.waitFor();
            
            
            // Setzen
            FileWriter f2 = new FileWriter(ShortBackupPathName+File.separator+SetterFileName);
            BufferedWriter b2 = new BufferedWriter(f2);
            // The setter repeats both section headers because each value line applies to the most
            // recent bracketed key.
            b2.write(reg_wmp_regheader);b2.newLine();b2.newLine();
            b2.write(reg_wmp_branch1);b2.newLine();
            b2.write(reg_wmp_LaunchIndex_add);b2.newLine();
            b2.write(reg_wmp_UseUDP_add);b2.newLine();
            b2.write(reg_wmp_UseMulticast_add);b2.newLine();
            b2.write(reg_wmp_UseTCP_add);b2.newLine();b2.newLine();
            b2.write(reg_wmp_branch2);b2.newLine();b2.newLine();
            b2.write(reg_wmp_ProxyStyle_add);b2.newLine();
            b2.write(reg_wmp_ProxyName_add);b2.newLine();
            b2.write(reg_wmp_ProxyPort_add);b2.newLine();
            b2.close();
            // waitFor ensures that the settings are written before changeSetup returns.
            Process p_wmp_set = Runtime.getRuntime().exec
            ("cmd /c regedit /S "+"\""+shortBackupPath+File.separator+SetterFileName+"\"");
            p_wmp_set.waitFor();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
