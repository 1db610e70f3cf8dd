/*
 * Counts calls per name and logs an error each time a name runs past HOGTHRESHOLD calls since its
 * last report; after 50 reports for one name the process exits with status 2. setLog must run
 * first, since it creates the map and the arrays, which hold 1000 names.
 */
package de.priritor.ems;

import de.priritor.Log;

import java.util.HashMap;
import java.util.Map;

public class Hog
{
  static final int HOGTHRESHOLD= 100000;
  static Log log;
  static Map counters;
  static int lastcounter= -1;
  static int counts[], hogcounts[];

  public static void setLog(Log logger)
  {
    log= logger;
    counters= new HashMap();
    counts= new int[1000];
    hogcounts= new int[1000];
  }

  public static synchronized void count(String s)
  {
    Integer i= (Integer)counters.get(s);
    if(i == null) {
      i= new Integer(++lastcounter);
      counts[lastcounter]= 0;
      counters.put(s, i);
    }
    int ii= i.intValue();
    // The old value is compared, so a report fires on call 100001.
    if(counts[ii]++ >= HOGTHRESHOLD) {
      counts[ii]= 0;
      log.error("HOG: "+System.currentTimeMillis()
	+" "+s+" "
      			  +Thread.currentThread().getName()
			  );
	hogcounts[ii]++;
	if(hogcounts[ii] >= 50)
	  System.exit(2);
      }
    }

  public static synchronized void reset(String s)
  {
    Integer i= (Integer)counters.get(s);
    if(i != null) {
      int ii= i.intValue();
      counts[ii]= 0;
      hogcounts[ii]= 0;
    }
  }
}
