package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfFileWriter_Emule extends ConfigFileWriter {

    public ConfFileWriter_Emule(EMSGUI wz) {
        super(wz);
        
    }
    
    final static String ConfigFileName = "preferences.ini";
    
    final static String BackupFileName =  "preferences.ini.bak";
    

    final static String WinRegTestPath = 
        "HKEY_CURRENT_USER" +
        File.separator +
        "Software" + 
        File.separator + 
        "eMule";
    
    final static String WinRegTestValue = "Install Path";
    
    
    
    /**
     * Only keys already in the file are changed, and a missing key is not added. The parameters
     * hide the static fields of the same name, and any exception is only printed.
     */
    public void changeSetup(String ShortBackupPathName,
                            String ShortAppPathName,
                            String BackupFileName,
                            String ConfigFileName) {
        
        try {      
            
            String fullConfPath = ShortAppPathName + File.separator + ConfigFileName;
            
            // The backup comes before reading, so it holds the file as it was.
            backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
            
            String emule_input = readInConfigFile(fullConfPath);
            
            // The single dot replaces exactly one character after the equals sign, e.g.
            // ProxyEnableProxy=0 becomes ProxyEnableProxy=1.
            Pattern p_emule_01 = Pattern.compile("ProxyEnableProxy=.");
            
            Matcher m_emule_01 = p_emule_01.matcher(emule_input);
            
            String emule_output_01 = m_emule_01.replaceAll("ProxyEnableProxy=1");
            
            Pattern p_emule_02 = Pattern.compile("ProxyName=.*");
            
            Matcher m_emule_02 = p_emule_02.matcher(emule_output_01);
            
            String emule_output_02 = m_emule_02.replaceAll("ProxyName=localhost");
            
            // .* runs to the end of the line, since . does not match a line break, so the whole
            // old value goes. For example, ProxyPort=4662 becomes ProxyPort=1080.
            Pattern p_emule_03 = Pattern.compile("ProxyPort=.*");
            
            Matcher m_emule_03 = p_emule_03.matcher(emule_output_02);
            
            String emule_output_03 = m_emule_03.replaceAll("ProxyPort=1080");
            
            Pattern p_emule_04 = Pattern.compile("ProxyType=.");
            
            Matcher m_emule_04 = p_emule_04.matcher(emule_output_03);
            
		String emule_output_04 = m_emule_04.replaceAll("ProxyType=3");
		
		// Also set the CommitFiles option.
	    
		Pattern p_emule_05 = Pattern.compile("CommitFiles=.");
            
            Matcher m_emule_05 = p_emule_05.matcher(emule_output_04);
            
            String emule_output_05 = m_emule_05.replaceAll("CommitFiles=2");
            
            createNewConfigFile(fullConfPath, emule_output_05);
            
        } catch(Exception e) { e.printStackTrace(); }
     
            
    }
    
    
    
}
