/*
 * Points Internet Explorer at local proxies by rewriting its settings in the current user's
 * registry, driving regedit and del through cmd. changeSetup exports the Internet Settings branch
 * into a backup .reg file in the given directory. It then writes a setter file with the new proxy
 * values and a remover file that deletes those values, and imports the remover first, then the
 * setter. resetSetup deletes the Internet Settings key and re-imports the backup. Only if that
 * import exits with 0 does it delete the backup, remover and setter files. Both methods print any
 * exception rather than passing it on.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lattelib.win.Registry;

public class RegWriterMSIE extends RegistryWriter {



	public RegWriterMSIE(EMSGUI emsgui) {  
		super(emsgui);
	}
	    
	    /**
	     * The surrounding quotes keep "Internet Settings", which has a space, together as one
	     * argument when this value is appended unquoted to a regedit /E command line.
	     */
	    final static String ShortAppPathName = "\"HKEY_CURRENT_USER" +  java.io.File.separator + "Software" + File.separator + "Microsoft" + File.separator + 
	    			"Windows" + File.separator + "CurrentVersion" + File.separator + "Internet Settings\"";
	    			
	    final static String BackupFileName = "iexplorer.reg";	
	    final static String RemoverFileName = "ie_remove.REG";
	    final static String SetterFileName = "ie_set.REG";
	    final static String ShortConfPathName = RegWriterMSIE.ShortAppPathName; 
	    final static String ConfigFileName = "";		
		/**
		 * Machine-wide registry key that must exist on a system for it to count as a target;
		 * WinRegTestValue names the value looked up under it.
		 */
		final static String WinRegTestPath = "HKEY_LOCAL_MACHINE" + java.io.File.separator + "SOFTWARE" + java.io.File.separator + "Microsoft" + java.io.File.separator + "Windows" + 
												java.io.File.separator + "CurrentVersion" + java.io.File.separator + "App Paths" + java.io.File.separator + "IEXPLORE.EXE";			
		final static String WinRegTestValue = "Path";

	    public void resetSetup(){
	    
		   try {
				final Registry reg = new Registry();
				// Unlike ShortAppPathName, this path has no quotes because it goes to Registry
				// directly rather than through a command line. Deleting the whole key first means
				// values absent from the backup do not survive the restore.
				reg.deleteKey("HKEY_CURRENT_USER" + File.separator + "Software" + File.separator + "Microsoft" + File.separator + 
					    "Windows" + File.separator + "CurrentVersion" + File.separator + "Internet Settings");
					    
			  //Sicherungsregistrydatei zurückladen
					
			  	final Process p_ie_restore = Runtime.getRuntime().exec("cmd /c regedit /S  \"" + shortBackupPath +
						    java.io.File.separator + BackupFileName + "\"");
						  // A non-zero regedit exit code returns early and keeps all three files,
						  // so a later reset can still read the backup.
						  if (p_ie_restore.waitFor() != 0) {
							  return;
						  }
						  
						  // Each del is awaited before the next starts, so the three deletions run
						  // one after another.
						  final Process p_ie_cleanup1 = Runtime.getRuntime().exec("cmd /c del \"" +
						  shortBackupPath + java.io.File.separator + BackupFileName + "\"");
						  p_ie_cleanup1.waitFor();
						  final Process p_ie_cleanup2 = Runtime.getRuntime().exec("cmd /c del \"" +
						  shortBackupPath + java.io.File.separator + RemoverFileName + "\"");
						  p_ie_cleanup2.waitFor();
						  final Process p_ie_cleanup3 = Runtime.getRuntime().exec("cmd /c del \"" +
						  shortBackupPath + java.io.File.separator + SetterFileName + "\"");
						  p_ie_cleanup3.waitFor(); 
						 
			  }
		      catch (Exception e){
	             e.printStackTrace();
			  }
	  }
	  
	  
	  
	 /**
	  * The backup directory passed here must be the one resetSetup later reads through
	  * shortBackupPath; otherwise the restore cannot find iexplorer.reg.
	  */
	 @Override
	 public void changeSetup(final String ShortBackupPathName, final String ShortAppPathName){

		try {
		  
		  //Ggf. Sicherungspfad erstellen			
		  	testOrCreateBackupPath(ShortBackupPathName);
		  
		  //Sicherungsregistrydatei erstellen
		  
		  	final Process p_ie_backup = Runtime.getRuntime().exec("cmd /c regedit /E \"" + ShortBackupPathName +
					java.io.File.separator + "iexplorer.reg" + "\" " + ShortAppPathName);
			        		
			// Waiting for the export ensures the backup holds the old values before any import
			// below changes them. The literal "iexplorer.reg" equals BackupFileName, the name
			// resetSetup restores from.
			p_ie_backup.waitFor();
	 
	        //Differenzregistrydatei für ProxyServer und AutoDial anlegen
			
			final String reg_ie_diff_01 = "Windows Registry Editor Version 5.00";
			// This section header is built here from constants, while the remover headers below
			// are built from the ShortAppPathName parameter.
			final String reg_ie_diff_02 = "[HKEY_CURRENT_USER" + java.io.File.separator + "Software" + java.io.File.separator + "Microsoft" + java.io.File.separator + "Windows" + java.io.File.separator + "CurrentVersion" + java.io.File.separator + "Internet Settings]";
			final String reg_ie_diff_03 = "\"ProxyEnable\"=dword:00000001";
			// Routes ftp, gopher, http and https to localhost:8080 and socks to localhost:1080.
			final String reg_ie_diff_04 = "\"ProxyServer\"=\"ftp=localhost:8080;gopher=localhost:8080;http=localhost:8080;https=localhost:8080;socks=localhost:1080\"";
			final String reg_ie_diff_05 = "\"EnableAutodial\"=dword:00000000";
			final String reg_ie_diff_06 = "[HKEY_CURRENT_USER" + java.io.File.separator + "Software" + java.io.File.separator + "Microsoft" + java.io.File.separator + "Windows" + java.io.File.separator + "CurrentVersion" + java.io.File.separator + "Internet Settings" + java.io.File.separator + "Connections]";
			// Binary values are written across several lines. Each "\\" in Java source becomes a
			// single trailing backslash in the file, which continues the hex data on the next
			// line, and that line starts with two spaces.
			final String reg_ie_diff_07 = "\"SavedLegacySettings\"=hex:3c,00,00,00,18,00,00,00,03,00,00,00,66,00,00,00,66,\\";
			final String reg_ie_diff_08 = "  74,70,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,67,6f,70,68,65,72,3d,\\";
			final String reg_ie_diff_09 = "  6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,3d,6c,6f,63,61,6c,\\";
			final String reg_ie_diff_10 = "  68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,73,3d,6c,6f,63,61,6c,68,6f,73,74,\\";
			final String reg_ie_diff_11 = "  3a,38,30,38,30,3b,73,6f,63,6b,73,3d,6c,6f,63,61,6c,68,6f,73,74,3a,31,30,38,\\";
			final String reg_ie_diff_12 = "  30,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,30,95,4d,8c,e1,4e,c5,01";
			final String reg_ie_diff_13 = "\"DefaultConnectionSettings\"=hex:3c,00,00,00,03,00,00,00,03,00,00,00,66,00,00,\\";
            final String reg_ie_diff_14 = "  00,66,74,70,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,67,6f,70,68,65,\\";
            final String reg_ie_diff_15 = "  72,3d,6c,6f,63,61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,3d,6c,6f,63,\\";
            final String reg_ie_diff_16 = "  61,6c,68,6f,73,74,3a,38,30,38,30,3b,68,74,74,70,73,3d,6c,6f,63,61,6c,68,6f,\\";
            final String reg_ie_diff_17 = "  73,74,3a,38,30,38,30,3b,73,6f,63,6b,73,3d,6c,6f,63,61,6c,68,6f,73,74,3a,31,\\";
            final String reg_ie_diff_18 = "  30,38,30,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,30,95,4d,8c,e1,4e,\\";
            final String reg_ie_diff_19 = "  c5,01,01,00,00,00,c0,a8,64,b6,00,00,00,00,00,00,00,00";
			
			// An IOException from writing the files or starting regedit prints a short message and
			// skips the remaining steps. Any other exception reaches the outer catch.
			try {
	                // The setter file is written before the remover file but is imported after it.
	                final FileWriter f1 = new FileWriter(ShortBackupPathName + java.io.File.separator + SetterFileName);
	                final BufferedWriter b1 = new BufferedWriter(f1);
	
	                b1.write(reg_ie_diff_01);
                      b1.newLine();
                      b1.newLine();
                      b1.write(reg_ie_diff_02);
                      b1.newLine();
                      b1.write(reg_ie_diff_03);
                      b1.newLine();
                      b1.write(reg_ie_diff_04);
                      b1.newLine();
                      b1.write(reg_ie_diff_05);
                      b1.newLine();
                      b1.newLine();
                      b1.write(reg_ie_diff_06);
                      b1.newLine();
                      b1.write(reg_ie_diff_07);
                      b1.newLine();
                      b1.write(reg_ie_diff_08);
                      b1.newLine();
                      b1.write(reg_ie_diff_09);
                      b1.newLine();
                      b1.write(reg_ie_diff_10);
                      b1.newLine();
                      b1.write(reg_ie_diff_11);
                      b1.newLine();
                      b1.write(reg_ie_diff_12);
                      b1.newLine();
                      b1.write(reg_ie_diff_13);
                      b1.newLine();
                      b1.write(reg_ie_diff_14);
	    		      b1.newLine();
	    		      b1.write(reg_ie_diff_15);
	    		      b1.newLine();
	    		      b1.write(reg_ie_diff_16);
	    		      b1.newLine();
	    		      b1.write(reg_ie_diff_17);
	    		      b1.newLine();
	    		      b1.write(reg_ie_diff_18);
	    		      b1.newLine();
	    		      b1.write(reg_ie_diff_19);
	                // Closing flushes the buffered text, so regedit reads the complete file when
	                // it imports it later.
	                b1.close();
			
			
		  //Programmeinstellungsregistrydatei anlegen, und fertig sind wir!
		  
		  	final String reg_ie_regheader = "Windows Registry Editor Version 5.00";
		  	// Uses the caller's registry path, which shadows the static field of the same name.
		  	final String reg_ie_Branch1 = "[" + ShortAppPathName + "]";
		  	// In a .reg file, "=-" deletes the named value when imported.
		  	final String reg_ie_ProxyEnable_remove = "\"ProxyEnable\"=-";
		  	final String reg_ie_ProxyServer_remove = "\"ProxyServer\"=-";
		  	final String reg_ie_EnableAutodial_remove = "\"EnableAutodial\"=-";
		  	final String reg_ie_Branch2 = "[" + ShortAppPathName + java.io.File.separator + "Connections]";
		  	final String reg_ie_SavedLegacySettings_remove = "\"SavedLegacySettings\"=-";
		  	final String reg_ie_DefaultConnectionSettings_remove = "\"DefaultConnectionSettings\"=-";		   	
		  	
		   		
		  
		  	final FileWriter f2 = new FileWriter(ShortBackupPathName + java.io.File.separator + RemoverFileName);
			final BufferedWriter b2 = new BufferedWriter(f2);
			
			b2.write(reg_ie_regheader);
			b2.newLine();
			b2.newLine();
			b2.write(reg_ie_Branch1);
			b2.newLine();
			b2.write(reg_ie_ProxyEnable_remove);
			b2.newLine();
			b2.write(reg_ie_ProxyServer_remove);
			b2.newLine();
			b2.write(reg_ie_EnableAutodial_remove);
			b2.newLine();
			b2.newLine();	  
			b2.write(reg_ie_Branch2);
			b2.newLine();
			b2.write(reg_ie_SavedLegacySettings_remove);
			b2.newLine();
			b2.write(reg_ie_DefaultConnectionSettings_remove);
			b2.close();
			
			// The remover is imported first, so the targeted values are cleared before the setter
			// writes the new ones. Both imports use the ShortBackupPathName parameter as their
			// directory.
			final Process p_msie_remove = Runtime.getRuntime().exec("cmd /c regedit /S \"" + ShortBackupPathName +
										        java.io.File.separator + RemoverFileName + "\"");
			p_msie_remove.waitFor();
			
			final Process p_msie_set = Runtime.getRuntime().exec("cmd /c regedit /S \"" + ShortBackupPathName +
										java.io.File.separator + SetterFileName + "\"");
			p_msie_set.waitFor();	
	        } catch (IOException e) {
	                // Only the message is printed; the exception itself is dropped, and whatever
	                // files and imports were already done stay in place.
	                System.out.println("Error on file creation");
	        }
		
			
		  } catch (Exception e) {
			e.printStackTrace();
		  }	
	}

}
