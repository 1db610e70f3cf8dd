package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

/**
 * Base for the per-application writers; each field names a registry location or file used by
 * backup, change and reset.
 */
abstract class RegistryWriter extends YFApplication {
	/** places where the values are stored in the registry */
	String ShortAppPathName;
	/** files with backup infos */
	String BackupFileName;
	String RemoverFileName;
	String SetterFileName;
	/** path with the application configuration*/
	String ShortConfPathName;
	/** main configuration file of the application*/
	String ConfigFileName;
	/** windows registry entries that allows to determine if every nessessary components are installed on the system*/
	String WinRegTestPath;
	String WinRegTestValue;

	public RegistryWriter(EMSGUI emsgui) {
		super(emsgui);
	}
}
