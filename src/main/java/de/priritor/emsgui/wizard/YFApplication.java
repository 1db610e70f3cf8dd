package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JOptionPane;

import lattelib.win.NoSuchRegistryKeyException;
import lattelib.win.NoSuchRegistryValueException;
import lattelib.win.Registry;

abstract class YFApplication
{
	// Configfile of the application
	String ConfigFileName;
	String BackupFileName;
	
	// Name of instdir registry key
	String WinRegTestPath;
	String WinRegTestValue;
	
	// Installationsdireectory
	String ShortAppPathName;
	
	// Name of program to remove yf-files from the application
	String RemoverFileName;
	
	// Name of program to add yf-files to the application
	String SetterFileName;

	// Directory where the Configfile is located
	String ShortConfPathName;

	// needed to access some messages
	EMSGUI emsgui;
	
	public YFApplication(EMSGUI emsgui)
	{
		this.emsgui=emsgui;
	}
	
    /**
     * For a home of /home/u on Linux this is /home/u/yf/backup.
     */
    final static String shortBackupPath = System.getProperty("user.home") + File.separator + "yf" + File.separator + "backup";
	
	/**
	 * This Function has to find the registryentry of every application.
	 * 
	 * @return A string containing the local place of the 
	 * 		   RC3-Application at your disk or an error message 
	 * 		   if the application is not installed.
	 */	

	public String printInstDirectory(String WinRegTestPath, String WinRegTestValue)
	{
		Registry winreg = new Registry();
		try
		{
			// Every registry failure below maps to the same "noSuchApplicationInstalled" result,
			// which callers have to compare against.
			String ShortAppPathName = winreg.getStringValue(WinRegTestPath,WinRegTestValue);
			return ShortAppPathName;
		}
		catch (NoSuchRegistryKeyException e)
		{
			return "noSuchApplicationInstalled";
		}
		catch (NoSuchRegistryValueException e)
		{
			return "noSuchApplicationInstalled";
		}
		catch (Exception e)
		{
			return "noSuchApplicationInstalled";
		}	
	}

    public void testOrCreateBackupPath(String ShortBackupPathName)
    {
    	File f = new File(ShortBackupPathName);
	    if (!f.isDirectory())
	    {
	        f.mkdirs();
	    }
    }

    public void changeSetup(String ShortBackupPathName,String ShortAppPathName)
    {
    	// this method needs to be overriden for every application below.
    }

    public void setupApp(String AppName,String ShortBackupPathName,String ShortAppPathName,String BackupFileName,String ConfigFileName)
    {
		// Subclasses do their work by overriding changeSetup; this method only hands on the two
		// paths.
		changeSetup(ShortBackupPathName,ShortAppPathName);
	}

    public void backupOriginal(String pathName,String fileName,String backupFileName)
    {
		// Alt-Konf. in bak-Datei einlesen
			try
			{
				FileReader f_prog_backup = new FileReader(pathName + File.separator + fileName);
				StringBuffer prog_old_konf_buffer = new StringBuffer();
				int i;
				while ((i = f_prog_backup.read()) != -1)
				{
					prog_old_konf_buffer.append((char) i);
				}
				f_prog_backup.close();
				String prog_old_konf_input = prog_old_konf_buffer.toString();
				// backup Datei wird geschrieben
				new File(shortBackupPath).mkdirs();
				FileWriter f_prog_bak = new FileWriter(shortBackupPath + File.separator + backupFileName);
				f_prog_bak.write(prog_old_konf_input);
				f_prog_bak.close();
			}
			catch (Exception e)
			{
				// A failed read or write is only printed, so the backup file may be missing or
				// absent afterwards.
				e.printStackTrace();
			}

	}
    public String readInConfigFile(String full_path_name)
    {
		String ausgabe="";
		try{
			// Konfigurationsdatei einlesen
			FileReader fr = new FileReader(full_path_name);
			StringBuffer sb = new StringBuffer();
  
			int j;
			while ((j = fr.read()) != -1)
			{
				sb.append((char) j);
			}
							
		    fr.close();
			
		    ausgabe = sb.toString();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// An empty result means either an empty file or a failed read; the two are not told apart.
		return ausgabe;
	}

    static public String readProcessList(String full_path_name)
  {
    String ausgabe="";
    try{
      // Prozessliste einlesen
      FileReader fr = new FileReader(full_path_name);
      StringBuffer sb = new StringBuffer();

      int j;
      while ((j = fr.read()) != -1)
      {
        sb.append((char) j);
      }

        fr.close();

        ausgabe = sb.toString();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return ausgabe;
  }

   public String findWinProcess(String processName)
  {
    try{
    	String processInfo = shortBackupPath + File.separator +  "processes.txt";
    	// the list is written where the backups go, which may not exist yet
    	new File(shortBackupPath).mkdirs();

      // at first create a process-list of all running windows processes using the PS.EXE utility
		Process p_check = Runtime.getRuntime().exec("cmd /c PS.EXE > \"" + processInfo  + "\"");
        p_check.waitFor();

        String konf_input = readProcessList(processInfo);
		// This is a plain substring test, so any line of the listing that contains processName
		// counts as running.
		int test4Application = konf_input.indexOf (processName);

		// delete the temporariy created process list
		Process p_del = Runtime.getRuntime().exec ("cmd /c del \"" + processInfo +
			"\"");
		p_del.waitFor();

    	if (test4Application == -1)
        	return "not running";
        else
            return "running";
    }
    catch(Exception e)
    {
    	// On failure the exception text is returned instead of "running" or "not running", so
    	// callers must not treat every other result as one of those two.
    	return e.toString();
    }
  }


  public String findLinProcess (String processName){

    try{
    	String processInfo = shortBackupPath + File.separator +  "processes.txt";
    	// the list is written where the backups go, which may not exist yet
    	new File(shortBackupPath).mkdirs();
        String[] cmd1 = {"/bin/bash", "-c", "ps -ef > \"" + processInfo + "\""};
        Process p_check = Runtime.getRuntime().exec(cmd1);
        p_check.waitFor();

        String konf_input = readProcessList(processInfo);
        int test4Application = konf_input.indexOf (processName);

        // delete the temporariy created process list
        String[] cmd2 = {"/bin/bash", "-c", "rm \"" + processInfo + "\""};
        Process p_del = Runtime.getRuntime().exec(cmd2);
        p_del.waitFor();

        if (test4Application == -1)
        return "not running";
            else
        return "running";
    }
    catch(Exception e)
    {
        return e.toString();

    }
  }
    
    // Abfrage ob das Backupfile schon vorhanden ist.
 public boolean checkForPreviousConfig(String BackupFileName)
    {
		File datei = new File(shortBackupPath + File.separator + BackupFileName);
		// Same test as look4Backup, but this one also shows the "backups exist" dialog when it
		// finds the file.
		if (datei.exists()&&datei.isFile())
		{
		    JOptionPane.showMessageDialog(null,emsgui.xl.get("WP_BACKUPS_EXIST"),"",JOptionPane.ERROR_MESSAGE);
		    return true;		    
		}
		return false;
	}
    
    // Abfrage ob das Backupfile schon vorhanden ist.
 public boolean look4Backup(String BackupFileName)
    {
		File datei = new File(shortBackupPath + File.separator + BackupFileName);
		if (datei.exists()&&datei.isFile())
		{
		    return true;		    
		}
		return false;
	}

 public void warnRunningApp(String application)
  {
    JOptionPane.showMessageDialog(null,emsgui.xl.get("WP_IS_RUNNING",application),"Error",JOptionPane.ERROR_MESSAGE);
  }

 public void warnMissingBackup(String application)
  {
    JOptionPane.showMessageDialog(null,emsgui.xl.get("WP_NO_BACKUP",application),"Error",JOptionPane.ERROR_MESSAGE);
  }

    /**
     * searchString must occur in inputString: lastIndexOf gives -1 otherwise, and substring then
     * throws. The first part ends just before the last match, and the second starts at it.
     */
    public static String[] zerlege(String inputString,String searchString)
    {
		int index = inputString.lastIndexOf(searchString);
		String teil1 = inputString.substring(0,index);
		String teil2 = inputString.substring(index);
		String[] strArr = 
		{
		    teil1,teil2
		};
		return strArr;
	}   
}
