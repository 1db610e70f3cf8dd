package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lattelib.win.Registry;

/**
 * Rewrites BitComet.xml so that it uses a proxy on localhost, port 1080, with type 3.
 */
public class ConfFileWriter_BitComet extends ConfigFileWriter
{
    
    static final String ConfigFileName="BitComet.xml";
    static final String BackupFileName="BitComet.xml.bak";
       
    public ConfFileWriter_BitComet(EMSGUI emsgui)
    {
      super(emsgui);
    }   
    
    /**
     * On Windows File.separator is "\", which gives the usual registry key path form.
     */
    static final String WinRegTestPath="HKEY_LOCAL_MACHINE"+File.separator+
    "SOFTWARE"+File.separator+
    "Microsoft"+File.separator+
    "Windows"+File.separator+
    "CurrentVersion"+File.separator+
    "Uninstall"+File.separator+
    "BitComet";
      
    	
    static final String WinRegTestValue1="UninstallString";
    /**
     * The field initializer runs after super() returns, so every construction reads the registry.
     */
    final String WinRegTestValue=printInstDirectory(WinRegTestPath, WinRegTestValue1);
       
      
    /**
     * Missing elements are inserted just before the closing Settings tag, which keeps them inside
     * that element.
     */
    static final String searchString = "</Settings>";
       
    
  //*********************************************printInstDirectory**************************************************************** 
     
        @Override
        public String printInstDirectory(String WinRegTestPath, String WinRegTestValue1)
     {
	// Reads the uninstall command from the registry and strips "uninst.exe" plus the separator in
	// front of it, which leaves the install directory.
	String WinRegTestValue = "";
        String AnwName = "uninst.exe";
        	
        Registry reg = new Registry();
        try {
        	     WinRegTestValue =	reg.getStringValue(WinRegTestPath,
        		                           WinRegTestValue1);
        	     WinRegTestValue = 
        		 WinRegTestValue.substring(0,WinRegTestValue.length()-AnwName.length()-1);
        	     return WinRegTestValue;
        	    }
        	catch(Exception e) 
        	    {
        		
        	     // Any failure, including a missing key or a value shorter than 11 characters,
        	     // returns this fixed marker instead of a path.
        	     return "noSuchApplicationInstalled";
        	     }
        
    }
    
    
    public void changeSetup(String ShortBackupPathName, String ShortAppPathName, String BackupFileName, String ConfigFileName)
    {
        try
            {
            // The original is backed up before it is read, so the backup always holds the file
            // from before this run.
            backupOriginal(ShortAppPathName,  ConfigFileName,  BackupFileName);
            //-----------------original file backed up!-------------
            String fullAppPath=ShortAppPathName+File.separator+ConfigFileName;
            String konf_input = readInConfigFile(fullAppPath);
            
            // A -1 from any probe adds that element's digit to test.
            int test_ProxyServer = konf_input.indexOf("<ProxyServer");
            int test_ProxyType = konf_input.indexOf("<ProxyType");
            int test_ProxyPort = konf_input.indexOf("<ProxyPort");
            int test_SocketStartIntervalMs = konf_input.indexOf("<SocketStartIntervalMs");
            
            // The interval value is in milliseconds: 10000 ms is 10 seconds.
            String ProxyServer = "<ProxyServer>localhost</ProxyServer>";
            String ProxyType = "<ProxyType>3</ProxyType>";
            String ProxyPort = "<ProxyPort>1080</ProxyPort>";
            String SocketStartIntervalMs = "<SocketStartIntervalMs>10000</SocketStartIntervalMs>";
            
            
            // The digits are added in ascending order, so each of the 16 subsets of missing
            // elements matches exactly one branch.
            String test = "", konf_output = "";
           //----------------Set test strings----------------
           if (test_ProxyServer==-1) test = test + "1";
           if (test_ProxyType==-1) test = test + "2";
           if (test_ProxyPort==-1) test = test + "3";
           if (test_SocketStartIntervalMs==-1) test = test + "4";
           
           // no missing lines
           if (test.equals("")) //do nothing than
           	{
        	   // Splitting at the search string and joining the parts again leaves the text
        	   // unchanged when nothing is missing.
        	   String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	   konf_output = strArr1[0]+ //all of configuration before the keyword
        	                strArr1[1];  //all of configuration after the keyword
           	}
           	
           // full setup  (all four corresponding lines missing)
           if (test.equals("1234")) //rewrite all lines)
       	  {
        	 String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	 konf_output = strArr1[0]+ //all of configuration before the keyword
       	                ProxyServer +
       	                ProxyType +
       	                ProxyPort +
       	                SocketStartIntervalMs +
       	                strArr1[1];  //all of configuration after the keyword
        	  }
          
           //----------beginn of the 4 possibilities with three missing lines-----------                
           if (test.equals("123"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	                   ProxyType +
       	                   ProxyPort +
       	           
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
          
           
           if (test.equals("124"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	                   ProxyType +
       	         
       	                   SocketStartIntervalMs +
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
          
           if (test.equals("134"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	         
       	                   ProxyPort +
       	                   SocketStartIntervalMs +
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("234"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   
       	                   ProxyType +
       	                   ProxyPort +
       	                   SocketStartIntervalMs +
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           //----------end of the three missing lines possibilities-----------
           
           //---------beginn of the 6 possibilities with two missing lines------------
           if (test.equals("12"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	                   ProxyType +
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("13"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	         
       	                   ProxyPort +
       	                   
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("14"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyServer +
       	         
       	                   SocketStartIntervalMs +
       	                   
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
             
           
           if (test.equals("23"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyType +
       	         
       	                   ProxyPort +
       	                   
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("24"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	                   ProxyType +
       	         
       	                   SocketStartIntervalMs +
       	                   
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("34"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	         
       	                   ProxyPort +
       	                   SocketStartIntervalMs +
       	                   
       	                   strArr1[1];  //all of configuration after the keyword
        	  }

           // ---------end of the 6 possibilities with two missing lines-------------
           
           //---------beginn of the 4 possibilities with one missing line------
           if (test.equals("1"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
       	         
       	                   ProxyServer +
       	          
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           
           if (test.equals("2"))
      	  {
       	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
      	  konf_output = strArr1[0]+ //all of configuration before the keyword
     	         
     	                   ProxyType +
     	          
     	                   strArr1[1];  //all of configuration after the keyword
      	  }
          
           
           if (test.equals("3"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	         
       	                   ProxyPort +
       	          
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
          
           
           if (test.equals("4"))
       	  {
        	String[] strArr1 =zerlege(konf_input,searchString); //orient to the keyword
        	  konf_output = strArr1[0]+ //all of configuration before the keyword
       	         
       	                   SocketStartIntervalMs +
       	          
       	                   strArr1[1];  //all of configuration after the keyword
        	  }
           //----------end of the 4 possibilities with one missing line-------------
           //-----------------------end of decoding----------------------------------------------
           
         //Change existing config settings to the required values
            Pattern p_bitc_01 = Pattern.compile("<ProxyServer>.*</ProxyServer>");
            // After the insertions, all four elements are present, and these passes force each one
            // to its required value. By default "." does not match line ends, so each element is
            // only matched within a single line.
            Matcher m_bitc_01 = p_bitc_01.matcher(konf_output);
            String bitc_output_01 = m_bitc_01.replaceAll("<ProxyServer>localhost</ProxyServer>");
            
            Pattern p_bitc_02 = Pattern.compile("<ProxyType>.*</ProxyType>");
            Matcher m_bitc_02 = p_bitc_02.matcher(bitc_output_01);
            String bitc_output_02 = m_bitc_02.replaceAll("<ProxyType>3</ProxyType>");
            
            Pattern p_bitc_03 = Pattern.compile("<ProxyPort>.*</ProxyPort>");
            Matcher m_bitc_03 = p_bitc_03.matcher(bitc_output_02);
            String bitc_output_03 = m_bitc_03.replaceAll("<ProxyPort>1080</ProxyPort>");
            
            Pattern p_bitc_04 = Pattern.compile("<SocketStartIntervalMs>.*</SocketStartIntervalMs>");
            Matcher m_bitc_04 = p_bitc_04.matcher(bitc_output_03);
            String bitc_output_04 = m_bitc_04.replaceAll("<SocketStartIntervalMs>10000</SocketStartIntervalMs>");   
            
            // Only the text after all four passes is written.
            createNewConfigFile(fullAppPath, bitc_output_04);
            }
        catch(Exception e)
            {
            // Every failure is printed and swallowed, so the caller does not learn whether the
            // file was changed.
            e.printStackTrace();
            }  
    }
}
