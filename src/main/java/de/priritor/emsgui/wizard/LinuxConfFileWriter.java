package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.io.FileWriter;

/**
 * The Class LinuxConfFileWriter.
 */
public class LinuxConfFileWriter extends YFApplication {
	
	/**
	 * Instantiates a new linux conf file writer.
	 * 
	 * @param emsgui
	 *            the emsgui
	 */
	public LinuxConfFileWriter(EMSGUI emsgui) {
		super(emsgui);

	}

	/** The home dir. */
	static final String homeDir = System.getProperty("user.home");

	/** The LinTestPath. */
	String LinTestPath;

	/**
	 * Check for app.
	 * 
	 * @param LinTestPath
	 *            the directory to look for
	 * @return the path if it is a directory, otherwise
	 *         "noSuchApplicationInstalled"
	 */
	public String check4LinApplication(String LinTestPath) {

		// A path that exists but is a regular file also yields the not-installed string.
		File f = new File(LinTestPath);
		if (f.isDirectory()) {
			return LinTestPath;
		} else {
			return "noSuchApplicationInstalled";
		}

	}

	/**
	 * Creates a new configuration file.
	 * 
	 * @param full_path_name
	 *            Absolute path to the configuration file
	 * @param changedInput
	 *            The content which will be placed in the new configuration file
	 */
	public void createNewConfigFile(String full_path_name, String changedInput) {
		try {
			// FileWriter truncates an existing file. Errors are only printed, so callers cannot
			// tell whether the write succeeded.
			FileWriter fw = new FileWriter(full_path_name);

			fw.write(changedInput);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
