package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * 
 * This class is made for writing the BitSpirit config file
 * proxy.ini.
 *
 */
public class ConfFileWriter_BitSpirit extends ConfigFileWriter {

  /**
   * The constructor of {@link ConfFileWriter_BitSpirit}.
   * 
   * The reference to the EMS-GUI wizard is passed on
   * to {@link ConfigFileWriter}.
   * 
   * @param wz the reference to the EMS-GUI wizard.
   */
  
  public ConfFileWriter_BitSpirit(EMSGUI wz) {
      super(wz);
      
  }
  
  /**
   * The filename of the BitSpirit config file.
   */
  final static String ConfigFileName = "proxy.ini";
  
  /**
   * The used Filename for the Backup file.
   */
  
  final static String BackupFileName =  "proxy.ini.bak";

  /**
   * The path where to search the BitSpirit path in the
   * Windows Registry.
   */
  
  final static String WinRegTestPath = 
                        "HKEY_CURRENT_USER" +
                        File.separator +
                        "Software" + 
                        File.separator + 
                        "ByteLinker" + 
                        File.separator + 
                        "BitSpirit";
  
  /**
   * The value in the given path
   * with the real path to BitSpirit.
   */
  
  final static String WinRegTestValue = "AppPath";
  
  /**
   * The method changeSetup writes the BitSpirit config 
   * file with default values from scratch.
   * (No considerations about any existent values)
   * 
   */
  
  public void changeSetup(String ShortBackupPathName,
                          String ShortAppPathName,
                          String BackupFileName,
                          String ConfigFileName) {
      
      // The parameters BackupFileName and ConfigFileName hide the static fields of the same name,
      // so only the passed values are used here. Any exception is only printed, and the method
      // returns normally.
      try {      
          
          String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
          
          // The backup must come first. Opening the FileWriter below truncates the existing file,
          // so its old content survives only in the backup.
          backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
          
        FileWriter f_bs = new FileWriter(fullAppPath);        
        BufferedWriter b_bs = new BufferedWriter(f_bs);    
         
                  
        b_bs.write("[Your_Freedom]");
        b_bs.newLine();
        b_bs.write("Proxy = 3");
        b_bs.newLine();
        b_bs.write("Resolve = 1");
        b_bs.newLine();
        b_bs.write("Server = 127.0.0.1");
        b_bs.newLine();
        b_bs.write("Port = 1080");
        b_bs.newLine();
        b_bs.write("User = ");
        b_bs.newLine();
        b_bs.write("Pass = ");
        b_bs.newLine();
        b_bs.write("Domain = ");
        b_bs.newLine();
        b_bs.write("Timeout = 12");
        b_bs.newLine();
        b_bs.write("HTTPOnly = 0");
        b_bs.newLine();
        // Closing flushes the buffered lines to the file.
        b_bs.close();
        
        } catch(Exception e) { e.printStackTrace(); }
        }
        
  }
