/*
 * Rewrites a client configuration file as text so that it points at a SOCKS proxy on localhost
 * port 1080. changeSetup backs up the file, reads it, and looks for one of two ID markers. From
 * the marker it builds a replacement segment with getSocksvalue1 or getSocksvalue2, then passes it
 * to insertProxyEntries. insertProxyEntries splices in the proxy keys that are missing just before
 * searchString, then forces several existing keys to fixed values with regex replacements. The
 * finished text is written back through the inherited createNewConfigFile.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfFileWriter_Azureus extends ConfigFileWriter
{
    
    /**
     * changeSetup has parameters with the same names, which shadow these constants, so inside it
     * the values passed in are used.
     */
    static final String ConfigFileName="azureus.config";
    static final String BackupFileName="azureus.config.bak";
  
    
    public ConfFileWriter_Azureus(EMSGUI emsgui)
     {
       super(emsgui);
     }   
    
    
    /**
     * Built with File.separator, which on Windows is the backslash that registry key paths use.
     */
    static final String WinRegTestPath="HKEY_LOCAL_MACHINE"+File.separator+
    "SOFTWARE"+File.separator+
    "Microsoft"+File.separator+
    "Windows"+File.separator+
    "CurrentVersion"+File.separator+
    "Uninstall"+File.separator+
    "Azureus";
      
    	
    static final String WinRegTestValue="DisplayIcon";
       
      
    /**
     * Anchor text: the configuration is split here, and any new proxy entries go directly in front
     * of it.
     */
    static final String searchString = "i146e18:Colors.warning.red";
       
    
    /**
     * Returns the first match of the pattern: "i", one to three digits, "e2:ID20:", any 22
     * characters, then ":MyTorrents", any one character and "SplitAt" (the dots are regex
     * wildcards). If nothing matches, m.start() throws IllegalStateException, and changeSetup's
     * catch reports it.
     */
    public static String getRandomSocksString1(String konf_input)
     {
       String regex = "i[0-9]{1,3}e2:ID20:.{22}:MyTorrents.SplitAt";
       String content = konf_input;
       
       Matcher m;
       m=Pattern.compile(regex).matcher(content);
       
       m.find();
      
	
       String socksvalue = content.substring(m.start(),m.end());
  
     
       
        return socksvalue;
       }
    

    /**
     * Same as getRandomSocksString1, except the segment must begin with a literal '.' followed by
     * "2:ID20:".
     */
    public static String getRandomSocksString2(String konf_input)
     {
       String regex = "[.]2:ID20:.{22}:MyTorrents.SplitAt";
       String content = konf_input;
       
       Matcher m;
       m=Pattern.compile(regex).matcher(content);
       
       m.find();
      
	
       String socksvalue = content.substring(m.start(),m.end());
  
     
       
        return socksvalue;
       }
    
    public static String getSocksvalue1(String konf_input)
     { 
       String oldsocksvalue = getRandomSocksString1(konf_input);
  
         System.out.println(oldsocksvalue);
      
         String socksvalue = "";
      
      
      
           // "i227e2:ID20:" is 12 characters long, so rest is the 22-character value plus
           // ":MyTorrents.SplitAt". For example, "i227e2:ID20:" + X + ":MyTorrents.SplitAt"
           // becomes "i1e2:ID20:" + X + ":MyTorrents.SplitAt". A segment with any other number
           // after "i" does not match p1 and comes back unchanged.
           String rest = oldsocksvalue.substring(12, oldsocksvalue.length());

          
               // Compile regular expression
               Pattern p1 = Pattern.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
                                              
               // Replace all occurrences of pattern in input
               Matcher m1 = p1.matcher(oldsocksvalue);
             
               socksvalue = m1.replaceAll("i1e2:ID20:" + rest);
                 
             
                
              
                
               System.out.println(socksvalue);
               
              
      
        
    	return socksvalue;
         }
    
    
    public static String getSocksvalue2(String konf_input)
    {
         String oldsocksvalue = getRandomSocksString2(konf_input);
  
         System.out.println(oldsocksvalue);
      
         String socksvalue = "";
      
      
      
           // ".2:ID20:" is 8 characters long, so only the leading marker is swapped: ".2:ID20:" +
           // X + ":MyTorrents.SplitAt" becomes "i1e2:ID20:" + X + ":MyTorrents.SplitAt".
           String rest = oldsocksvalue.substring(8, oldsocksvalue.length());

          
               // Compile regular expression
               Pattern p1 = Pattern.compile("[.]2:ID20:.*:MyTorrents.SplitAt");
                                              
               // Replace all occurrences of pattern in input
               Matcher m1 = p1.matcher(oldsocksvalue);
             
               socksvalue = m1.replaceAll("i1e2:ID20:" + rest);
                 
             
                
              
                
               System.out.println(socksvalue);
               
              
      
        
    	return socksvalue;
         }
       
    

    public static String insertProxyEntries(String konf_input, String socksvalue)
       
       {
           // Each index is -1 when that key text does not occur anywhere in the input.
           int test_i227e12 = konf_input.indexOf("i227e12");
           int test_i1e12 = konf_input.indexOf("i1e12");
           int test_i0e17 = konf_input.indexOf("i0e17");
           int test_i1e2 = konf_input.indexOf("");
           int test_i1e24 = konf_input.indexOf("i1e24:Proxy.Data.SOCKS");
	
           String i227e12 = "i227e12:Enable.Proxy";
           String i1e12 = "i1e12:Enable.SOCKS";
           String i0e17 = "i0e17:Proxy.Data.Enable";
           String i1e2 = "";
           String i1e24 = "i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopy";
           
           
           String test = "", konf_output = "";
   	
           // Each absent key adds its digit in a fixed ascending order, so every set of missing
           // keys gives exactly one string. There is a branch below for each of the 32 possible
           // strings. For example, if only Enable.Proxy and Proxy.Data.SOCKS are missing, test is
           // "15" and that branch inserts i227e12 and then i1e24.
           if (test_i227e12==-1) test = test + "1";
           if (test_i1e12==-1) test = test + "2";
           if (test_i0e17==-1) test = test + "3";
           if (test_i1e2==-1) test = test + "4";
           if (test_i1e24==-1) test = test + "5";
           
           // The split is done once, before any branch, so every branch joins the same two halves
           // around its inserted keys.
           String[] strArr1 =zerlege(konf_input,searchString); //orientiere mich an diesem String
           
           if (test.equals("")) //Nichts umschreiben
           	{
        	   konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                strArr1[1];  //alles ab dem Schluesselwort
           	}
           // Inserted entries always keep this order: i227e12, i1e12, socksvalue, i0e17, i1e2,
           // i1e24. A branch that lacks a key simply leaves it out.
           if (test.equals("12345")) 
       	    {
       		konf_output = strArr1[0]+ //alles bis zum Schluesselwort
       		                 i227e12 +
       		                 i1e12 +
       		                 socksvalue + 
       		                 i0e17 +
       		                 i1e2 +
       		                 i1e24 +
       		                strArr1[1];  //alles ab dem Schluesselwort
       	    }
           if (test.equals("1234"))
       	  {
        	           
       	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
       	                i227e12 +
       	                i1e12 +
       	                socksvalue + 
       	                i0e17 +
       	                i1e2 +
       	                strArr1[1];  //alles ab dem Schluesselwort
        	  }
           
           // socksvalue is inserted only in branches that also add i1e12, and always directly
           // after it; if Enable.SOCKS is already present, the segment is not added.
           if (test.equals("1235"))
       	  {
        	           
       	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                        i227e12 +
            		    i1e12 +
            		    socksvalue + 
            		    i0e17 +
            		    i1e24 +
            		    strArr1[1];  //alles ab dem Schluesselwort
        	  }
          
          if (test.equals("123"))
      	  {
       	           
      	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                        i227e12 +
           		    i1e12 +
           		    socksvalue + 
           		    i0e17 +
           		    strArr1[1];  //alles ab dem Schluesselwort
       	  }
          
          if (test.equals("1245"))
      	  {
       	           
      	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                        i227e12 +
           		    i1e12 +
           		    socksvalue + 
           		    i1e2 +
           		    i1e24 +
           		    strArr1[1];  //alles ab dem Schluesselwort
       	  }
          
          if (test.equals("124"))
      	  {
       	           
      	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                        i227e12 +
           		    i1e12 +
           		    socksvalue + 
           		    i1e2 +
           		    strArr1[1];  //alles ab dem Schluesselwort
       	  }
          
          if (test.equals("125"))
      	  {
       	           
      	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                        i227e12 +
           		    i1e12 +
           		    socksvalue + 
           		    i1e24 +
           		    strArr1[1];  //alles ab dem Schluesselwort
       	  }

          if (test.equals("12"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i1e12 +
         		    socksvalue + 
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
          
          if (test.equals("1345"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i0e17 +
         		    i1e2 +
         		    i1e24 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
 
          if (test.equals("134"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i0e17 +
         		    i1e2 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
 
          if (test.equals("135"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i0e17 +
         		    i1e24 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
 
          if (test.equals("13"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i0e17 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
          
          if (test.equals("145"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i1e2 +
         		    i1e24 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }

          if (test.equals("14"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i1e2 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }
          
          if (test.equals("15"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    i1e24 +
         		    strArr1[1];  //alles ab dem Schluesselwort
     	  }

          if (test.equals("1"))
    	  {
     	           
    	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
                      i227e12 +
         		    strArr1[1]; 
     	  }
          if (test.equals("2345"))
       	  {
        	           
       	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
       	                i1e12 +
       	                socksvalue + 
       	                i0e17 +
       	                i1e2 +
       	                i1e24 +
       	                strArr1[1];  //alles ab dem Schluesselwort
        	  }
          
          if (test.equals("234"))
         	{
          	           
         	 konf_output = strArr1[0]+ //alles bis zum Schluesselwort
         	                i1e12 +
         	                socksvalue + 
         	                i0e17 +
         	                i1e2 +
         	                strArr1[1];  //alles ab dem Schluesselwort
          	  }
          if (test.equals("235"))
        	{
         	           
        	 konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e12 +
        	                socksvalue + 
        	                i0e17 +
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

                    
          
          if (test.equals("23"))
      	  {
       	           
      	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
       	                i1e12 +
       	                socksvalue + 
       	                i0e17 +
       	                strArr1[1];  //alles ab dem Schluesselwort
        	  }
          if (test.equals("245"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e12 +
        	                socksvalue + 
        	                i1e2 +
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }
          if (test.equals("24"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e12 +
        	                socksvalue + 
        	                i1e2 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("25"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e12 +
        	                socksvalue + 
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("2"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e12 +
        	                socksvalue + 
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          
          if (test.equals("345"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i0e17 +
        	                i1e2 +
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("34"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i0e17 +
        	                i1e2 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("35"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i0e17 +
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("3"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i0e17 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          
          if (test.equals("45"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e2 +
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("4"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e2 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          if (test.equals("5"))
        	{
         	           
        	  konf_output = strArr1[0]+ //alles bis zum Schluesselwort
        	                i1e24 +
        	                strArr1[1];  //alles ab dem Schluesselwort
         	  }

          
          // Each replacement below takes the output of an earlier step, so the order matters. The
          // dots in the patterns match any character.
          Pattern p_azu_01 = Pattern.compile("i227e12:Enable.Proxy");
          Matcher m_azu_01 = p_azu_01.matcher(konf_output);
          String azu_output_01 = m_azu_01.replaceAll("i227e12:Enable.Proxy");
          
          // Changes an existing SOCKS flag of 0 to 1, whether or not it was inserted above.
          Pattern p_azu_02 = Pattern.compile("i0e12:Enable.SOCKS");
          Matcher m_azu_02 = p_azu_02.matcher(azu_output_01);
          String azu_output_02 = m_azu_02.replaceAll("i1e12:Enable.SOCKS");
          
          Pattern p_azu_03 = Pattern.compile("i227e2:ID20:.*:MyTorrents.SplitAt");
          Matcher m_azu_03 = p_azu_03.matcher(azu_output_02);
          m_azu_03.replaceAll("");
          
          // Reads azu_output_02, the result after the SOCKS flag change.
          Pattern p_azu_04 = Pattern.compile("i0e17:Proxy.Data.Enable");
          Matcher m_azu_04 = p_azu_04.matcher(azu_output_02);
          String azu_output_04 = m_azu_04.replaceAll("i0e17:Proxy.Data.Enable");
          
          // Greedy match on one line: everything from the first "i1e24:Proxy" to the last anchor
          // is replaced with the fixed proxy block followed by the anchor. Any text in between is
          // dropped, including a different host or port.
          Pattern p_azu_05 = Pattern.compile("i1e24:Proxy.*i146e18:Colors.warning.red");
          Matcher m_azu_05 = p_azu_05.matcher(azu_output_04);
          String azu_output_05 = m_azu_05.replaceAll("i1e24:Proxy.Data.SOCKS.version2:V510:Proxy.Host9:localhost10:Proxy.Port4:108016:Sharing Protocol4:HTTP36:StartStopManager_iNumPeersAsFullCopyi146e18:Colors.warning.red");
          
          // Sets every "i0e2:ID20" marker to "i1e2:ID20" in the final text.
          Pattern p_azu_06 = Pattern.compile("i0e2:ID20");
          Matcher m_azu_06 = p_azu_06.matcher(azu_output_05);
          String azu_output_06 = m_azu_06.replaceAll("i1e2:ID20");
          
          
          return azu_output_06;
       }
       
       //**************************************************** end insertProxyEntries**************************************************************** 
    
         
       public void changeSetup(String ShortBackupPathName, String ShortAppPathName, String BackupFileName, String ConfigFileName)
       {
           try
               {
               // The backup is made before anything is read or written, so a copy of the untouched
               // file exists even if a later step fails.
               backupOriginal(ShortAppPathName,  ConfigFileName,  BackupFileName);
               //-----------------original file backed up!-------------
               String fullAppPath=ShortAppPathName+File.separator+ConfigFileName;
               String konf_input = readInConfigFile(fullAppPath);
               // Both markers are searched for in the same input. If both occur, both branches run
               // from konf_input and the second write replaces the first.
               int test_i227e2ID20 = konf_input.indexOf("i227e2:ID20");
               int test_2ID20 = konf_input.indexOf(".2:ID20");
               
               
               if (test_i227e2ID20 != -1)
               	{
            	   String socksvalue = getSocksvalue1(konf_input);  
            	   String azukonf = insertProxyEntries(konf_input, socksvalue);
            	   createNewConfigFile(fullAppPath, azukonf);
            	}
               
               if (test_2ID20 != -1)
            	{
            	   String socksvalue = getSocksvalue2(konf_input);
            	   insertProxyEntries(konf_input, socksvalue);
            	   String azukonf = insertProxyEntries(konf_input, socksvalue);
            	   createNewConfigFile(fullAppPath, azukonf); 
            	}
               
               }
           catch(Exception e)
               {
               // Any failure, such as a missing file or an ID pattern with no match, is printed.
               // The remaining steps of changeSetup are then skipped.
               e.printStackTrace();
               }  
       }
       }
