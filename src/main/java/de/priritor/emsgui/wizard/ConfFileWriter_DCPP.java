package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class is made for writing the Direct Connect++ config file
 * DCPlusPlus.xml.
 *
 */
public class ConfFileWriter_DCPP extends ConfigFileWriter {

  /**
   * The constructor of {@link ConfFileWriter_DCPP}.
   * 
   * The reference to the EMS-GUI wizard is passed on
   * to {@link ConfigFileWriter}.
   * 
   * @param wz the reference to the EMS-GUI wizard.
   */
  
  public ConfFileWriter_DCPP(EMSGUI wz) {
      super(wz);
      
  }
  
  /**
   * The filename of the Direct Connect++ config file.
   */
  final static String ConfigFileName = "DCPlusPlus.xml";
  
  /**
   * The used Filename for the Backup file.
   */
  
  final static String BackupFileName =  "DCPlusPlus.xml.bak";

  /**
   * The path where to search the DC++ path in the
   * Windows Registry.
   */
  
  final static String WinRegTestPath = 
                        "HKEY_LOCAL_MACHINE" +                    
                        File.separator +
                        "SOFTWARE"  + 
                        File.separator + 
                        "DC++";
  
  /**
   * The value in the given path
   * with the real path to Direct Connect++.
   */
  
  final static String WinRegTestValue = "Install_Dir";
  
 
  /**
   * The closing tag of the config file before which
   * missing tags are inserted.
   */
  
  final static String searchString = "</Settings>";
  
  
  
  /**
   * The method changeSetup changes the Direct Connect++
   * config file with the good tags like in this Sample:<br>
   * <br>
   * &lt;SocksServer type="string"&gt;localhost&lt;/SocksServer&gt;<br>
   * &lt;ConnectionType type="int"&gt;2&lt;/ConnectionType&gt;<br>
   * &lt;SocksPort type="int"&gt;1080&lt;/SocksPort&gt;<br>
   * &lt;SocksResolve type="int"&gt;1&lt;/SocksResolve&gt;<br>
   * 
   */
  
  public void changeSetup(String ShortBackupPathName,
                          String ShortAppPathName,
                          String BackupFileName,
                          String ConfigFileName) {
      
      // The parameters BackupFileName and ConfigFileName hide the static fields of the same name,
      // so the passed names are used. Any exception is only printed, and the method returns
      // normally.
      try {      
          
          // The backup is taken before the file is read and rewritten, so it holds the unchanged
          // original.
          backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName); 
          String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
          String konf_input = readInConfigFile(fullAppPath);

      // A tag counts as present if its opening text occurs anywhere in the file. Its value is not
      // checked here, because the replacements further down overwrite it.
      int test_SocksServer      = konf_input.indexOf("<SocksServer type");
      int test_ConnectionType   = konf_input.indexOf("<ConnectionType type");
      int test_SocksPort        = konf_input.indexOf("<SocksPort type");
      int test_SocksResolve     = konf_input.indexOf("<SocksResolve type");
      
      String SocksServer =    "<SocksServer type=\"string\">localhost</SocksServer>";
      String ConnectionType = "<ConnectionType type=\"int\">2</ConnectionType>";
      String SocksPort =      "<SocksPort type=\"int\">1080</SocksPort>";
      String SocksResolve =   "<SocksResolve type=\"int\">1</SocksResolve>";
      
      // test collects the numbers of the missing tags, always in the order 1, 2, 3, 4, so each set
      // of missing tags gives exactly one key. For example, SocksServer and SocksPort missing
      // gives "13". The sixteen branches below cover every possible key, so konf_output is always
      // set.
      String test = "";
      String konf_output = "";
      
      if (test_SocksServer == -1)
          test = test + "1";
      if (test_ConnectionType == -1)
          test = test + "2";
      if (test_SocksPort == -1)
          test = test + "3";
      if (test_SocksResolve == -1)
          test = test + "4";

      // For every combination of missing tags the matching
      // tags are inserted before the closing tag.
      
      if (test.equals(""))
          {
          
            // Nothing is missing, so nothing goes between the two parts around the closing tag.
            String[] strArr1 = zerlege(konf_input, searchString);
            konf_output = strArr1[0] + strArr1[1];
          }
      if (test.equals("1234"))
          {
            String[] strArr1 = zerlege(konf_input, searchString);

            // Missing tags go directly before searchString, between the two parts returned by
            // zerlege. They follow the fixed order server, connection type, port, resolve, with no
            // line breaks added.
            konf_output = strArr1[0] + 
                    SocksServer +
                    ConnectionType +
                    SocksPort +
                    SocksResolve +
                    strArr1[1];
          }
      if (test.equals("123"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      ConnectionType +
                      SocksPort +
                      strArr1[1];
          }
      if (test.equals("124"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      ConnectionType +
                      SocksResolve +
                      strArr1[1];
          }
      if (test.equals("12"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      ConnectionType +
                      strArr1[1];
          }
      if (test.equals("134"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      SocksPort +
                      SocksResolve + 
                      strArr1[1];
          }
      if (test.equals("13"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer + 
                      SocksPort +
                      strArr1[1];
          }
      if (test.equals("14"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      SocksResolve +
                      strArr1[1];
          }
      if (test.equals("1"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksServer +
                      strArr1[1];
          }
      if (test.equals("234"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      ConnectionType +
                      SocksPort +
                      SocksResolve +
                      strArr1[1];
          }
      if (test.equals("23"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      ConnectionType +
                      SocksPort +
                      strArr1[1];
          }
      if (test.equals("24"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      ConnectionType +
                      SocksResolve +
                      strArr1[1];
          }
      if (test.equals("2"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      ConnectionType +
                      strArr1[1];
          }
      if (test.equals("34"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksPort +
                      SocksResolve +
                      strArr1[1];
          }
      if (test.equals("3"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksPort +
                      strArr1[1];
          }
      if (test.equals("4"))
          {
              String[] strArr1 = zerlege(konf_input, searchString);

              konf_output = strArr1[0] + 
                      SocksResolve +
                      strArr1[1];
          }

      
      // These four passes set each tag to its default value, whether the tag was just inserted or
      // already present. For example, an existing SocksPort of 411 becomes 1080. Since . does not
      // match a line break, a match never spans lines.
      Pattern p_dcpp_01 = Pattern.compile("<SocksServer type=.*</SocksServer>");
      Matcher m_dcpp_01 = p_dcpp_01.matcher(konf_output);
      
      String dcpp_output_01 = m_dcpp_01.replaceAll("<SocksServer type=\"string\">localhost</SocksServer>");
      
      Pattern p_dcpp_02 = Pattern.compile("<ConnectionType type=.*</ConnectionType>");
      Matcher m_dcpp_02 = p_dcpp_02.matcher(dcpp_output_01);
      
      String dcpp_output_02 = m_dcpp_02.replaceAll("<ConnectionType type=\"int\">2</ConnectionType>");
      
      Pattern p_dcpp_03 = Pattern.compile("<SocksPort type=.*</SocksPort>");
      Matcher m_dcpp_03 = p_dcpp_03.matcher(dcpp_output_02);
      
      String dcpp_output_03 = m_dcpp_03.replaceAll("<SocksPort type=\"int\">1080</SocksPort>");
      
      Pattern p_dcpp_04 = Pattern.compile("<SocksResolve type=.*</SocksResolve>");
      Matcher m_dcpp_04 = p_dcpp_04.matcher(dcpp_output_03);
      
      String dcpp_output_04 = m_dcpp_04.replaceAll("<SocksResolve type=\"int\">1</SocksResolve>");
      
      // The rewritten text replaces the config file, and the original content remains only in the
      // backup.
      createNewConfigFile(fullAppPath, dcpp_output_04);
      
     
        } catch(Exception e) { e.printStackTrace(); }
        }
        
  }
