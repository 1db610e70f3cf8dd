/*
 * Abstract base holding per-application name fields, with createNewConfigFile, which replaces a
 * file's whole contents with a given string. Subclasses build that string, and write errors are
 * only printed, never thrown.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.FileWriter;

abstract class ConfigFileWriter extends YFApplication {
    
    String ConfigFileName;
    String BackupFileName;
    String WinRegTestPath;
    String WinRegTestValue;
    String LinTestPath;
    
    public ConfigFileWriter( EMSGUI emsgui ) {
        super(emsgui);
    }
    
    public void createNewConfigFile(String full_path_name, String changedInput) {
        try {
            FileWriter fw = new FileWriter(full_path_name);
            fw.write (changedInput);
            fw.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
