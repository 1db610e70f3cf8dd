/*
 * Writes a fixed SOCKS proxy setup (localhost, port 1080, method 4) into mirc.ini, and reads a
 * string from the Windows registry through printInstDirectory. changeSetup backs up the file,
 * reads it, and then branches on whether a [socks] header exists. If one exists, the keys missing
 * from the last [socks] section are inserted right after that header. The text is then cut into
 * three parts: before, inside and after that section. The six keys in the middle part are
 * rewritten by regex to the fixed values, and the joined text replaces the file. Without a header,
 * the old text is written back followed by a complete new [socks] section; every cut goes through
 * zerlegeSearchStringInTeil2 at the last marker.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lattelib.win.Registry;

/**
 * Uses the inherited backupOriginal and readInConfigFile, and createNewConfigFile from
 * ConfigFileWriter.
 */
public class ConfFileWriter_mIRC extends ConfigFileWriter {
    
     /**
      * These static names hide the same-named instance fields declared in ConfigFileWriter, so
      * inside this class they resolve to these constants. The file-name parameters of changeSetup
      * in turn shadow them.
      */
     static final String ConfigFileName = "mirc.ini";
     static final String BackupFileName = "mirc.ini.bak";
     
     /**
      * The superclass constructor runs first. The instance field initializers below run only after
      * it returns, including the registry lookup that fills WinRegTestValue.
      */
     public ConfFileWriter_mIRC(EMSGUI emsgui) {
         super(emsgui);
     }
     
     /**
      * Being static, this is set up before any instance exists, and so before the instance
      * initializer passes it to printInstDirectory.
      */
     static final String WinRegTestPath   =   "HKEY_LOCAL_MACHINE" + File.separator + "SOFTWARE" + File.separator + "Microsoft" + File.separator + "Windows" + File.separator + "CurrentVersion"+ File.separator + "Uninstall" + File.separator + "mIRC";
     static final String WinRegTestValue1  =  "UninstallString";
     /**
      * Computed once per object at construction by a registry read. It holds either the trimmed
      * registry string or the fallback text noSuchApplicationInstalled, and it hides the field of
      * the same name in ConfigFileWriter.
      */
     final String WinRegTestValue = printInstDirectory(WinRegTestPath, WinRegTestValue1);
     
     /**
      * Header that marks the section to edit; every cut uses its last occurrence in the text.
      */
     static final String searchString = "[socks]";
     /**
      * Header whose last occurrence after the [socks] header ends the region the regex rewrites
      * may touch.
      */
     static final String searchString2 = "[language]";
     /**
      * Platform line separator, used to end each inserted key line. Section detection searches for
      * "\n[" instead, which finds a header after either a "\n" or a "\r\n" line end.
      */
     private String zeilenUmbruch = System.getProperty("line.separator"); 
     
     /**
      * Splits inputString at the last occurrence of searchString. The first part ends with the
      * marker itself. The second part holds all that follows it: "a[socks]xy;" gives "a[socks]"
      * and "xy;". The marker must occur.
      */
     public static String[] zerlegeSearchStringInTeil2(String inputString, String searchString) {
      
         // lastIndexOf picks the final marker, so with two [socks] headers only the later one is
         // the cut point.
         int index = inputString.lastIndexOf(searchString);
         // Both parts are taken at the same cut point, so whenever this returns, teil1 + teil2
         // equals inputString again; callers rely on this when they join the pieces back.
         String teil1 = inputString.substring(0, index + searchString.length());
         String teil2 = inputString.substring(index + searchString.length());
         String[] strArr = {  teil1,  teil2  };
         return strArr;
     }
     
    /**
     * Reads the string value at the given key, then drops its first character and as many trailing
     * characters as AnwName has. Example: the value "D:\app\mirc.exe" -uninst.exe gives D:\app\.
     * Any exception, such as a missing key or a value shorter than 22 characters, makes substring
     * or the read fail and yields noSuchApplicationInstalled instead.
     */
    @Override
    public String printInstDirectory(String WinRegTestPath, String WinRegTestValue1) {
        
        String WinRegTestValue = "";
        // Only its length, 21 characters, matters: that many characters are cut off the end of the
        // registry string.
        String AnwName = "mirc.exe\" -uninst.exe";
        
        Registry reg = new Registry();
        try {
            WinRegTestValue = reg.getStringValue(WinRegTestPath, WinRegTestValue1);
            WinRegTestValue = WinRegTestValue.substring(1, WinRegTestValue.length() - AnwName.length());
            return WinRegTestValue;
        }
        catch (Exception e) {
            return "noSuchApplicationInstalled";
        }
    }
    
    
    
    /**
     * Order matters here: the backup is taken before the file is read or rewritten, so it holds
     * the pre-change text. The config path is ShortAppPathName, the platform separator and
     * ConfigFileName joined. Any exception ends the method in the catch below, after whatever step
     * it had reached.
     */
    public void changeSetup(String ShortBackupPathName, String ShortAppPathName, String BackupFileName, String ConfigFileName) {
               
        try {
            backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
            String fullAppPath = ShortAppPathName+File.separator+ConfigFileName;
            // The whole file comes in as one string; all later work is string cutting and regex
            // replacement on it.
            String konf_input = readInConfigFile(fullAppPath);
            
            // With a [socks] header the file is edited in place; without one, the else branch
            // writes it back with a full new section appended.
            if (konf_input.indexOf(searchString) != -1) {
                // Each key is searched as a plain substring of the last [socks] section only, up
                // to the next header. A match inside a longer word counts as present, and that
                // key is then not inserted.
                String socksTeil = zerlegeSearchStringInTeil2(konf_input, searchString)[1];
                // A header is taken to be a "[" at the start of a line. Example: a rest of
                // "\nport=1\n[x]" is cut to "\nport=1", so keys of later sections are not counted.
                int naechsterKopf = socksTeil.indexOf("\n[");
                if (naechsterKopf != -1) socksTeil = socksTeil.substring(0, naechsterKopf);
                int test_enabled = socksTeil.indexOf("enabled");
                int test_hostname = socksTeil.indexOf("hostname");
                int test_port = socksTeil.indexOf("port");
                int test_method = socksTeil.indexOf("method");
                int test_dccs = socksTeil.indexOf("dccs");
                int test_useip = socksTeil.indexOf("useip");
                
                // Each entry carries its own trailing separator, so any concatenation of them
                // yields complete lines. The values equal the ones the regex rewrites set later,
                // so inserted lines pass through those rewrites unchanged.
                String enabled = "enabled=yes" + zeilenUmbruch;
                String hostname = "hostname=localhost" + zeilenUmbruch;
                String port = "port=1080" + zeilenUmbruch;
                String method = "method=4" + zeilenUmbruch;
                String dccs = "dccs=yes" + zeilenUmbruch;
                String useip = "useip=yes" + zeilenUmbruch;
                
                // test collects one digit per missing key. The konf_output built in the matching
                // branch is the input for the section rewrite further down.
                String test ="";
                String konf_output = "";
                // Before, inside and after the rewrite region; they are only filled by the cut
                // after the branches.
                String abschnitt1 = "";
                String abschnitt2 = "";
                String abschnitt3 = "";
                String[] complement;
                
                /* each digit marks a missing key; the missing entries are inserted after [socks] */
                if (test_enabled == -1)  test = test + "1";
                if (test_hostname == -1) test = test + "2";
                if (test_port == -1)     test = test + "3";
                if (test_method == -1)   test = test + "4";
                if (test_dccs == -1)     test = test + "5";
                if (test_useip == -1)    test = test + "6";
                
                // Digits are appended in ascending order, so test is always one ascending subset
                // of "123456". Exactly one of the 64 branches matches, including this empty one.
                // Here nothing is inserted, and the split and join leave the file as it was.
                if (test.equals("")) {
                    // Example: splitting "x[socks]\nk" gives "x[socks]" and "\nk", which join back
                    // to the exact input.
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + complement[1];
                }
                
                // Inserted keys always follow the order enabled, hostname, port, method, dccs,
                // useip, with one line separator before the first and one after each.
                if (test.equals("6")) {
                    // The header part ends at "]", so this first separator starts a new line
                    // before the inserted entries.
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + useip + complement[1];
                }
                if (test.equals("5")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + dccs + complement[1];
                }
                // Example: a section that already has enabled, hostname, port and method gives
                // test "56". The output is then the text up to [socks], one separator, the dccs
                // and useip lines, and the old rest.
                if (test.equals("56")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + dccs + useip + complement[1];
                }
                if (test.equals("4")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + method + complement[1];
                }
                if (test.equals("46")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + method + useip + complement[1];
                }
                if (test.equals("45")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + method + dccs + complement[1];
                }
                if (test.equals("456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + method + dccs + useip + complement[1];
                }
                if (test.equals("3")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + complement[1];
                }
                if (test.equals("36")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + useip + complement[1];
                }
                if (test.equals("35")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + dccs + complement[1];
                }
                if (test.equals("356")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + dccs + useip + complement[1];
                }
                if (test.equals("34")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + method + complement[1];
                }
                if (test.equals("346")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + method + useip + complement[1];
                }
                if (test.equals("345")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + method + dccs + complement[1];
                }
                if (test.equals("3456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + port + method + dccs + useip + complement[1];
                }
                // From here, every branch has hostname as its first missing key; these 16 branches
                // cover all subsets of 3 to 6 after it.
                if (test.equals("2")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + complement[1];
                }
                if (test.equals("26")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + useip + complement[1];
                }
                if (test.equals("25")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + dccs + complement[1];
                }
                if (test.equals("256")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + dccs + useip + complement[1];
                }
                if (test.equals("24")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + method + complement[1];
                }
                if (test.equals("246")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + method + useip + complement[1];
                }
                if (test.equals("245")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + method + dccs + complement[1];
                }
                if (test.equals("2456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + method + dccs + useip + complement[1];
                }
                if (test.equals("23")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + complement[1];
                }
                if (test.equals("236")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + useip + complement[1];
                }
                if (test.equals("235")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + dccs + complement[1];
                }
                if (test.equals("2356")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + dccs + useip + complement[1];
                }
                if (test.equals("234")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + method + complement[1];
                }
                if (test.equals("2346")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + method + useip + complement[1];
                }
                if (test.equals("2345")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + method + dccs + complement[1];
                }
                if (test.equals("23456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + hostname + port + method + dccs + useip + complement[1];
                }
                
                // The 32 branches from here on all start with enabled; the first 16 have no 2 in
                // test, and the last 16 include it.
                if (test.equals("1")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + complement[1];
                }
                if (test.equals("16")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + useip + complement[1];
                }
                if (test.equals("15")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + dccs + complement[1];
                }
                if (test.equals("156")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + dccs + useip + complement[1];
                }
                if (test.equals("14")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + method + complement[1];
                }
                if (test.equals("146")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + method + useip + complement[1];
                }
                if (test.equals("145")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + method + dccs + complement[1];
                }
                if (test.equals("1456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + method + dccs + useip + complement[1];
                }
                if (test.equals("13")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + complement[1];
                }
                if (test.equals("136")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + useip + complement[1];
                }
                if (test.equals("135")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + dccs + complement[1];
                }
                if (test.equals("1356")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + dccs + useip + complement[1];
                }
                if (test.equals("134")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + method + complement[1];
                }
                if (test.equals("1346")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + method + useip + complement[1];
                }
                if (test.equals("1345")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + method + dccs + complement[1];
                }
                if (test.equals("13456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + port + method + dccs + useip + complement[1];
                }
                
                if (test.equals("12")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + complement[1];
                }
                if (test.equals("126")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + useip + complement[1];
                }
                if (test.equals("125")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + dccs + complement[1];
                }
                if (test.equals("1256")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + dccs + useip + complement[1];
                }
                if (test.equals("124")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + complement[1];
                }
                if (test.equals("1246")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + useip + complement[1];
                }
                if (test.equals("1245")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + dccs + complement[1];
                }
                if (test.equals("12456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + method + dccs + useip + complement[1];
                }
                if (test.equals("123")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + complement[1];
                }
                if (test.equals("1236")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + useip + complement[1];
                }
                if (test.equals("1235")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + dccs + complement[1];
                }
                if (test.equals("12356")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + dccs + useip + complement[1];
                }
                if (test.equals("1234")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + complement[1];
                }
                if (test.equals("12346")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + useip + complement[1];
                }
                if (test.equals("12345")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + dccs + complement[1];
                }
                // All six keys missing, for example in an empty section. With "\n" as separator,
                // "[socks]\n[x]" becomes "[socks]\n", the six key lines and then "\n[x]", which
                // leaves one blank line before the next header.
                if (test.equals("123456")) {
                    complement = zerlegeSearchStringInTeil2(konf_input, searchString);
                    konf_output = complement[0] + zeilenUmbruch + enabled + hostname + port + method + dccs + useip + complement[1];
                }
                
                // Cuts the text into three parts so the rewrites below touch only the lines
                // between the last [socks] header and the [language] header after it. Without a
                // [language] after the last [socks], the section ends at the next header or at the
                // end of the text. abschnitt2 ends with the [language] header itself when present,
                // which none of the patterns match.
                String[] strArray = zerlegeSearchStringInTeil2(konf_output, searchString);
                abschnitt1 = strArray[0];
                String temp01 = strArray[1];    
                
                // The cut is made at the last [language] in the rest, not at the first.
                if (temp01.indexOf(searchString2) != -1) {
                    String[] strArray2 = zerlegeSearchStringInTeil2(temp01, searchString2);
                    abschnitt2 = strArray2[0];
                    abschnitt3 = strArray2[1];
                } else {
                    // Example: temp01 "\nport=1\n[x]\n" has "\n[" at index 7. abschnitt2 is then
                    // "\nport=1\n" with its newline kept, and abschnitt3 is "[x]\n"; with no later
                    // header, abschnitt3 is empty.
                    int ende = temp01.indexOf("\n[");
                    abschnitt2 = (ende == -1) ? temp01 : temp01.substring(0, ende + 1);
                    abschnitt3 = temp01.substring(abschnitt2.length());
                }
               
                // Without DOTALL the dot matches no line terminator, so each rewrite stops at the
                // end of its line and leaves a "\r\n" intact. Matches are not anchored to the line
                // start, so the key text is found anywhere within a line.
                Pattern p_mirc_01 = Pattern.compile("enabled=.*");
                Matcher m_mirc_01 = p_mirc_01.matcher(abschnitt2);
                String mirc_output_01 = m_mirc_01.replaceAll("enabled=yes");
                
                // The old value is replaced whatever it was, e.g. hostname=abc becomes
                // hostname=localhost.
                Pattern p_mirc_02 = Pattern.compile("hostname=.*");
                Matcher m_mirc_02 = p_mirc_02.matcher(mirc_output_01);
                String mirc_output_02 = m_mirc_02.replaceAll("hostname=localhost");
                
                Pattern p_mirc_03 = Pattern.compile("port=.*");
                Matcher m_mirc_03 = p_mirc_03.matcher(mirc_output_02);
                // Only the first port= match in the section is rewritten, while the other five
                // keys use replaceAll.
                String mirc_output_03 = m_mirc_03.replaceFirst("port=1080");
                
                Pattern p_mirc_04 = Pattern.compile("method=.*");
                Matcher m_mirc_04 = p_mirc_04.matcher(mirc_output_03);
                String mirc_output_04 = m_mirc_04.replaceAll("method=4");
                
                Pattern p_mirc_05 = Pattern.compile("dccs=.*");
                Matcher m_mirc_05 = p_mirc_05.matcher(mirc_output_04);
                String mirc_output_05 = m_mirc_05.replaceAll("dccs=yes");
                
                Pattern p_mirc_06 = Pattern.compile("useip=.*");
                Matcher m_mirc_06 = p_mirc_06.matcher(mirc_output_05);
                String mirc_output_06 = m_mirc_06.replaceAll("useip=yes");
                
                // The three parts are rejoined as they were cut (each cut keeps the file's own line
                // breaks), and the result replaces the whole file.
                createNewConfigFile(fullAppPath, abschnitt1+mirc_output_06+abschnitt3);
                
            } else {
                 // FileWriter truncates the file, and then the old text is written back in full,
                 // followed by a line break and the new section. newLine uses the line.separator
                 // property, the same separator as zeilenUmbruch. Example: input "a" becomes "a",
                 // a break, "[socks]", then the six key lines, each ending in a break.
                 FileWriter fw = new FileWriter(fullAppPath);
                 BufferedWriter buff = new BufferedWriter(fw);
                 
                 buff.write(konf_input);
                 buff.newLine();
                 buff.write("[socks]");
                 buff.newLine();
                 buff.write("enabled=yes");
                 buff.newLine();
                 buff.write("hostname=localhost");
                 buff.newLine();
                 buff.write("port=1080");
                 buff.newLine();
                 buff.write("method=4");
                 buff.newLine();
                 buff.write("dccs=yes");
                 buff.newLine();
                 buff.write("useip=yes");
                 buff.newLine();
                 
                 // close flushes the buffer; text still buffered would not reach the file without
                 // it.
                 buff.close();
             }
             
        } catch (Exception e) {
            // Errors from the backup, the read or a write stop the method here and are only
            // printed; the caller gets no signal.
            e.printStackTrace();
        }
    }
    
}
