package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfFileWriter_Firefox extends ConfigFileWriter {

    public ConfFileWriter_Firefox(EMSGUI wz) {
        super(wz);
        
    }
    
    final static String ConfigFileName = "prefs.js";
    
    final static String BackupFileName =  "prefs.js.bak";
    

    final static String WinRegTestPath = 
        "HKEY_LOCAL_MACHINE" +
        File.separator +
        "SOFTWARE" + 
        File.separator + 
        "Microsoft" + 
        File.separator +
        "Windows" +
        File.separator + 
        "CurrentVersion" +
        File.separator + 
        "App Paths" +
        File.separator + 
        "firefox.exe";
    
    final static String WinRegTestValue = "Path";
    
    
    
    /**
     * The parameters BackupFileName and ConfigFileName hide the static fields of the same name.
     * Any exception is only printed, and the method returns normally.
     */
    public void changeSetup(String ShortBackupPathName,
                             String ShortAppPathName,
                              String BackupFileName,
                               String ConfigFileName) {
        
        try {      
            
           // The backup is taken before reading, so it holds the file as it was.
           backupOriginal(ShortAppPathName, ConfigFileName, BackupFileName);
            
            String fullAppPath = ShortAppPathName + File.separator + ConfigFileName;
            String konf_input = readInConfigFile(fullAppPath);

          // Each name is searched with its closing quote, so "network.proxy.http" does not match
          // the http_port entry. A result of -1 means the pref is missing.
          int test_man_proxy_konf   = konf_input.indexOf("user_pref(\"network.proxy.type\"");
          int test_http_proxy_ip    = konf_input.indexOf("user_pref(\"network.proxy.http\"");
          int test_http_proxy_port  = konf_input.indexOf("user_pref(\"network.proxy.http_port\"");
          int test_ftp_proxy_ip     = konf_input.indexOf("user_pref(\"network.proxy.ftp\"");
          int test_ftp_proxy_port   = konf_input.indexOf("user_pref(\"network.proxy.ftp_port\"");
          int test_ssl_proxy_ip     = konf_input.indexOf("user_pref(\"network.proxy.ssl\"");
          int test_ssl_proxy_port   = konf_input.indexOf("user_pref(\"network.proxy.ssl_port\"");
          int test_gopher_proxy_ip     = konf_input.indexOf("user_pref(\"network.proxy.gopher\"");
          int test_gopher_proxy_port   = konf_input.indexOf("user_pref(\"network.proxy.gopher_port\"");
          int test_socks_proxy_ip    = konf_input.indexOf("user_pref(\"network.proxy.socks\"");
          int test_socks_proxy_port  = konf_input.indexOf("user_pref(\"network.proxy.socks_port\"");
          /*
           * If for one of these command strings -1 is returned, the
           * complete proxy configuration is appended with placeholder
           * values, which are replaced by the substitutions below.
           */
          
          if (test_man_proxy_konf == -1 || test_http_proxy_ip == -1 ||
                  test_http_proxy_port == -1 || test_ftp_proxy_ip == -1 ||
                  test_ftp_proxy_port == -1 || test_ssl_proxy_ip == -1 ||
                  test_ssl_proxy_port == -1 || test_gopher_proxy_ip == -1 ||
                  test_gopher_proxy_port == -1 || test_socks_proxy_ip == -1 ||
                  test_socks_proxy_port == -1)
          {
              /*
               * So, everything has to be added into the config file.
               */
              String manual_proxy_conf = "user_pref(\"network.proxy.type\", 1);";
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
              
              // If any one pref is missing, all eleven are appended, so prefs already present get
              // a second entry. The placeholder addresses and ports only have to fit the patterns
              // below, which then overwrite them along with any existing values.
              konf_input = konf_input + manual_proxy_conf + http_proxy_ip + http_proxy_port
                           + ftp_proxy_ip + ftp_proxy_port + ssl_proxy_ip + ssl_proxy_port
                           + gopher_proxy_ip + gopher_proxy_port + socks_proxy_ip + socks_proxy_port;
          }


        
        // This matches a dotted IPv4 address with each part from 0 to 255, preceded by exactly one
        // whitespace character. A host name or other spacing is left unchanged. The closing quote
        // after http keeps the http_port entry from matching.
        Pattern p_http = 
            Pattern.compile("http\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
        
        Matcher m_http = p_http.matcher(konf_input);
        
        String ausgabe1_ip = m_http.replaceAll("http\", \"127.0.0.1\"");
        
        // Here the substition for the ssl_ip

        Pattern p_ssl = 
            Pattern.compile("ssl\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
        
        Matcher m_ssl = p_ssl.matcher(ausgabe1_ip);
        
        String ausgabe2_ip = m_ssl.replaceAll("ssl\", \"127.0.0.1\"");
        
        
        Pattern p_gopher = 
            Pattern.compile("gopher\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
        
        Matcher m_gopher = p_gopher.matcher(ausgabe2_ip);
        
        String ausgabe2a_ip = m_gopher.replaceAll("gopher\", \"127.0.0.1\"");
        
        
        Pattern p_ftp = 
            Pattern.compile("ftp\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
        
        Matcher m_ftp = p_ftp.matcher(ausgabe2a_ip);
        
        String ausgabe3_ip = m_ftp.replaceAll("ftp\", \"127.0.0.1\"");
      
        
        Pattern p_socks = 
            Pattern.compile("socks\",\\s\"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\"");
        
        Matcher m_socks = p_socks.matcher(ausgabe3_ip);
        
        String ausgabe4_ip = m_socks.replaceAll("socks\", \"127.0.0.1\"");
        

        // Here the first substition for a port
        
        Pattern p2 = Pattern.compile("http_port\",\\s[0-9]{2,4}");
        
        Matcher m2 = p2.matcher(ausgabe4_ip);
        
        // For example, the placeholder port 1111 has four digits, fits [0-9]{2,4}, and becomes
        // 8080.
        String ausgabe2 = m2.replaceAll("http_port\", 8080");
        
        
        // Here the substition for the next port
        
        Pattern p3 = Pattern.compile("ssl_port\",\\s[0-9]{2,4}");
        

        Matcher m3 = p3.matcher(ausgabe2);
        
        String ausgabe3 = m3.replaceAll("ssl_port\", 8080");

        Pattern p3a = Pattern.compile("gopher_port\",\\s[0-9]{2,4}");
        
        Matcher m3a = p3a.matcher(ausgabe3);
        
        String ausgabe3a = m3a.replaceAll("gopher_port\", 8080");
        
        
        // Here the substition for the next port

        Pattern p4 = Pattern.compile("ftp_port\",\\s[0-9]{2,4}");
        

        Matcher m4 = p4.matcher(ausgabe3a);
        
        String ausgabe4 = m4.replaceAll("ftp_port\", 8080");

        Pattern p5 = Pattern.compile("socks_port\",\\s[0-9]{2,4}");
        

        Matcher m5 = p5.matcher(ausgabe4);
        
        // SOCKS gets port 1080, while HTTP, SSL, gopher and FTP get 8080.
        String ausgabe5 = m5.replaceAll("socks_port\", 1080");

        
        // Now the handling for an existent config string to manual proxy config

        Pattern p6 = Pattern.compile("\"network.proxy.type\", 4");
        

        Matcher m6 = p6.matcher(ausgabe5);
        
        // An existing type of 4 is switched to 1, the same value the appended block writes. Any
        // other type is left as it is.
        String ausgabe6 = m6.replaceAll("\"network.proxy.type\", 1");
        
        // The rewritten text replaces the file at fullAppPath, and the old content is kept only in
        // the backup.
        createNewConfigFile(fullAppPath, ausgabe6);
        
        
    

        } catch(Exception e) { e.printStackTrace(); }
        }
        
    
    
    
    
}
