/*
 * Points aMule's amule.conf at a proxy on localhost port 1080 by regex replacement on the whole
 * file. changeSetup checks the backup path, backs up the file, reads it, chains five replacements,
 * each on the previous output, and writes the result over the file.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinConfFileWriter_Amule extends LinuxConfFileWriter {
    
    static final String ConfigFileName = "amule.conf";
    static final String BackupFileName = "amule.conf.bak";
    
    public LinConfFileWriter_Amule( EMSGUI emsgui ) {
        super(emsgui);
    }
    
    /**
     * Built from homeDir, which is inherited, when the class is initialized.
     */
    static final String LinTestPath = homeDir + File.separator + ".aMule";
    
    public void changeSetup(String ShortBackupPathName, String LinTestPath, String BackupFileName, String ConfigFileName) {
        try {
            testOrCreateBackupPath(ShortBackupPathName);
            String fullConfPath = LinTestPath+File.separator+ConfigFileName;
            // The backup is taken before the file is read and rewritten, so it keeps the old
            // content.
            backupOriginal(LinTestPath, ConfigFileName, BackupFileName);
            String amule_input = readInConfigFile(fullConfPath);
            
            // The dot matches exactly one character that is not a line break. So
            // ProxyEnableProxy=0 becomes =1, ProxyEnableProxy=10 stays =10, and an empty value is
            // not matched at all.
            Pattern p_amule_01 = Pattern.compile("ProxyEnableProxy=.");
            Matcher m_amule_01 = p_amule_01.matcher(amule_input);
            String amule_output_01 = m_amule_01.replaceAll("ProxyEnableProxy=1");
            
            // Replaces the rest of the line, whatever the old value was.
            Pattern p_amule_02 = Pattern.compile("ProxyName=.*");
            Matcher m_amule_02 = p_amule_02.matcher(amule_output_01);
            String amule_output_02 = m_amule_02.replaceAll("ProxyName=localhost");
            
            Pattern p_amule_03 = Pattern.compile("ProxyPort=.*");
            Matcher m_amule_03 = p_amule_03.matcher(amule_output_02);
            String amule_output_03 = m_amule_03.replaceAll("ProxyPort=1080");
            
            Pattern p_amule_04 = Pattern.compile("ProxyType=.");
            Matcher m_amule_04 = p_amule_04.matcher(amule_output_03);
            String amule_output_04 = m_amule_04.replaceAll("ProxyType=3");
            
            Pattern p_amule_05 = Pattern.compile("MaxConnections=.*");
            Matcher m_amule_05 = p_amule_05.matcher(amule_output_04);
            String amule_output_05 = m_amule_05.replaceAll("MaxConnections=2");
            
            // The chained result replaces the whole file.
            createNewConfigFile(fullConfPath, amule_output_05);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
