package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.WebConnection;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** EMSC_SC_cgi enables the use of a EMS CGI server.
 *
 */
public class EMSC_SC_cgi extends EMSC_SC implements TimeOutable, Runq_Runnable {

  final static boolean DEBUG = false;
  final static boolean DEBUG_FRAMES = false;

  static final int defaultKeepalive = 20 * 1000;
  static final int defaultDownlinkTimeout = 30 * 1000;

  static final int DEFAULT_UPLINK_MAXDELAY = 500;
  static final int DEFAULT_UPLINK_URGENTDELAY = 20;
  static final int DEFAULT_UPLINK_THRESHOLD = 3;
  static final int DEFAULT_UPLINK_MINDELAY = 1;


  static final int DEFAULT_DOWNLINK_RECONNECT_DELAY = 0;

  /** Default connect timeout of the downlink. */
  static final int DEFAULT_DOWNLINK_CONNECTION_TIMEOUT = 0;


  int uplink_maxdelay = DEFAULT_UPLINK_MAXDELAY;
  int uplink_urgentdelay = DEFAULT_UPLINK_URGENTDELAY;
  int uplink_threshold = DEFAULT_UPLINK_THRESHOLD;
  int uplink_mindelay = DEFAULT_UPLINK_MINDELAY;
  int downlink_reconnect_delay = DEFAULT_DOWNLINK_RECONNECT_DELAY;
  int downlink_connect_timeout = DEFAULT_DOWNLINK_CONNECTION_TIMEOUT;


  /** The uplink is rescheduled with this delay when there is nothing to send. */
  static final int UPLINK_DELAY_LONG = 2000;

  /**
   * Hint passed through TimeOuterFirer.fire and matched in runq_run to run uplinkThread.
   */
  static final int RUNQ_UPLINK = 173474;

  static int length_post = 0;

  volatile int keepalive = defaultKeepalive;
  volatile int downlinkTimeout = defaultDownlinkTimeout;


  /** The host field that's sent as part of the HTTP request.*/
  String host_after_proxy;

  /* ... and the port. */
  int port_after_proxy;


  /** The codec for uplink dataset. */
  volatile CoDec_HTML codec_uplink;

  volatile CoDec_HTML codec_downlink;

  
  boolean use_proxy = false;


  boolean use_proxyauth = false;


  boolean use_auth = false;


  boolean version_sent = false;


  // --- these values relate to the UPLINK only ---

  /** Counts the number of currently active uplink attempts. */
  volatile int inUplink;


  /** If true, the uplink is not fired any more. */
  volatile boolean stop_uplink;


  /** This timeouter triggers the next uplinkThread thread for our CGI impl. */
  TimeOuter to_uplink;

  /** This socket is the CGI uplink. */
  volatile Socket uplink;

  /** Used to send keepalives out on the uplink in regular intervals. */
  volatile TimeOuter to_keepalive;

  /** Adjusts the uplink bandwidth to the POST size after some time. */
  TimeOuter to_adjust;


  /** If set, server hopping is avoided. */
  boolean uplink_cgihack;

  volatile int uplink_cgihack_count;

  volatile boolean uplink_flush;

  /**
    * amount of bytes we have written out already in this request
    */
  volatile int writecounter;

  int sleeptime = 10;
  long flushWhen;
  boolean flushed;

  /**
    * set once frames have been received on the downlink
    */
  boolean auth_sent = false;


  // --- these values relate to the DOWNLINK only ---

  /** This is the downlink thread. */
  volatile Thread t_downlink;
  
  
  /** If true, the downlink thread stops. */
  volatile boolean stop_downlink;
  
  
  /** The downlink Socket */
  volatile Socket downlink;
  
  
  /** If this times out, downlink will be closed and re-opened. */
  TimeOuter to_downlink;
  
  
  /** Mangled session_id ready to use as part of URI path element. */
  String session_id_connect;



  /**
    * The one and only constructor.
    * @param connect the EMS instance
    * @param env the connection
    */
  public EMSC_SC_cgi(EMS connect, Connection env, String test_server) {

    super(connect, env, test_server);

    uplink_maxdelay = getConfigValue("cgi_uplink_maxdelay", DEFAULT_UPLINK_MAXDELAY);
    uplink_urgentdelay = getConfigValue("cgi_uplink_urgentdelay", DEFAULT_UPLINK_URGENTDELAY);
    uplink_threshold = getConfigValue("cgi_uplink_threshold", DEFAULT_UPLINK_THRESHOLD);
    uplink_mindelay = getConfigValue("cgi_uplink_mindelay", DEFAULT_UPLINK_MINDELAY);
    downlink_reconnect_delay = getConfigValue("cgi_downlink_reconnect_delay", DEFAULT_DOWNLINK_RECONNECT_DELAY);
    downlink_connect_timeout = getConfigValue("cgi_downlink_connect_timeout", connect.config.connect_timeout);

  }


  /**
    * Builds the session id used in the URI, sets up the timeouters
    * and starts uplink and downlink.
    */
  @Override
  protected void startConnection() {

    boolean encryption = ems.config.getBoolean("encryption");
    boolean aes = encryption && ems.config.getBoolean("aes");

    // Case carries flags. Char 0 is upper-case when encryption is on, char 2 when AES is on, and
    // char 1 is always upper-cased. Example: "abcdef" with encryption and no AES gives "ABcdef".
    // session_id needs at least 3 chars.
    StringBuilder sb = new StringBuilder(16);
    if(encryption)
      sb.append(Character.toUpperCase(session_id.charAt(0))); // encryption flag
    else
      sb.append(session_id.charAt(0)); // encryption flag
    sb.append(Character.toUpperCase(session_id.charAt(1)));
    if(aes)
      sb.append(Character.toUpperCase(session_id.charAt(2))); // aes flag
    else
      sb.append(session_id.charAt(2)); // aes flag
    sb.append(session_id.substring(3));
    
    session_id_connect = sb.toString();

    // length_post is static and set only while still 0, so a size already reduced after a 413/500
    // is kept.
    if(length_post == 0)
      length_post = ems.config.initial_post_size;

    if(! flag_test) {
      stopKeepalive();
      to_keepalive = new TimeOuter(this, "EMSC_SC_cgi keepalive");
      to_keepalive.setPrecision(500);

      to_downlink = new TimeOuter(this, "EMSC_SC_cgi downlink");
      to_downlink.setPrecision(500);
    }

    to_uplink = new TimeOuter(this, "EMSC_SC_cgi uplink");

    update_stats_every = 2 * 1000;

    startLink();
  }



  /**
    * restartConnection closes both links.
    */
  @Override
  protected void restartConnection() {
    try {
      downlink.close();
    } catch(Exception e) {
    }
    try {
      uplink.close();
    } catch(Exception e){
    }
    // NO startLink() here, to_uplink keeps firing automatically
  }
    

  /**
    * Called to establish network thread connections..
    */
  void startLink() {
    startUplink();
    startDownlink();
  }
  
  
  /**
    * Called to establish network thread connections (uplink)..
    */
  void startUplink() {

    sendVersion();

    version_sent = true;

    if(! flag_test) {
      to_adjust = new TimeOuter(this, "EMSC_SC_cgi adjust");
      to_adjust.setPrecision(5000);
      to_adjust.reschedule(5000);
    }
  }
  
  
  /**
    * Called to establish network thread connections (downlink).
    */
  void startDownlink() {

    downlink = null;
    
    
    t_downlink = new Thread(new Runnable() { public void run() {
      try {
        downlinkThread();
      } catch(Exception e) { ems.barf("EMSC_SC_cgi.startDownlink", e); }
    } });
    t_downlink.setName("EMSC_SC_cgi downlink");
    t_downlink.start();
  }

  
  /** Builds a WebConnection with a length of 0. */
  WebConnection get_connection(boolean isUplink) {
    return get_connection(isUplink, 0);
  }


  /**
    * Builds the WebConnection with its HTTP headers
    * for processing the next request
    */
  WebConnection get_connection(boolean isUplink, int length) {

    String host = ems.config.tunnelhost;

    int pos = host.indexOf('/');
    if(pos >=0)
      host = host.substring(0, pos);

    int port = ems.config.tunnelport;
    String suffix = null;
    String uri = null;
    // Only prints a stack trace; the connection is still built.
    if(isUplink && length == 0) {
      System.out.println("DEPRECATED! Don't use length=0 in an uplink!");
      try {
        throw new Exception("stack trace");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    // For a tunnelhost of the form host:port/path, the path becomes the URI and the session id
    // moves into the query. A '/' at index 0 is not treated this way.
    if(ems.config.tunnelhost.indexOf('/') > 0) {
      int posslash = ems.config.tunnelhost.indexOf('/');

      if(posslash >= 0) {
        host = ems.config.tunnelhost.substring(0, posslash);

        uri = ems.config.tunnelhost.substring(posslash);
        int poscol = host.indexOf(':');
        if(poscol > 0) {
          port = Misc.extractInt(host.substring(poscol+1));
          host = host.substring(0, poscol);
        }
      }
    }

    WebConnection wc = new WebConnection(ems.log, ems.dump);

    if(! ems.config.follow_server_recommendations )
      current_server = ems.config.tunnelhost;

    wc.fool_pix(ems.config.fool_pix);

    wc.setProtocol("http");

    if(isUplink) {
      wc.setMethod("POST");
      suffix = "cgi";
    } else {
      wc.setMethod("GET");
      suffix = "html";
    }

    wc.setTarget(U2.decode(host), port);

    if(ems.config.use_http11)
      wc.setHTTP11();
    else
      wc.setHTTP10();

    if( ems.config.proxyhost != null && ems.config.proxyport != 0 ) {
      wc.setProxy(ems.config.proxyhost, ems.config.proxyport);
      if( ems.config.proxyuser != null )
        wc.setProxyAuth(
          ems.config.getString("proxyuser"), ems.config.getString("proxypass"),
          ems.config.getString("proxydomain"),ems.config.getString("proxyauth"));
    }

    if(ems.config.getString("useragent") != null)
      wc.setUserAgent(ems.config.getString("useragent"));

    String sep = null;

    if(isUplink) {
      if(codec_uplink == null) {
        codec_uplink = new CoDec_HTML();
        codec_uplink.setRandomSep();
      }
      sep = codec_uplink.getSep();
      // The boundary parameter omits the two leading dashes that precede each boundary line in a
      // multipart body.
      if(sep.charAt(0) == '-' && sep.charAt(1) == '-')
        sep=sep.substring(2);
    } else {
      codec_downlink = new CoDec_HTML();
    }

    StringBuilder sb = new StringBuilder(256);

    if(uri != null) {
      sb.append(uri);
      sb.append('?');
      sb.append(genSidTag(isUplink)); 
      sb.append('=');
      sb.append(session_id_connect);

      // With a configured path, the server name is no longer updated from server recommendations.
      dont_update_servername = true;

    } else {


      sb.append('/');
      sb.append(session_id_connect);
      sb.append('.');
      sb.append(suffix);
    }

    uri = sb.toString();

    wc.setURI(uri);

    if(isUplink) {
      // Content-Length is sent only for non-negative lengths.
      if(length >= 0)
        wc.addHeader("Content-Length", "" + length);

      wc.addHeader("Content-Type",
        "multipart/form-data; boundary=" + sep);
    }

    wc.addHeader("Accept", "text/html");

    wc.addHeader("Pragma", "no-cache");

    String[] ah = ems.config.headers;

    if(ah != null) {
      wc.setAdditionalHeaders(ah);
    }

    wc.setTweaks(ems.config.getString("tweaks"));

    return wc;
  }



  /**
    * close uplink
    */
  private void uplink_close() {
    try {
      if(uplink != null)
        uplink.close();
      uplink = null;
    } catch(Exception e) { }
    signalConnectionStateChanged();
    if(flag_test) stop_uplink = true; // do not repeat the test
  }

  /**
    * close uplink and sleep
    */
  private void uplink_close_and_sleep() {
    uplink_close();
    try { Thread.sleep(ems.config.reconnect_delay); } catch(InterruptedException e) { }
  }

  /**
    * Postpones the next keepalive.
    */
  void resetKeepalive() {
    if(to_keepalive != null)
      to_keepalive.reschedule(keepalive);
  }

  /**
    * Stops the keepalive timer.
    */
  void stopKeepalive() {
    if(to_keepalive != null) {
      try {
        to_keepalive.cancel();
      } catch(NullPointerException e) { }
    }
  }



  /**
    * Sets the keepalive interval and announces it to the server.
    */
  @Override
  void setKeepaliveInterval(int kai) {
    if(kai == 0)
      return;

    // Clamped to 500 ms .. 120000 ms. 0 is ignored without announcing anything.
    if(kai < MINIMUM_KEEPALIVE_INTERVAL)
      kai = MINIMUM_KEEPALIVE_INTERVAL;

    else if(kai > MAXIMUM_KEEPALIVE_INTERVAL) // no more than two minutes
      kai = MAXIMUM_KEEPALIVE_INTERVAL;

    keepalive = kai;

    Frame f = Frame.getInstance(11);
    f.setType(Frame.FRAME_KEEPALIVE_INTERVAL);
    f.setString("" + kai);
    sendFrame(f);

    // restart keepalive
    if(to_keepalive != null)
        to_keepalive.reschedule(50);
  }


  /**
    * Derives the downlink timeout from the keepalive interval
    * announced by the server.
    */
  @Override
  void processKeepaliveInterval(Frame f) {
    String kai = f.getString();
    if(kai == null)
      return;

    int ki = Misc.extractInt(kai);
    if(ki == 0)
      downlinkTimeout = defaultDownlinkTimeout;

    else {
      // Example: ki 20000 gives 30000 ms. ki 4000 gives 6000, which is less than 3000 above ki, so
      // it becomes 7000.
      int cto = (int)(ki * 1.5); // give downlink longer

      if(cto - ki < 3000)         // or at least 3 seconds
        cto = ki + 3000;

      if(cto < MINIMUM_TIMEOUT_INTERVAL)             // or at least 3 seconds
        cto = MINIMUM_TIMEOUT_INTERVAL;

      downlinkTimeout = cto;
    }
  }


  /** Update runq stub. */
  @Override
  public void setRunqState(int state) {
    runq_state = state;
  }



  /** Return runq stub. */
  @Override
  public int getRunqState() {
    return runq_state;
  }

  @Override
  public void runq_setName(String name) {
    runq_name = name;
  }

  @Override
  public String runq_getName() {
    return runq_name;
  }


  /** Run the thread as requested by irunq. */
  @Override
  public void runq_run(int hint) {
    switch(hint) {
      case RUNQ_UPLINK:
        uplinkThread();
        break;
    }
  }


  /**
    * Based on current conditions, queued data and the like, trigger the
    * uplink.
    */
  void triggerUplink() {
    if(inUplink > 0)
      return; // being triggered twice makes no sense

    // Example with defaults: 500 ms normally, 1 ms with more than 3 queued frames or min-delay
    // data, 20 ms when urgent data is queued. The smallest applicable value wins.
    int delay = uplink_maxdelay;

    // conditions to speed it up
    if( (uplink_threshold > 0 && sendq.size() > uplink_threshold) ||
        sendq.containsMinDelayData()) {
      delay = Misc.min(delay, uplink_mindelay);
    }
    
    // urgent data
    if(uplink_urgentdelay >= 0) {
      if(sendq.urgentData()) {
        delay = Misc.min(delay, uplink_urgentdelay);
      }
    }

    triggerUplink(delay);
  }


  void triggerUplink(int delay) {
    if(inUplink > 0)
      return; // being triggered twice makes no sense

    try {
      to_uplink.advance(delay);
    } catch(NullPointerException e) {
    }
  }


  /** Fire uplink. */
  void fireUplink() {

    if(stop_uplink)
      return;

    TimeOuterFirer.fire(this, RUNQ_UPLINK);
  }


  @Override
  public void timeout(TimeOuter timeouter) {

    if(timeouter == to_uplink) {

      fireUplink();

    } else if(timeouter == to_keepalive) {
      
      // A keepalive is an empty type 0 frame sent through the normal send queue.
      Frame f = Frame.getInstance(0);
      f.setType(Frame.FRAME_KEEPALIVE);
      sendq.enqueue(f);
      triggerUplink();

    } else if(timeouter == to_downlink) {
      
      // Closing the socket and interrupting the thread ends its blocking read, so downlinkThread
      // reconnects on its next loop.
      if(t_downlink != null && downlink != null) {
        downlink_close();
        t_downlink.interrupt();
      }

    } else if(timeouter == to_retry) {

      downlink_close();
      t_downlink.interrupt();
      stopKeepalive();
      ems.connectionFailed();

    } else if(timeouter == to_adjust) {
      adjustUplinkBwToPOSTLength();
      // to_adjust fires only once.
      to_adjust = null;
    } else {
      super.timeout(timeouter);
    }
  }


  /** uplinkThread  */
  void uplinkThread() {

    // While this is above zero, both triggerUplink variants return at once, so a running POST is
    // not triggered again.
    inUplink++; // count threads

    // All uplink work is serialised on to_uplink. sendq is sized only inside this block.
    synchronized(to_uplink) {
      // we only count the data when inside the critical section
      if(sendq.size() == 0) {
        to_uplink.reschedule(UPLINK_DELAY_LONG);
        inUplink--;
        return;
      }

      OutputStream os = null;
      InputStream is = null;

      byte[] sendbuffer = new byte[25000];

      // A fresh codec, separator and disguiser are used for every POST. Each body's disguiser is
      // seeded from session_id + "uplink" and does not depend on earlier requests.
      codec_uplink = new CoDec_HTML();
      codec_uplink.setRandomSep();

      codec_uplink.clearTX();

      if(ems.config.getBoolean("encryption")) {
        StringBuffer sb = new StringBuffer(64);
        sb.append(session_id); sb.append("uplink");
        if(ems.config.getBoolean("aes"))
          txd = new DisguiserAES(sb.toString());
        else
          txd = new DisguiserRandom(sb.toString());
      
        codec_uplink.setTXDisguiser(txd);
      }

      // generate payload
      StringBuilder ulb = new StringBuilder(65536); // array will grow larger as required
      int l;
      Frame f;

      ArrayList<Frame> frames = new ArrayList<Frame>(sendq.size());

      int lp = 0;

      if(profile != null) {
        lp = profile.actual_bw_uplink / 8;
      }

      // Caps the body size by bandwidth. Example: actual_bw_uplink 64000 bits/s gives lp 8000
      // bytes. With length_post 5000, lp becomes 5000. With length_post 20000 and 4000 bits/s, lp
      // would be 500 and is raised to 1000. lp == 0 means no size cap.
      if(lp == 0 || length_post < lp)
        lp = length_post;
      else
        if(lp < 1000)
          lp = 1000; // cannot boil it down any further

      // The size is checked before a frame is appended, so the body can exceed lp by up to one
      // encoded frame. A frame that would take a non-empty body past length_post is put back.
      while(   sendq.size() != 0
            && (lp == 0 || lp > ulb.length()) ) {

        resetKeepalive();
        // The generated rekey frame is not added to frames. If the POST fails, it is not pushed
        // back into sendq.
        if(rekeyFlag) {
            f = generateRekeyFrame(); // the frame
        } else {
          f = sendq.dequeue();
          if(f != null)
            frames.add(f); // add frame to the list of dequeued frames
        }

        if(f == null)
          break;
          
        l = codec_uplink.Client_encode(sendbuffer, f);
        if(ulb.length() > 0 && ulb.length() + l > length_post) {
          if(! rekeyFlag) {
            frames.remove(frames.size() - 1);
            sendq.pushback(f);
          }
          break;
        }
        try {
          ulb.append(new String(sendbuffer, 0, l, "US-ASCII"));
        } catch(java.io.UnsupportedEncodingException e) { }

        int t = f.getType();
        // The rekey frame (type 18) is encoded with the old disguiser, and only then is txd
        // seeded. Frames after it in this body and later bodies use the new key, so this seed must
        // stay after Client_encode.
        if(t == Frame.FRAME_REKEY) {
          if(encryption_secret == null)
            txd.seed(session_id, ems.config.username.toLowerCase(), ems.config.password,
              f.getDataBuffer(), f.getDataLength());
          else
            txd.seed(session_id, encryption_secret,
              f.getDataBuffer(), f.getDataLength());
          rekeyFlag = false;
        }
      }

      boolean allfine = true;
      int resched = ems.config.reconnect_delay;

      // -------------------------------- get connection -----------------------
      WebConnection wc = null;
      if(ulb.length() == 0) {
        allfine = false; // don't bother connecting
        resched = UPLINK_DELAY_LONG;
      }

      if(allfine) {

        wc = get_connection(true, ulb.length());
        boolean o = false;

        try {

          o = wc.request(ems.config.connect_timeout, true);

        } catch(UnknownHostException e) {

          if(! flag_test)
            ems.log.error(ems.xl.get("SC_UNKNOWN_HOST",current_server));

          stop_uplink = true;
          allfine = false;

        } catch(Exception e) {
          if(flag_test) stop_uplink = true;
          allfine = false;
        }
      }

      if(allfine) {
        tweak_keepalive = wc.getTweakKeepalive();
        addConnectedVia(wc.connectedVia());

        uplink = wc.getSocket();

        if(uplink == null) {
          allfine = false; // failed
          resched = ems.config.reconnect_delay;
        }
      }

      // --------------------------------- process connection ------------------
      //
      if(allfine) {
        try {

          uplink.setTcpNoDelay(true);
          if(ems.windows) {
            uplink.setReceiveBufferSize(256 * 1024);
            uplink.setSendBufferSize(256 * 1024);
          }

          is = uplink.getInputStream();
          os = uplink.getOutputStream();

        } catch(IOException e) {
          allfine = false; // failed
          resched = ems.config.reconnect_delay;
        }
      }

      if(allfine) {   

        reportConnectionMethod(wc);

        try {

          writecounter = 0;

          byte[] body = ulb.toString().getBytes("US-ASCII");
          write_and_count(os, body);
        } catch(java.io.UnsupportedEncodingException e) {
        } catch(IOException e) {
          allfine = false; // failed

          if(! flag_test)
            resched = ems.config.reconnect_delay;

        } catch(IllegalArgumentException e) {

          // POST over proxy max length
          allfine = false; // failed
          resched = ems.config.reconnect_delay;
        }

        if(allfine) {
          resetKeepalive();
        }
      }

      // -------------------------- read response ------------------------------
      //
      byte[] buffer = new byte[4096];
      int pos = 0;
      int bytes = 0;
      boolean stopThis = false;
      boolean error = ! allfine;

      if(allfine) {
        TimeOuter to = new TimeOuter(uplink, "CGI uplink close");
        to.reschedule(500);
      }

      // reads at most once
      while(allfine) {

        try {
          bytes = is.read(buffer, pos, buffer.length - pos);
        } catch(IOException e) {
          stopThis = true;
          error = true;
          allfine=false;
        }

        if(! allfine) break;

        if(bytes < 0) {
          stopThis = true;
          error = true;
          allfine=false;

        } else if(bytes == 0) {
          stopThis = true;
          allfine=false;

        } else {
          receivedBytes(bytes);
          pos += bytes; // this is where the server's reply now begins
          break;
        }
      }

      if(allfine) {
        int cnt = 0;
          // Counts consecutive line feeds, ignoring carriage returns. Two in a row, as in
          // CRLFCRLF, mark the end of the HTTP response header.
          for(int p = 0; p < pos; p++) {
            if(buffer[p] == 10) {
              if(++cnt >= 2) {
                stopThis=true;
                break;
              }
            } else if(buffer[p] != 13) {
              cnt = 0;
            }
          }

          if(ems.dump != null && bytes != 0) {
            try {
              ems.dump.dump("Server Response uplink", new String(buffer, 0, bytes, "ISO-8859-1"));
            } catch(UnsupportedEncodingException e) { }
          }
          if(error) {
            ems.log.debug("closing uplink and rescheduling");
            allfine = false;
            resched = ems.config.reconnect_delay;
          }
      }

      if(allfine) { // response received

        if(bytes != 0) {

          bytes = pos;

          // first line holds the HTTP status
          pos = 0;
          for(; pos<bytes && buffer[pos] != 10 && buffer[pos] != 13; pos++) { }
          String line = new String(buffer, 0, pos);
          StringTokenizer st = new StringTokenizer(line, " \t");
          if(!st.hasMoreTokens())
            allfine=false;
          if(allfine)
            st.nextToken(); // skip the HTTP version

          if(!st.hasMoreTokens())
            allfine=false;

          if(allfine) {

            int ec = Integer.parseInt(st.nextToken());

            // 413 and 500 are taken as a POST-size limit. length_post shrinks by 20%, e.g. 10000
            // to 8000. Once it is below minimum_post_size the uplink stops for good. Because
            // length_post is static, the reduced size also applies to later connections.
            if(ec == 413 || ec == 500) {

              uplink_close();

              if(length_post >= ems.config.minimum_post_size) {
                length_post = (int)(length_post * 0.8);

                if(! flag_test) {
                  StringBuffer sb = new StringBuffer(128);
                  sb.append("Proxy says POST too big, trying with smaller size ");
                  sb.append(length_post);
                  ems.log.debug(sb);
                }
              } else {
                if(! flag_test)
                  ems.log.error(
                    "Proxy has very tough POST size limitation, " +
                    "we really cannot do much about it");

                stop_uplink = true;
              }

              auth_sent = false;
              resched = 10;

            } else if( !(  ( ec >= 200 && ec <= 299) ||
                    ec == 100) ) {

              if(! flag_test) {
                StringBuffer sb = new StringBuffer(128);
                sb.append("Your proxy complained, will try again: " + line);
                ems.log.warn(sb);
              }

              resched = ems.config.reconnect_delay;
            }

            allfine = (ec >= 200 && ec <= 299) || ec == 100;
          }
        }
      }

      if(! allfine && ! flag_test) {
        // reenqueue data as it didn't seem to get there..
        for(int i=frames.size()-1; i>=0; i--) {
          sendq.pushback(frames.get(i));
        }
      }

      uplink_close();

      int sleep = calculateSleep(null, ulb.length());

      // On interrupt, only the time still left is slept again, so the total pause stays about the
      // value from calculateSleep.
      while(sleep > 0) {

        long now = System.currentTimeMillis();

        try {
          Thread.sleep(sleep);
          sleep=0;
        } catch(InterruptedException e) {
          sleep -= System.currentTimeMillis() - now;
        }
      }


      inUplink--;

      // After a failure the next attempt waits resched ms. After success, more data is pushed with
      // the minimal delay, and only if no other uplink run is active.
      if(! allfine) { // hibernate again
        to_uplink.reschedule(resched);
      } else {
        if(sendq.size() > 0 && (inUplink == 0)) {// got to push more?
          triggerUplink(uplink_mindelay);
        }
      }
    }
  }

  /** Reduce the uplink bandwidth to match the POST size limit. */
  void adjustUplinkBwToPOSTLength() {

    /*
     * If we have a profile, then adjust the uplink bandwidth according to the
     * previously determined POST size, which is stored in global state
     * in length_post.
     */
    if(profile == null) return;

    int recommended_bw = 0;
    
    // The bound keeps length_post * 8 from overflowing int; 100000000 * 8 = 800000000. Example:
    // length_post 20000 gives 160000 bits/s. That value is applied only if it is below 4000000 and
    // below the current uplink bandwidth, or if none is set.
    if(length_post < 100000000) {
      recommended_bw = length_post * 8;
    }

    if( recommended_bw > 0 && 
        recommended_bw < 4 * 1000 * 1000 &&
        (recommended_bw < profile.actual_bw_uplink || profile.actual_bw_uplink==0)
      ) {
        
      StringBuffer sb = new StringBuffer(128);
      sb.append("Your proxy uses a tough POST size limitation, adjusting the uplink bandwidth to ");
      sb.append(recommended_bw);
      sb.append(" bits/sec");
      ems.log.warn(sb);
      ems.reduceUplinkBandwidth(recommended_bw);
    }

  }

  /**
    * close downlink
    */
  private void downlink_close() {

    try {
      if(downlink != null)
        downlink.close();
      downlink = null;
    } catch(Exception e) { }

    signalConnectionStateChanged();
    if(flag_test) stop_downlink = true; // do not repeat the test

    // sleep if we're not about to exit
    if(! stop_downlink && downlink_reconnect_delay > 0)
      try { Thread.sleep(downlink_reconnect_delay); } catch(InterruptedException e) { }
  }



  /**
    * close downlink and sleep
    */
  private void downlink_close_and_sleep() {
    downlink_close();
    try { Thread.sleep(ems.config.reconnect_delay); } catch(InterruptedException e) { }
  }


  /**
    * Downlink thread
    * This thread runs until stop_downlink is true. In test mode a
    * failed connection stops it immediately.
    */
  void downlinkThread() {

    InputStream is = null;
    OutputStream os = null;

    byte[] buffer = new byte[25000];



    while(! stop_downlink) {

      // start the downlink connection process

      if(downlink == null) {

        // The challenge is cleared for every new downlink connection.
        challenge = null;
        WebConnection wc = get_connection(false);

        try {

          wc.request(downlink_connect_timeout);

        } catch(UnknownHostException e) {

          if(! flag_test)
            ems.log.error(ems.xl.get("SC_UNKNOWN_HOST",current_server));

          stop_downlink = true;
          continue;

        } catch(Exception e) {

          if(flag_test) {
            stop_downlink = true;
            continue;
          }

          if(stop_downlink)
            break;

          // The extra pause applies after every failed connect.
          ems.log.debug(ems.xl.get("SC_FAILED_AGAIN",current_server));

          try {
            Thread.sleep(ems.config.reconnect_delay);
          } catch(InterruptedException ee) { }

          continue;
        }


        downlink = wc.getSocket();

        if(downlink == null) continue; // failed

        try {

          downlink.setTcpNoDelay(true);
          if(ems.windows) {
            downlink.setReceiveBufferSize(256 * 1024);
            downlink.setSendBufferSize(256 * 1024);
          }

          is = downlink.getInputStream();
          os = downlink.getOutputStream();

        } catch(IOException e) {
          downlink_close_and_sleep();
          continue;
        }

        signalConnectionStateChanged();
        
        // get_connection(false) has just created a new codec_downlink. A new RX disguiser keyed by
        // session_id + "downlink" is attached for each downlink connection.
        if(ems.config.getBoolean("encryption")) {
          StringBuffer sbe = new StringBuffer(64);
          sbe.append(session_id); sbe.append("downlink");
          if(ems.config.getBoolean("aes"))
            rxd = new DisguiserAES(sbe.toString());
          else
            rxd = new DisguiserRandom(sbe.toString());
          codec_downlink.setRXDisguiser(rxd);
        }

        codec_downlink.clearRX(); // prepare for new data
      }


      // have connection - receive data

      if(! stop_downlink && downlink != null) {
        int bytes = 0;

        try {
          bytes = is.read(buffer);
        } catch(IOException e) {
          if(! flag_test) {
            ems.log.notice("downlink failed, closing connection");
          }
          // Once any frame has arrived, a broken downlink reconnects without the reconnect_delay
          // pause.
          if(auth_sent) {
            downlink_close(); // downlink thread reconnects
            continue;
          } else {
            downlink_close_and_sleep(); // reconnect on i/o error
            continue;
          }
        }

        if(bytes > 0) {

          receivedBytes(bytes);

          // push data to codec
          Frame f = codec_downlink.Client_decode(buffer, bytes);
          bytes = 0;

          if(f == null) continue;

          while(f != null) {

            resetTimeout();

            sleeptime = 1000;
            auth_sent = true;

            receiveFrame(f); // pass it to core

            f = codec_downlink.Client_decode(null);
          }
        } else { // bytes <= 0
          if(auth_sent) {
            downlink_close(); // downlink thread reconnects
            continue;
          } else {
            downlink_close_and_sleep(); // reconnect
            // When the downlink ends before any frame has arrived, the uplink socket is closed as
            // well.
            uplink_close(); // if downlink fails, assume other end crashed
          }
        }
      }
    }
  }

  void resetTimeout() {
    if(to_downlink != null)
      to_downlink.reschedule(downlinkTimeout);
  }

  void stopTimeout() {
    to_downlink.cancel();
  }


  /**
    * This is the function that core uses to communicate with us;
    * the frame is queued and the uplink triggered.
    */
  @Override
  public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {

    sendFrame_dump(f);


    boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);

    triggerUplink();

    return queued;
  }


  /** Active while the downlink is connected. */
  @Override
  public boolean isActive() {
    return downlink != null;
  }


  /**
    * Get local IP address on the server connection.
    * @return IP address as string or null if not known
    */
  @Override
  public String getServerConnectionLocalIP() {
    // Prefers the uplink socket and falls back to the downlink.
    Socket s = uplink;
    if(s == null)
      s = downlink;

    if(s == null)
      return null;

    InetAddress ia = s.getLocalAddress();

    String addr = ia.getHostAddress();    
    return addr;
  }


  /**
    * Bring down everything in case the client has
    * initiated logout.
    */
  @Override
  public void stopLink() {

    stop_uplink = true;

    stop_downlink = true;

    if(to_uplink   != null) to_uplink.cancel();
    if(t_downlink != null) t_downlink.interrupt();

    // Gives the threads 200 ms to see the stop flags before the sockets are closed under them.
    try { Thread.sleep(200); } catch(InterruptedException e) { }

    try {

      if(uplink   != null) uplink.close();
      if(downlink != null) downlink.close();

    } catch(NullPointerException e) {
      //ok, it's exception safe
    } catch(IOException e) {
      // ok
    }

    if(to_adjust != null) {
      to_adjust.cancel();
      to_adjust = null;
    }

    if(to_retry != null) {
      to_retry.cancel();
      to_retry = null;
    }

    sendq.stop();

    super.stopThreads();
  }


  void write(OutputStream os, byte[] b, int l) throws IOException {
      os.write(b, 0, l);
      sentBytes(l);
  }


  void write(OutputStream os, byte[] b) throws IOException  {
      os.write(b);
      sentBytes(b.length);
  }


  void write_and_count(OutputStream os, byte[] b, int l) throws IOException {
    writecounter += l;

    // Running total for the current request body, reset to 0 before each POST. Once it exceeds
    // length_post this throws IllegalArgumentException rather than writing. uplinkThread catches
    // that as a proxy POST-length failure, so a body larger than length_post never reaches the
    // socket.
    if(writecounter > length_post)
      throw new IllegalArgumentException("body limit exceeded");

    write(os, b, l);
  }


  void write_and_count(OutputStream os, byte[] b) throws IOException {
    writecounter += b.length;

    if(writecounter > length_post)
      throw new IllegalArgumentException("body limit exceeded");

    write(os, b);
  }


  @Override
  void triggerTX() {
    triggerUplink();
  }


  @Override
  boolean avoidServerHopping() {
    return uplink_cgihack;
  }


  @Override
  public String getProtoName() {
    return "cgi";
  }


  @Override
  public String getAdditionalConnectionInfo() {
    return null;
  }
}
