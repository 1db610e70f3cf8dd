/*
 * Rewrites a Firefox prefs.js so that its proxy settings point at the local machine. The file is
 * backed up and read as one string. If any of the eleven proxy keys checked below is absent,
 * placeholder user_pref entries are appended. The text then runs through a chain of regex
 * replacements, each working on the previous step's output, and is written back over the original
 * through the inherited backup, read and write helpers.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains the necessary objects to handle
 * the firefox config manipulation.
 */

public class LinConfFileWriter_Firefox extends LinuxConfFileWriter{

	
	public LinConfFileWriter_Firefox(EMSGUI mainobject) {
		super(mainobject);
	}

	/* 
	 * Firefox auf Linux -> 1 Datei
	 * Konfigurationsdatei liegt in 
	 * - LinTestPath (~/.mozilla/firefox)
	 */

	static final String ConfigFileName = "prefs.js";
	static final String BackupFileName = "prefs.js.bak";
	static final String LinTestPath = homeDir + File.separator + ".mozilla"+File.separator+"firefox";


	/**
	 * The LinTestPath parameter shadows the static field of the same name, so the directory passed
	 * in by the caller is the one used. Because the write is the last step inside the try, an
	 * exception in any earlier step leaves the file unwritten.
	 */
	public void changeSetup(String ShortBackupPathName, String LinTestPath, String BackupFileName, String ConfigFileName) {
		// das originale file wird backup gemacht

	try {
		// The Backup-Path will be tested, if it exists and if not, it will be created.

		testOrCreateBackupPath(ShortBackupPathName);

		// The backup is taken before the file is read or changed, so a copy of the untouched file
		// exists even if a later step fails.
		backupOriginal(LinTestPath,ConfigFileName,BackupFileName);

		// Now we have a backup of the configuration and can go on to change the configuration.
		// Initialising the input from ConfigFile
		String fullAppPath =  LinTestPath + File.separator + ConfigFileName;
		String konf_input = readInConfigFile(fullAppPath);
		String konf_output;

		//Sind die relevanten settings vorhanden?

		int test_man_proxy_konf = konf_input.indexOf("user_pref(\"network.proxy.type\"");
		int test_http_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.http\"");
		int test_http_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.http_port\"");

		int test_ftp_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.ftp\"");
		int test_ftp_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.ftp_port\"");

		int test_ssl_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.ssl\"");
		int test_ssl_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.ssl_port\"");

		int test_gopher_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.gopher\"");
		int test_gopher_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.gopher_port\"");

		int test_socks_proxy_ip = konf_input.indexOf("user_pref(\"network.proxy.socks\"");
		int test_socks_proxy_port = konf_input.indexOf("user_pref(\"network.proxy.socks_port\"");

	// If even one key is missing, all eleven placeholder entries are appended, including keys
	// already present. Keys that were present then occur twice, and because the later replacements
	// use replaceAll, both copies are rewritten.
	if (
			(test_man_proxy_konf == -1)||
			(test_http_proxy_ip == -1)||
			(test_http_proxy_port == -1)||
			(test_ftp_proxy_ip == -1)||
			(test_ftp_proxy_port == -1)||
			(test_ssl_proxy_ip == -1)||
			(test_ssl_proxy_port == -1)||
			(test_gopher_proxy_ip == -1)||
			(test_gopher_proxy_port == -1)||
			(test_socks_proxy_ip == -1)||
			(test_socks_proxy_port == -1)
			) {

		//Mindestens eines existiert nicht -> ergaenze

		String manual_proxy_conf = "user_pref(\"network.proxy.type\", 1);";
		// These values only need to be dotted quads and two-to-four-digit ports, so that the
		// patterns below match them and replace them with the local values.
		String http_proxy_ip = "user_pref(\"network.proxy.http\", \"1.2.3.4\");";
		String http_proxy_port = "user_pref(\"network.proxy.http_port\", 1111);";

		String ftp_proxy_ip = "user_pref(\"network.proxy.ftp\", \"4.3.2.1\");";
		String ftp_proxy_port = "user_pref(\"network.proxy.ftp_port\", 2222);";

		String ssl_proxy_ip = "user_pref(\"network.proxy.ssl\", \"5.6.7.8\");";
		String ssl_proxy_port = "user_pref(\"network.proxy.ssl_port\", 3333);";

		String gopher_proxy_ip = "user_pref(\"network.proxy.gopher\", \"5.6.7.8\");";
		String gopher_proxy_port = "user_pref(\"network.proxy.gopher_port\", 3333);";

		String socks_proxy_ip = "user_pref(\"network.proxy.socks\", \"8.7.6.5\");";
		String socks_proxy_port = "user_pref(\"network.proxy.socks_port\", 4444);";


			// Platzhalter-Eintraege anhaengen; IPs und Ports
			// werden weiter unten durch die lokalen Werte ersetzt

		konf_output = konf_input + manual_proxy_conf + http_proxy_ip +
					http_proxy_port + ftp_proxy_ip + ftp_proxy_port +
					ssl_proxy_ip + ssl_proxy_port + gopher_proxy_ip +
					gopher_proxy_port + socks_proxy_ip + socks_proxy_port;

		} else { konf_output = konf_input; }

			//konf_output ist jetzt gefuellt

		// eins - http-proxy-ip schreiben

		Pattern p_http = Pattern.compile("http\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");

		Matcher m_http = p_http.matcher(konf_output);
		String ausgabe1_ip = m_http.replaceAll("http\", \"127.0.0.1\"");

		Pattern p_ssl = Pattern.compile("ssl\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");

		Matcher m_ssl = p_ssl.matcher(ausgabe1_ip);
		String ausgabe2_ip = m_ssl.replaceAll("ssl\", \"127.0.0.1\"");

		Pattern p_gopher = Pattern.compile("gopher\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");

		Matcher m_gopher = p_gopher.matcher(ausgabe2_ip);
		String ausgabe2a_ip = m_gopher.replaceAll("gopher\", \"127.0.0.1\"");

		Pattern p_ftp = Pattern.compile("ftp\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");

		Matcher m_ftp = p_ftp.matcher(ausgabe2a_ip);
		String ausgabe3_ip = m_ftp.replaceAll("ftp\", \"127.0.0.1\"");

		Pattern p_socks = Pattern.compile("socks\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
				"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");

		Matcher m_socks = p_socks.matcher(ausgabe3_ip);
		String ausgabe4_ip = m_socks.replaceAll("socks\", \"127.0.0.1\"");


		// und jetzt noch die jeweiligen Ports (2 bis 4 Stellen) ersetzen

		Pattern p2 = Pattern.compile("http_port\",\\s[0-9]{2,4}");
		// The port patterns match two to four digits after one whitespace character; for example,
		// http_port", 1111 becomes http_port", 8080. A single-digit port is not matched.
		Matcher m2 = p2.matcher(ausgabe4_ip);
		String ausgabe2 = m2.replaceAll("http_port\", 8080");

		Pattern p3 = Pattern.compile("ssl_port\",\\s[0-9]{2,4}");
		Matcher m3 = p3.matcher(ausgabe2);
		String ausgabe3 = m3.replaceAll("ssl_port\", 8080");

		Pattern p3a = Pattern.compile("gopher_port\",\\s[0-9]{2,4}");
		Matcher m3a = p3a.matcher(ausgabe3);
		String ausgabe3a = m3a.replaceAll("gopher_port\", 8080");

		Pattern p4 = Pattern.compile("ftp_port\",\\s[0-9]{2,4}");
		Matcher m4 = p4.matcher(ausgabe3a);
		String ausgabe4 = m4.replaceAll("ftp_port\", 8080");

		Pattern p5 = Pattern.compile("socks_port\",\\s[0-9]{2,4}");
		Matcher m5 = p5.matcher(ausgabe4);
		// The SOCKS port is set to 1080, while the other schemes above are set to 8080.
		String ausgabe5 = m5.replaceAll("socks_port\", 1080");
		// und nun den Proxy-Typ 4 auf MANUAL (1) stellen
		
		Pattern p6 = Pattern.compile("\"network.proxy.type\", 4");
		Matcher m6 = p6.matcher(ausgabe5);
		// Only the value 4 is switched to manual mode (1); any other proxy type stays as it was.
		// The appended placeholder already carries 1.
		String ausgabe6 = m6.replaceAll("\"network.proxy.type\", 1");
		
		// jetzt zurueck in die Ausgangsdatei schreiben
		
		createNewConfigFile(fullAppPath,ausgabe6);
		}
		catch (Exception e ) {
		// The exception is only printed, not rethrown, so the caller cannot tell whether prefs.js
		// was rewritten.
		e.printStackTrace();
		}
	}
}
