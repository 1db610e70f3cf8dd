/*
 * Gathers candidate server addresses from a built-in list, DNS, an encrypted web lookup and
 * search-engine queries, then filters and de-duplicates them. It probes each one with a Server
 * object and merges the usable results by their reported name. run() either returns servers
 * decoded from the config's "found_servers" cache, or enables protocols, feeds every source
 * through addAddress() and waits in getResults(), then saves the results back to the config.
 * addAddress() records each accepted address in added and then either starts an analyzer thread
 * for it or queues it in active for a single serial worker; _doAddress() probes it, moves it into
 * done and removes it from active. The sets added, active and done are shared across threads and
 * each is locked on itself, while the volatile flags stop and disable_U2 are read by every worker.
 */
package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.DNS;
import de.priritor.Misc;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SearchServersParallel {
   /**
    * feedDNSSearch adds the addresses this name resolves to, either through the configured name
    * server or through the system resolver.
    */
   private static final String DNS_NAME = "servers.proxy-net.example";
   
   /**
    * Pause on the feeding thread after each analyzer thread starts in addAddress_parallel, which
    * spaces out the probes.
    */
   private static final int SEARCHTHREAD_DELAY = 500;
   /**
    * Used instead of SEARCHTHREAD_DELAY whenever UDP is enabled, so starts are 2000 ms apart
    * instead of 500 ms.
    */
   private static final int SEARCHTHREAD_DELAY_UDP = 2000;
   
   EMS ems;
   Config config;
   SearchStatus status;
   boolean allow_cached_data;
   String[] protos;
   boolean dontRunInParallel;
   Tweaks tweaks;
   
   /**
    * Set when more than 5 non-U2 servers are reachable (in _doAddress) or more than 8 usable ones
    * are counted (in getResults), unless tweaks enable U2; from then on U2 entries that reach
    * _doAddress are skipped without a probe.
    */
   volatile boolean disable_U2;
   
   /**
    * Every address accepted by addAddress; it drops repeats and gives the total shown in the
    * progress display.
    */
   HashSet<String> added;
   /**
    * Addresses queued or being probed; getResults keeps polling while this is non-empty.
    */
   HashSet<String> active;
   /**
    * Probed address mapped to its Server, usable or not; getResults filters by the "usable" flag.
    */
   HashMap<String,Server> done;
   /**
    * Final merged servers; once non-null, run() and getResults() return it without searching
    * again.
    */
   Server[] search_results;
   
   boolean enable_https;
   boolean enable_https_nonstandard;
   boolean enable_http;
   boolean enable_ftp;
   boolean enable_udp;
   boolean enable_cgir;
   boolean look_for_names_and_ips;
   boolean look_for_cgi_relays;
   
   volatile boolean stop;
   
   /**
    * Zero means no limit on how many addresses are passed on for probing.
    */
   int stopAfterThisManyTried;
   /**
    * Incremented only while a try limit is set, so with no limit it stays 0.
    */
   volatile int thisManyTried;
   /**
    * Zero or negative means no limit; otherwise stop is set once this many usable servers are in
    * done.
    */
   int stopAfterThisManyFound;
   
   /**
    * No protocol list, so run() enables the default protocols, and the cached "found_servers" list
    * is not used.
    */
   public SearchServersParallel(EMS ems, Config config, SearchStatus status) {
      this(ems, config, status, null, false);
   }
   
   /**
    * A null config makes run() fall back to ems.config before any searching starts.
    */
   public SearchServersParallel(EMS ems, Config config
         , SearchStatus status, String[] protos
         , boolean allow_cached_data) {
      this.ems = ems;
      this.config = config;
      this.status = status;
      this.protos = protos;
      this.allow_cached_data = allow_cached_data;
   }
   
   /**
    * Checked both in addAddress and in every getResults poll; reaching it sets stop, which ends
    * feeding and waiting.
    */
   public void setStopAfterFound(int thismany) {
      this.stopAfterThisManyFound = thismany;
   }
   
   /**
    * Once thisManyTried reaches this value, addAddress ignores further addresses.
    */
   public void setStopAfterTried(int thismany) {
      this.stopAfterThisManyTried = thismany;
   }
   
   /**
    * Called on the caller's thread; with dumping enabled, probing runs on a separate feeder thread
    * while this thread waits in getResults.
    */
   public void run() {
      if (allow_cached_data) {
         // Each element is a Base64 string holding one Server as written by toSaveable() at the
         // end of this method.
         AbstractList cached_data_array = config.getArrayList("found_servers");
         // If any entry fails to decode, it is removed from the list and the array is rebuilt from
         // the remaining entries; for example, with 3 entries and a bad second one, the loop runs
         // again over 2 entries. It ends when every entry decodes or the list is empty.
         while (cached_data_array != null && cached_data_array.size() > 0
               && search_results == null) {
            search_results = new Server[cached_data_array.size()];
            for (int i = 0; i < cached_data_array.size(); i++) {
               byte[] info = Base64.base64ToByteArray((String)cached_data_array.get(i));
               try {
                  search_results[i] = new Server(info);
               } catch (Exception e) {
                  cached_data_array.remove(i);
                  search_results= null;
                  break;
               }
            }
         }
         // A null slot discards the cached array and falls back to a fresh search.
         if (search_results != null) {
            for (int i = 0; i < search_results.length; i++) {
               if (search_results[i] == null) {
                  search_results = null;
                  break;
               }
            }
            if (search_results != null) {
               // Cached servers are used as they are: nothing is fed, probed or saved again.
               return;
            }
         }
      }
      
      if (config == null) {
         config = ems.config;
      }
      
      // tweaks must be set before any feeder or addAddress runs, since both consult it for skips
      // and disabled sources.
      tweaks = Tweaks.get(ems, config.getString("tweaks"));
      // A non-null server name makes feedDNSSearch use lookupRecord instead of the system
      // resolver.
      DNS.server = config.getString("dnsserver");
      
      // Explicit protocols are enabled unless tweaks disable them. With no list, non-standard
      // HTTPS is preferred, plain HTTPS is used only when non-standard is disabled, and CGI relays
      // must be enabled explicitly in tweaks, unlike the other protocols.
      if (protos != null) {
         for (int i = 0; i < protos.length; i++) {
            if (protos[i] != null && !tweaks.protocolDisabled(protos[i])) {
               setEnableProtocol(protos[i], true);
            }
         }
      } else {
         if (!tweaks.protocolDisabled("HTTPS/non-standard")) {
            setEnableProtocol("HTTPS/non-standard", true);
         } else if (!tweaks.protocolDisabled("HTTPS")) {
            setEnableProtocol("HTTPS", true);
         }
         if (!tweaks.protocolDisabled("HTTP")) {
            setEnableProtocol("HTTP", true);
         }
         if (!tweaks.protocolDisabled("FTP")) {
            setEnableProtocol("FTP", true);
         }
         if (!tweaks.protocolDisabled("UDP")) {
            setEnableProtocol("UDP", true);
         }
         if (tweaks.protocolEnabled("CGI RELAYS")) {
            setEnableProtocol("CGI RELAYS", true);
         }
      }
      
      if (ems.dump != null) {
         ems.dump.dump("config for searching servers", config.dumpConfig());
      }
      
      // The sets are created before feeding begins because addAddress and the workers lock on
      // them.
      added = new HashSet<String>();
      active = new HashSet<String>();
      done = new HashMap<String,Server>();
      
      if (ems.dump != null) {
         /*
          * With dumping enabled, addresses are collected by a feeder
          * thread and then processed one after another.
          */ 
         dontRunInParallel = true;
         // The feeder runs every source and only then drains the queue in active, so serial
         // probing starts after all sources have been asked.
         Thread t = new Thread(new Runnable() {
            public void run() {
               String where = "feedHints";
               try {
                  feedHints();
                  if (stop) return;
                  where = "feedDNSSearch";
                  feedDNSSearch();
                  if (stop) return;
                  where = "feedCryptSearch";
                  feedCryptSearch();
                  if (stop) return;
                  where = "feedBingSearch";
                  feedBingSearch();
                  if (stop) return;
                  
                  where = "addAddress_serial_process";
                  // Probes the queued addresses one at a time; meanwhile getResults keeps waiting
                  // because active still holds them.
                  addAddresses_serial_process();
               } catch (Exception e) {
                  ems.barf("SearchServersParallel "+where, e);
               }
            }
         });
         t.setName("SearchServersParallel feeder");
         t.start();
         /*
          * Wait until at least some addresses have been fed to the
          * list. Else getResults() would finish immediately, without
          * waiting for the feeder thread to fill the list.
          */
         try {
            Thread.sleep(3000);
         } catch (Exception e) {
         }
      } else {
         // In parallel mode each feed call blocks while it adds addresses, and every address that
         // passes the filters starts a thread and sleeps for the start delay.
         feedHints();
         if (stop) return;
         feedDNSSearch();
         if (stop) return;
         feedCryptSearch();
         if (stop) return;
         feedBingSearch();
         // A stop here returns before getResults, so nothing is stored in search_results or saved.
         if (stop) return;
      }
      
      // Fills search_results, which holds an empty array rather than null when no server was
      // usable, so the loop below then runs zero times.
      getResults();
      
      // Each server is serialised and Base64-encoded. If any one fails, saveList becomes null,
      // later entries are skipped, and null is passed to setParam.
      ArrayList saveList = new ArrayList(search_results.length);
      
      for (int i = 0; i < search_results.length; i++) {
         try {
            byte b[] = search_results[i].toSaveable();
            if (saveList != null) {
               saveList.add(Base64.byteArrayToBase64(b));
            }
         } catch (Exception e) {
            e.printStackTrace();
            saveList = null;
         }
      }
      
      config.setParam("found_servers", saveList);
      config.saveParamsToFile();
   }
   
   /**
    * Sets stop, which the feeders, addAddress and the getResults loop poll; probes already running
    * are not interrupted.
    */
   public void cancel() {
      if (ems.dump != null) {
         ems.dump.dump("signal received", "cancel");
      }
      stop = true;
   }
   
   /**
    * The name is upper-cased and split at '/', so "HTTPS/non-standard" gives name HTTPS with
    * option NON-STANDARD. The look_for_* flags and the non-standard flag are only ever set to
    * true, whatever enable is, and an unknown name changes no flag.
    */
   void setEnableProtocol(String name, boolean enable) {
      String options = null;
      if (name == null) return ;
      name = name.toUpperCase();
      String[] parts = Misc.StringSplit(name, '/');
      if (parts.length > 1) {
         name = parts[0];
         options = parts[1];
      }
      if ("HTTPS".equals(name)) {
         enable_https = enable;
         look_for_names_and_ips = true;
         if (options != null && options.indexOf("NON-STANDARD") >= 0) {
            enable_https_nonstandard = true;
         }
      } else if ("HTTP".equals(name)) {
         enable_http = enable;
         look_for_names_and_ips = true;
      } else if ("FTP".equals(name)) {
         enable_ftp = enable;
         look_for_names_and_ips = true;
      } else if ("UDP".equals(name)) {
         enable_udp = enable;
         look_for_names_and_ips = true;
      } else if ("CGI RELAYS".equals(name)) {
         enable_cgir = enable;
         look_for_cgi_relays = true;
      }
      
      if (ems.dump != null) {
         ems.dump.dump("setEnableProtocol", name+"="+enable);
      }
   }
   
   /**
    * Tests only the text prefix of the address, dropping link-local and private ranges before they
    * reach added or any lookup.
    */
   boolean exclude(String address) {
      if (address.indexOf("0::") == 0) {
         return true;
      }
      if (address.indexOf("169.254.") == 0) {
         return true;
      }
      if (address.indexOf("192.168.") == 0) {
         return true;
      }
      if (address.indexOf("172.")  == 0) {
         int i = Misc.extractInt(address, 4);
         if (i >= 16 && i <= 31) {
            return true;
         }
      }
      if (address.indexOf("10.") == 0) {
         return true;
      }
      if (address.indexOf("192.168.") == 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Filters, de-duplicates and expands one entry, then dispatches it for probing. It may be
    * called from the feeder thread and recursively for TXT and IPv6 results.
    */
   public void addAddress(String address) {
      if (stop) return;
      if (stopAfterThisManyTried != 0
            && thisManyTried >= stopAfterThisManyTried) {
         return;
      }
      
      /*
       * An entry may hold several addresses separated by ';';
       * add each of them on its own.
       */
      String[] addrs = Misc.StringSplit(address, ';');
      if (addrs.length > 1) {
         for (int i = 0; i < addrs.length; i++) {
            addAddress(addrs[i]);
         }
         return;
      }
      
      // Exclusion and tweak skips happen before the address enters added, so they don't count
      // toward the total.
      if (exclude(address)) {
         return;
      }
      
      if (tweaks.skipThis(address)) {
         return;
      }
      
      // The check and the insert share one lock, so when two threads offer the same address only
      // one continues.
      synchronized (added) {
         if (added.contains(address)) {
            return;
         }
         added.add(address);
      }
      
      boolean numeric = false;
      
      // An IPv6 literal is still recorded in added before it is dropped for disabled IPv6, so it
      // counts in searchesTotal.
      if (Misc.smellsLikeIPv6(address)) {
         numeric = true;
         if (!ems.enable_ipv6()) {
            return;
         }
      }
      
      // For a non-U2 entry, a TXT record of the name and of its alt-net variant may supply a U2
      // entry, which is fed back in recursively; substring(0,2) requires at least two characters.
      if (!"U2".equals(address.substring(0,2))) {
         // look up a TXT record that may hold a U2 entry
         String u2 = DNS.instance().lookupRecord(address, "TXT");
         if (u2 != null && !"".equals(u2)
               && "U2".equals(u2.substring(0,2))) {
            addAddress(u2);
         }
         // replaceAll takes a regular expression, so the dots match any character.
         // "node01.proxy-net.example" becomes "node01.alt-net.example"; a name without the pattern
         // is looked up a second time unchanged.
         String alt_address = address.replaceAll("proxy-net.example",
               "alt-net.example");
         u2 = DNS.instance().lookupRecord(alt_address, "TXT");
         if (u2 != null && !"".equals(u2)
               && "U2".equals(u2.substring(0,2))) {
            addAddress(u2);
         }
         if (Misc.looksLikeIP(address)) {
            numeric = true;
         }
      } else {
         numeric = true;
      }
      
      // A host name is resolved and only its IPv6 results are added as separate addresses; any
      // resolver error is ignored and the name itself is still probed.
      if (!numeric && !ems.config.avoid_dns && ems.enable_ipv6()) {
         try {
            InetAddress[] ias = InetAddress.getAllByName(address);
            if (ias != null) {
               for (int i = 0; i < ias.length; i++) {
                  if (ias[i] instanceof Inet6Address) {
                     String ip = ias[i].getHostAddress();
                     addAddress(ip);
                  }
               }
            }
         } catch (Exception e) {
         }
      }
      
      // Counting happens after the recursive calls, so the IPv6 and U2 addresses found for this
      // entry are counted before the entry itself.
      if (this.stopAfterThisManyTried != 0) {
         thisManyTried++;
      }
      
      // Counts usable servers in done, capping the iteration at 9999 entries; reaching the limit
      // sets stop, but the current address is still dispatched.
      if (stopAfterThisManyFound > 0) {
         int foundServers = 0;
         synchronized (done) {
            Set ss = done.entrySet();
            Iterator i = ss.iterator();
            int count2 = 0;
            while (i.hasNext() && ++count2 < 10000) {
               Map.Entry e = (Map.Entry) i.next();
               Server s = (Server)e.getValue();
               if (s.getBoolean("usable")) {
                  foundServers++;
               }
            }
         }
         if (foundServers >= stopAfterThisManyFound) {
            stop = true;
         }
      }
      
      if (dontRunInParallel) {
         addAddress_serial(address);
      } else {
         addAddress_parallel(address);
      }
   }
   
   /**
    * Serial mode only queues the address; the feeder thread's addAddresses_serial_process probes
    * it later.
    */
   private void addAddress_serial(String address) {
      synchronized (active) {
         active.add(address);
      }
   }
   
   /**
    * Reachable non-U2 servers found so far by the analyzer threads; above 5 it disables U2.
    */
   private volatile int found_working = 0;
   
   /**
    * An address containing '/' (sp >= 0) is handled as a CGI relay, and one starting with "U2" as
    * a U2 entry. Every path that returns normally removes the address from active at the end.
    */
   private void _doAddress(String address) {
      int sp = -1;
      boolean u2 = false;
      if (!"U2".equals(address.substring(0,2))) {
         sp = address.indexOf('/');
      } else {
         u2 = true;
         boolean dont_try_u2_yet = true;
         if (dontRunInParallel || disable_U2) {
            dont_try_u2_yet = false;
         }
         if (tweaks != null && tweaks.enableU2()) {
            dont_try_u2_yet = false;
         }
         // Parallel U2 entries wait, polling once a second, until active holds only U2 entries.
         // They ignore each other, so several of them can wait together without blocking each
         // other.
         if (dont_try_u2_yet) {
            boolean others_are_running = true;
            while (others_are_running) {
               try {
                  Thread.sleep(1000);
               } catch (Exception e) {
               }
               others_are_running = false;
               synchronized (active) {
                  Iterator<String> i = active.iterator();
                  while (i.hasNext()) {
                     String x = i.next();
                     if (!"U2".equals(x.substring(0,2))) {
                        others_are_running = true;
                        break;
                     }
                  }
               }
            }
         }
      }   
      // Skipped addresses never reach done, but are still removed from active below so getResults
      // can finish.
      if (    /* skip U2 servers once they have
                  been disabled */
            (u2 && disable_U2) 
            ||
            /* skip cgi relays if this isn't a
                  cgi relay */
            (!look_for_cgi_relays && sp >= 0)
            ||
            /* skip non-cgi-relays if we just want
                  cgi relays */
            (!look_for_names_and_ips && sp < 0) 
         ) {
         /*
          * do nothing; skip them
          */
      } else {
         // The probe runs on this thread; s.start() and isReachable() are called here before the
         // result is stored.
         Server s = new Server(ems, address, null, config, status, this
               , enable_https
               , enable_http
               , enable_ftp
               , enable_udp
               , enable_https_nonstandard);
         s.start();
         if (s.isReachable()) {
            // With 6 reachable non-U2 servers, found_working reaches 6 (> 5) and U2 is disabled
            // unless tweaks enable it.
            if (!u2 && ++found_working > 5) {
               if (tweaks == null || !tweaks.enableU2()) {
                  disable_U2 = true;
               }
            }
         }
         // Stored whether usable or not; getResults and the found limit count only servers flagged
         // "usable".
         synchronized (done) {
            done.put(address, s);
         }
      }
      
      synchronized (active) {
         active.remove(address);
      }
   }
   
   /**
    * Takes any queued address without removing it, so getResults still sees it as running;
    * _doAddress removes it, and the loop returns once active is empty.
    */
   private void addAddresses_serial_process() {
      while (true) {
         String address;
         synchronized (active) {
            if (active.isEmpty()) {
               return;
            }
            Iterator<String> i = active.iterator();
            address = i.next();
         }
         _doAddress(address);
      }
   }
   
   /**
    * One thread per address; the address is added to active inside that thread, and the calling
    * thread then sleeps to space out the starts.
    */
   private void addAddress_parallel(final String address) {
      Thread t = new Thread(new Runnable() {
         public void run() {
            try {
               synchronized (active) {
                  active.add(address);
               }
               _doAddress(address);
            } catch (Exception e) {
               ems.barf("SearchServersParallel.addAddress_parallel", e);
            }
         }
      });
      t.setName("SearchServersParallel analyzer");
      t.start();
      int delay = SEARCHTHREAD_DELAY;
      if(enable_udp) {
         delay = SEARCHTHREAD_DELAY_UDP;
      }
      try {
         Thread.sleep(delay);
      } catch (InterruptedException e) {
      }
   }
   
   /**
    * Number of distinct addresses accepted so far, for progress display.
    */
   public int searchesTotal() {
      int st;
      synchronized (added) { st = added.size(); }
      return st;
   }
   
   /**
    * Number of addresses still queued or being probed.
    */
   public int searchesRunning() {
      int sr;
      synchronized (active) { sr = active.size(); }
      return sr;
   }
   
   /**
    * Polls every 200 ms. Since the loop continues only while the latest poll saw active searches,
    * it ends at the first poll that finds active empty, or as soon as stop is set. It then merges
    * the usable servers by name.
    */
   public Server[] getResults() {
      if (search_results != null) {
         return search_results;
      }
      
      if (status != null) {
         status.SearchStatus_text_major(ems.xl.get("SS_WaitingForResults"));
      }
      
      int lastActiveSearches = 0;
      int lastTotalSearches = 0;
      int lastFoundServers = 0;
      int count = 0;
      int activeSearches = 0;
      int totalSearches = 0;
      int foundServers = 0;
      int lastActiveCount = 0;
      
      if (ems.dump != null) {
         ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", "waiting for results");
      }
      
      long last_shown = 0;
      
      do {
         try {
            Thread.sleep(200);
         } catch (InterruptedException e) {
         }
         
         foundServers = 0;
         
         synchronized (active) {
            activeSearches = active.size();
            if (activeSearches > 0) {
               count = 0;
            } else {
               count++;
            }
         }
         
         synchronized (added) { totalSearches = added.size(); }
         
         synchronized (done) {
            Set ss = done.entrySet();
            Iterator i = ss.iterator();
            int count2 = 0;
            while (i.hasNext() && ++count2 < 10000) {
               Map.Entry e = (Map.Entry) i.next();
               Server s = (Server)e.getValue();
               if (s.getBoolean("usable")) {
                  foundServers++;
                  // The ninth usable server counted in one poll disables U2.
                  if (foundServers > 8) {
                     disable_U2 = true;
                  }
               }
            }
         }
         
         if (status != null
               && (lastActiveSearches != activeSearches
                     || lastTotalSearches != totalSearches
                     || lastFoundServers != foundServers)) {
            // Shows the share of searches still running: 3 active out of 12 total gives 25.
            status.SearchStatus_done_major(100 * activeSearches / totalSearches);
            status.SearchStatus_text_major(ems.xl.get("SS_Status",
                  new Integer(totalSearches), new Integer(activeSearches)));
            status.SearchStatus_text_minor(ems.xl.get("SS_FOUND",
                  new Integer(foundServers)));
            lastActiveSearches = activeSearches;
            lastTotalSearches = totalSearches;
            lastFoundServers = foundServers;
            
            // The list of running addresses is dumped only when its size has changed and at least
            // 5000 ms have passed since the last dump.
            if (ems.dump != null) {
               synchronized (active) {
                  long now = System.currentTimeMillis();
                  if (active.size() != lastActiveCount
                        && now - last_shown >= 5000) {
                     last_shown = now;
                     lastActiveCount = active.size();
                     Iterator i = active.iterator();
                     StringBuilder sb = new StringBuilder();
                     sb.append("still running:\r\n");
                     while (i.hasNext()) {
                        String key = (String) i.next();
                        sb.append("   "); sb.append(key); sb.append("\r\n");
                     }
                     ems.dump.dump("WIZARD_CONNECTABLE_SERVERS", sb.toString());
                  }
               }
            }
         }
         
         // Setting stop here also makes addAddress and the feeders stop adding addresses.
         if (stopAfterThisManyFound > 0 && foundServers >= stopAfterThisManyFound ) {
            stop = true;
         }
         
      } while ((activeSearches > 0 && count < 3) && !stop);
      
      if (status != null) {
         status.SearchStatus_done_major(100);
         status.SearchStatus_text_major(ems.xl.get("SS_CONSOLIDATING"));
         status.SearchStatus_text_minor("");
         if (ems.dump != null) {
            ems.dump.dump("WIZARD_CONNECTABLE_SERVERS"
                  , "now consolidating results");
         }
      }
      
      // Groups the usable servers that have a name by that "name" value. Entries sharing a name,
      // such as a host name and its IP, are combined with Server.merge into one.
      HashMap results = new HashMap();
      Set ss;
      Iterator i;
      
      synchronized (done) {
         ss = done.entrySet();
         i = ss.iterator();
         int count2 = 0;
         while (i.hasNext() && ++count2 < 10000) {
            Map.Entry e = (Map.Entry) i.next();
            if (e == null) continue;
            Server s = (Server)e.getValue();
            if (s == null) continue;
            String key = s.getString("name");
            if (key == null) continue;
            if (!s.getBoolean("usable")) continue;
            Server ex = (Server) results.get(key);
            if (ex == null) {
               results.put(key, s);
            } else {
               s = Server.merge(ex, s);
               results.put(key, s);
            }
         }
      }
      
      // Iteration order follows the HashMap, so the order of servers is unspecified; j caps the
      // copy at 10000.
      Server[] servers = new Server[results.size()];
      
      ss = results.entrySet();
      i = ss.iterator();
      int j = 0;
      while (i.hasNext() && j < 10000) {
         Map.Entry e = (Map.Entry) i.next();
         servers[j++]=(Server)e.getValue();
      }
      
      // Stored even when empty, so a later call returns the empty array while this call returns
      // null.
      search_results = servers;
      
      if (ems.dump != null) {
         for (j = 0; j < servers.length; j++) {
            ems.dump.dump("WIZARD FOUND CONNECTABLE SERVER"
                  , servers[j].dump());
         }
      }
      
      if (servers.length == 0) {
         return null;
      }
      return servers;
   }
   
   
   /////////////////////////////////////////////////////////////////////////
   //
   //             SOURCES
   //
   /////////////////////////////////////////////////////////////////////////
   
   public void feedHints() {
      // Feeds the built-in list, plus IPv6 entries when IPv6 is enabled, in shuffled order so that
      // each run probes in a different sequence. It then adds a fixed set of U2 entries in a set
      // order; addAddress itself checks stop for each of those.
      if (stop) return;
      
      if (tweaks.isDisabled("hints")) {
         return;
      }
      
      // Entries holding a name and IPs separated by ';' are split by addAddress into separate
      // addresses.
      ArrayList<String>h = new ArrayList<String>(Arrays.asList(
            new String[]{
                  "node01.proxy-net.example;203.0.113.1",
                  "node02.proxy-net.example;203.0.113.2",
                  "node03.proxy-net.example;203.0.113.3",
                  "node04.proxy-net.example;203.0.113.4",
                  "node05.proxy-net.example;203.0.113.5",
                  
                  "node06.proxy-net.example;203.0.113.6",
                  "node07.proxy-net.example;203.0.113.7",
                  "node08.proxy-net.example;203.0.113.8",
                  "node09.proxy-net.example;203.0.113.9",
                  "node10.proxy-net.example;203.0.113.10",
                  
                  "node11.proxy-net.example;203.0.113.11",
                  "node12.proxy-net.example;203.0.113.12",
                  "node13.proxy-net.example;203.0.113.13",
                  "node14.proxy-net.example;203.0.113.14",
                  "node15.proxy-net.example;203.0.113.15",
                  
                  "node16.proxy-net.example;203.0.113.16;203.0.113.17",
                  "node17.proxy-net.example;203.0.113.18",
                  "node18.proxy-net.example;203.0.113.19",
                  "node19.proxy-net.example;203.0.113.20",
                  "node20.proxy-net.example;203.0.113.21;203.0.113.22",
                  
                  "node21.proxy-net.example;203.0.113.23",
                  "node22.proxy-net.example;203.0.113.24",
                  "node23.proxy-net.example;203.0.113.25",
                  "node24.proxy-net.example;203.0.113.26",
                  "node25.proxy-net.example;203.0.113.27",

                  "node26.proxy-net.example;203.0.113.28",
                  "node27.proxy-net.example;203.0.113.29",
                  "node28.proxy-net.example;203.0.113.30",
                  "node29.proxy-net.example;203.0.113.31",
                  "node30.proxy-net.example;203.0.113.32",

                  "node31.proxy-net.example;203.0.113.33",
                  "node32.proxy-net.example;203.0.113.34",
                  "node33.proxy-net.example;203.0.113.35",
                  "node34.proxy-net.example;203.0.113.36",
                  "node35.proxy-net.example;203.0.113.37",
            }
            ));
    
      if (ems.enable_ipv6()) {
         h.add("2001:db8::1");
         h.add("2001:db8::2");
         h.add("2001:db8::3");
         h.add("2001:db8::4");
         h.add("2001:db8::5");
         h.add("2001:db8::6");
         h.add("2001:db8::7");
         h.add("2001:db8::8");
         h.add("2001:db8::9");
         h.add("2001:db8::10");
         
         h.add("U2rmUAXkQvEO1HbAsNz7fjKk8pKhnzkhxe5O4=");
         
            h.add("2001:db8::11");
            h.add("2001:db8::12");
            h.add("2001:db8::13");
            h.add("2001:db8::14");
         
         h.add("2001:db8::15");
         h.add("2001:db8::16");
         h.add("2001:db8::17");
         h.add("2001:db8::18");
         h.add("2001:db8::19");
         h.add("2001:db8::20");
         h.add("2001:db8::21");
         h.add("2001:db8::22");
         h.add("2001:db8::23");
         h.add("2001:db8::24");
      }
      
      Collections.shuffle(h);
      
      for (String addthis : h) {
         addAddress(addthis);
         if (stop) break;
      }
      
      // Added last; in parallel mode _doAddress also holds each of these back until no non-U2
      // address is active.
      addAddress("U2B9LW97dwnBUTobGNBI9vJWrz");
      
      addAddress("U2EXpRY9CFCKawMWjgtcXpeHKEkA==");
      addAddress("U2+dIwMu+0QlJNso4/WNe6/4AOn9w=");
      
      addAddress("U2eeDa232QtkRMMZigaHnygnb5TA==");
      addAddress("U222em97rnKLr8LldFQLBGbFKp");
      addAddress("U2+BS9CpD7LKwYiL5O0VsayXoT");
      addAddress("U2cGJCRWtu6wFW+LfLxO9Dvz6ZKIg=");
      addAddress("U2pxDROxgOoDgIdwtbzGSO52/fdw==");
   }
   
   /**
    * Adds the addresses of DNS_NAME. It does nothing when dnssearch is disabled, when DNS is to be
    * avoided, or when only CGI relays are wanted.
    */
   public void feedDNSSearch() {
      if (stop) return;
      
      if (tweaks.isDisabled("dnssearch")) return;
      
      if (ems.config.avoid_dns) {
         return;
      }
      
      if (!look_for_names_and_ips) {
         return;
      }
      
      status.SearchStatus_done_major(2);
      status.SearchStatus_text_major(ems.xl.get("SS_AskingDNSsystem"));
      // with a "dnsserver" setting the A records come from that name server
      if (DNS.server != null) {
         String a = DNS.instance().lookupRecord(DNS_NAME, "A");
         if (a != null && a.length() > 0) addAddress(a);
         return;
      }
      try {
         // IPv6 results are dropped unless IPv6 is enabled; an UnknownHostException means nothing
         // is added.
         InetAddress[] ias = InetAddress.getAllByName(DNS_NAME);
         for (int i = 0; i < ias.length; i++) {
            String ha = ias[i].getHostAddress();
            if (ems.enable_ipv6() || !Misc.smellsLikeIPv6(ha)) {
               addAddress(ha);
            }
         }
      } catch (UnknownHostException e) {
      }
   }
   
   /**
    * Adds every address returned by a default CryptWebSearch, then, with IPv6 enabled, by a second
    * query for IPv6 direct servers.
    */
   public void feedCryptSearch() {
      if (stop) return;
      
      if (tweaks.isDisabled("cryptsearch")) return;
      
      if (!look_for_names_and_ips) {
         return;
      }
      
      CryptWebSearch cws = new CryptWebSearch(ems, config, status);
      String[] ss = cws.getResults();
      if (ss != null && ss.length > 0) {
         for (int i = 0; i < ss.length; i++) {
            addAddress(ss[i]);
         }
      }
      
      if (ems.enable_ipv6()) {
         cws = new CryptWebSearch(ems, config, status
               , "/freedom-servers-04071776.cgi"
               , "SS_DirectServersIPv6");
         ss = cws.getResults();
         if (ss != null && ss.length > 0) {
            for (int i = 0; i < ss.length; i++) {
               addAddress(ss[i]);
            }
         }
      }
   }
   
   /**
    * Runs up to three search queries: direct servers, IPv6 direct servers when IPv6 is enabled,
    * and CGI servers when CGI relays are wanted. Each query uses its own seed and pattern.
    */
   public void feedBingSearch() {
      if (tweaks.isDisabled("bingsearch")) return;
      
      status.SearchStatus_done_major(30);
      status.SearchStatus_text_major(ems.xl.get("SS_AskingSearchEngines"));
      if (look_for_names_and_ips) {
         feedBingSearch("SS_DirectServers", 117774704l, "Eat My Shorts!");
         if (ems.enable_ipv6()) {
            feedBingSearch("SS_DirectServersIPv6", 67573622l, "Burp!");
         }
      }
      
      if (look_for_cgi_relays) {
         feedBingSearch("SS_CGIServers", 118562819l, "Oi!");
      }
   }
   /**
    * Starts a BingSearchParallel and reads its results. Each result is split on ';' here, and
    * every part goes through addAddress, which filters and de-duplicates it.
    */
   public void feedBingSearch(String type, long seed, String pattern) {
      if (tweaks.isDisabled("bingsearch")) return;
      
      BingSearchParallel bsp = new BingSearchParallel(ems, config
            , seed, status, type, pattern);
      bsp.start();
      
      String[] ss = bsp.getResults();
      if (ss != null && ss.length > 0) {
         for (int i = 0; i < ss.length; i++) {
            String[] parts = Misc.StringSplit(ss[i], ';');
            for (int j = 0; j < parts.length; j++) {
               addAddress(parts[j]);
            }
         }
      }
   }
   
}
