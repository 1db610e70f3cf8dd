package de.priritor.emsc;

import de.priritor.ByteBuffer;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.WebConnection;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class EMSC_SC_post extends EMSC_SC implements TimeOutable, Runq_Runnable
{
  /* minimum time this connectionmethod waits doing nothing (ms) */
  static final int DEFAULT_MIN_HOLDOFF = 5;
  
  /* typical time this connectionmethod waits doing nothing (ms) */
  static final int DEFAULT_TYP_HOLDOFF = 500;
  
  /* maximum time this connectionmethod waits doing nothing (ms) if never any activity is possible */
  static final int DEFAULT_MAX_HOLDOFF = 3000;

  /* time this connectionmethod waits doing nothing in an error condition (ms) */
  static final int DEFAULT_ERR_HOLDOFF = 5000;

  /* minimum outqueue size to trigger a short holdoff */
  static final int DEFAULT_MIN_QUEUE = 3;

  /** Max number of frames to try to get into a post. */
  static final int DEFAULT_MAX_FRAMES = 100;
  
  static final int DEFAULT_MAX_CONNECTIONS = 2;

  /** Average time an uplink should take */
  static final int DEFAULT_AVG_UPLINK_DUR = 500;

  /** miniumum size of a post */
  static final int DEFAULT_MIN_POST_SIZE = 3000;

  int min_holdoff = getConfigValue("post_min_holdoff", DEFAULT_MIN_HOLDOFF); 
  int typ_holdoff = getConfigValue("post_typ_holdoff", DEFAULT_TYP_HOLDOFF); 
  int max_holdoff = getConfigValue("post_max_holdoff", DEFAULT_MAX_HOLDOFF); 
  int err_holdoff = getConfigValue("post_err_holdoff", DEFAULT_ERR_HOLDOFF); 
  int min_queue = getConfigValue("post_min_queue", DEFAULT_MIN_QUEUE); 
  int max_frames = getConfigValue("post_max_frames", DEFAULT_MAX_FRAMES);
  int max_connections = getConfigValue("post_max_connections", DEFAULT_MAX_CONNECTIONS);
  int avg_uplink_dur = getConfigValue("post_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR);
  int min_post_size = getConfigValue("post_min_post_size", DEFAULT_MIN_POST_SIZE);

  Socket lastsocket;
  String sep, boundary;
  long last_activity;
  boolean rx_activity;
  TimeOuter to_run; /* signals time for a connection */
  volatile boolean stop; // set once we want to go offline.
  volatile int running; // number of running runs.
  volatile boolean error_condition;
  volatile int post_size; /* desired post size */
  volatile int current_uplink_speed; /* speed measured in current run */
  volatile int average_uplink_speed; /* averaged speed */

  public String getAdditionalConnectionInfo() { return null; }
  
  public EMSC_SC_post(EMS _ems, Connection _conn, String testserver)
  {
    super(_ems, _conn, testserver);
    
    post_size = min_post_size;
  }

  /**@return whether the "POST" connection is usable. */
  public boolean isActive()
  {
    // Usable while there is no error and some activity happened within the last 180 s.
    return !error_condition && (System.currentTimeMillis()-last_activity <= 180000);
  }
  
  public void stopLink()
  {
    stop = true;
    // to_run and sendq may still be null if the link is stopped before startConnection ran.
    try { to_run.cancel(); } catch (NullPointerException npe_on_to_run) {}
      to_run = null;
    try { sendq.stop(); } catch (NullPointerException npe) {}
    
    try { lastsocket.close(); } catch (Exception exc) {}
  }

  void triggerTX()
  {
    int mc = max_connections;
    // Order matters: each later rule may only lower the limit to 1, never raise it.
    if (mc == 0) mc = 1; /* dont ever want to have 0 connections here. */
    if (!authenticated) mc = 1; /* during login, only 1 connection. */
    if(!rx_activity && sendq.size() < min_queue) mc = 1;
    synchronized(this)
    {
      if (running >= mc) return;
      if (stop) return; /* cant bring the dead back */
      if(to_run == null) return;

      long now = TimeOuter.currentTimeMillis();
      long firenext = 0;
      if(error_condition)
      {
        firenext = now + err_holdoff;
        to_run.reschedule(err_holdoff);
      }
      else
      {
        // Holdoff goes from longest to shortest: idle, queued data, receive activity, full queue.
        // The last matching rule wins.
        int ho = max_holdoff;
        int qs = sendq.size();
        if(qs > 0) ho = typ_holdoff;
        if(rx_activity) ho = min_holdoff;
        if(qs >= min_queue) ho = min_holdoff;
        if((now - last_activity) >= ho)
        {
          firenext = now;
        }
        else
        {
          firenext = last_activity + ho;
        }
        // remember: to_run can be null as we dont sync on to_rung.
        try { to_run.advance(firenext); } catch (NullPointerException npe) {}
      }
      // Storing the planned fire time makes later calls measure their holdoff from that time, not
      // from the last real traffic.
      last_activity = firenext;
    }

    
    super.signalConnectionStateChanged();
  }

  boolean avoidServerHopping() { return true; }
  public String getProtoName()
  {
    return "post";
  }

  /**
   * Queues a frame for sending asap
   * @param f Frame to send
   * @param hogIndex
   * @param dontblock
   * @return true if successfully queued.
   */
  public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
  {
    boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
    triggerTX();
    return queued;
  }
  
  public String getServerConnectionLocalIP()
  {
    Socket s = lastsocket;
    if(s == null) return null;
    InetAddress ia = s.getLocalAddress();
    String addr = ia.getHostAddress();
    return addr;
  }
  
  protected void restartConnection()
  {
    try { lastsocket.close();
    } catch (Exception exc) {}
    
    triggerTX();
  }

  protected void startConnection()
  {
    boolean encryption = ems.config.getBoolean("encryption");
    boolean aes = encryption && ems.config.getBoolean("aes");

    // separator from the session id; case of chars 0 and 2 marks encryption and aes
    StringBuilder sb = new StringBuilder(20);
    sb.append("--"); // add two dashes at the beginning
    // session_id needs at least three characters. Example: with encryption only, "abcd" gives
    // "--Abcd".
    if(encryption) sb.append(Character.toUpperCase(session_id.charAt(0)));
    else           sb.append(session_id.charAt(0));
    sb.append(session_id.charAt(1));
    if(aes)        sb.append(Character.toUpperCase(session_id.charAt(2)));
    else           sb.append(session_id.charAt(2));
    sb.append(session_id.substring(3));
    sep = sb.toString();

    // only now we have the sep.
    to_run = new TimeOuter(this, "EMSC_SC_post run");
    sendVersion();
  }

  public void timeout(TimeOuter to)
  {
    // Only the run timer starts a post; other timers go to the superclass.
    if(to == to_run) do_connection();
    else super.timeout(to);
  }

  private void do_connection()
  {
    if(stop) return; /* we dont want to have any connects, we're stopped */
    if (ems.dump != null) ems.dump.dumpSingleLine("do_connection() start");
    
    synchronized(this)
    {
      // Counted under the same lock that triggerTX uses to compare running against the connection
      // limit.
      running++;
      last_activity = System.currentTimeMillis();
    }
    
    boolean new_error_condition = false;
    
    CoDec_HTML codec = new CoDec_HTML();
    codec.setSep(sep);
    Disguiser txdisguiser = null;
    boolean rekeyAsSoonAsPossible = false;
    if (ems.config.getBoolean("encryption"))
    {
      if(ems.config.getBoolean("aes")) txdisguiser = new DisguiserAES(session_id + "uplink");
      else                             txdisguiser = new DisguiserRandom(session_id + "uplink");
      
      codec.setTXDisguiser(txdisguiser);
      codec.clearTX();
      rekeyAsSoonAsPossible = ems.config.rekey;
    }

    int count = max_frames;
    ArrayList<Frame> frames = new ArrayList<Frame>();
    ByteBuffer bb = new ByteBuffer();
    // Shared by frame encoding and by reply reading, so a reply chunk never exceeds 25000 bytes.
    byte[] buffer = new byte[25000];
    while(sendq.size() > 0)
    {
      Frame f;
      // Pre-decrement lets exactly max_frames frames in: with 100, the 101st pass breaks.
      if(--count < 0) break;
      // Checked before encoding, so a post can exceed post_size by up to one encoded frame.
      if(bb.length() >= post_size) break;
      
      if(rekeyAsSoonAsPossible && authenticated)
      {
        rekeyAsSoonAsPossible = false;
        f = generateRekeyFrame();
      }
      else
      {
        f = sendq.dequeue();
        // Only frames taken from sendq are recorded, so a failed post can put exactly these back.
        if(f != null) frames.add(f);
      }
      if(f == null) break;
      
      if (ems.dump != null) ems.dump.dumpSingleLine("S", f.dump());
      int l = codec.Client_encode(buffer, f);
      bb.append(buffer, 0, l);

      // A type 18 frame is encoded with the current key state first and only then reseeds the
      // uplink disguiser, so later frames in this post use the new state.
      if(f.getType() == Frame.FRAME_REKEY)
      {
        if(encryption_secret == null)
        {
          txdisguiser.seed(session_id, ems.config.username.toLowerCase(), ems.config.password,
                         f.getDataBuffer(), f.getDataLength());
        }
        else
        {
          txdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
        }
      }
      else
      {
        // With a positive sleep and fewer than 3 frames collected, the post waits and then goes
        // out with what it has. Otherwise batching goes on.
        int sleep = calculateSleep(f, l);
        if(sleep <= 0) continue;
        if(frames.size() >= 3) continue;
        try{Thread.sleep(sleep);}catch(InterruptedException e){}
        break;
      }
    }
        
    WebConnection wc = make_connection(bb.length());

    // make connections
    boolean allwell = true;
      
    try
    {
      allwell = wc.request(ems.config.connect_timeout, true);
    }
    catch(Exception exc)
    {
      allwell = false;
      new_error_condition = true;
      if (ems.dump != null) ems.barf ("EMSC_SC_post do_connection() request", exc);
    }
    addConnectedVia(wc.connectedVia());

    // write data
    Socket s = wc.getSocket();
    synchronized(this)
    {
      // With no other post running, the previous socket belongs to a finished post.
      if(running == 1 && lastsocket != null) try { lastsocket.close(); } catch (IOException e) {}
      lastsocket = s;
    }

      
    if(s == null)
    {
      allwell = false;
      new_error_condition = true;
      if (ems.dump != null) ems.dump.dumpSingleLine("EMSC_SC_dump do_connection", "no socket");
    }

    InputStream is=null;
    OutputStream os=null;
    long ul_start = System.currentTimeMillis();
    int ul_size = bb.length();
    if(allwell)
    {
      try
      {
        s.setTcpNoDelay(true);
        if(ems.windows)
        {
          s.setReceiveBufferSize(256*1024);
          s.setSendBufferSize(256*1024);
        }
        is = s.getInputStream();
        os = s.getOutputStream();                
      }
      catch (IOException e)
      {
        allwell = false;
        ems.barf("EMSC_SC_post do_connection() tuning", e);
      }
      
      if(allwell) try
      {
        byte[] body = bb.getBytes();
        write(os, body);
        // Drops the reference so the body can be collected while the reply is awaited.
        bb = null; // gc on the buffer
      }
      catch(IOException exc)
      {
        allwell = false;
        new_error_condition = true;
        if (ems.dump != null)
        {
          ems.dump.dumpSingleLine("EMSC_SC_post do_connection writing frames");
          ems.dump.dumpException(exc);
        }
      }
    }

    if(!allwell)
    {
      try
      {
        // Walks the list from last to first, so each frame is pushed back in reverse of the order
        // it was dequeued. Only dequeued frames are in this list; a generated rekey frame is not
        // requeued.
        for(int i = frames.size() - 1; i >= 0; i--)
        {
          sendq.pushback(frames.get(i));
        }
      }
      catch(NullPointerException npe_sendq_gone) {} // sendq is gone.
    }
    
    if(allwell)
    {
      // we have sent. now let's wait for our response.
      
      Disguiser rxdisguiser = null;
      if(ems.config.getBoolean("encryption"))
      {
        if(ems.config.getBoolean("aes")) rxdisguiser = new DisguiserAES(session_id + "downlink");
        else                             rxdisguiser = new DisguiserRandom(session_id + "downlink");
      
        codec.setRXDisguiser(rxdisguiser);
        codec.clearRX();
      }
      
      boolean header_read = false;
      int content_length = Integer.MIN_VALUE;
      int bpos = 0, bytes;
      rx_activity = false;
          
      while(!stop && allwell) // stop may change anytime.
      {
        bytes = 0;
        // Once the header is parsed, bytes already in the buffer are decoded before anything more
        // is read.
        if(!header_read || bpos == 0)
        {
          /* read data */
          try
          {
            // Integer.MIN_VALUE means no Content-Length seen yet, so only the free buffer space
            // limits the read. Otherwise at most the remaining content length is read.
            int rlen = Misc.min(buffer.length-bpos, content_length != Integer.MIN_VALUE ? content_length : Integer.MAX_VALUE);
            if(rlen <= 0) break;
            bytes = is.read(buffer, bpos, rlen); // so the client dont exceed the content-length
            if(bytes < 0 && !header_read)
            {
              allwell = false;
              new_error_condition = true;
              try
              {
                for(int k = frames.size() - 1; k >= 0; k--) sendq.pushback(frames.get(k));
              }
              catch(NullPointerException npe_sendq_gone) {} // sendq is gone.
            }
            if(bytes < 0) break; // end of stream
            bpos += bytes;
          }
          catch(IOException exc)
          {
            allwell = false;
            new_error_condition = true;
            if (ems.dump != null)
            {
              ems.dump.dumpSingleLine("EMSC_SC_post do_connection() reading reply");
              ems.dump.dumpException(exc);
            }
            break;
          }
          if(bytes > 0) receivedBytes(bytes);

        }

        if(header_read)
        {
          content_length -= bpos;
          Frame f = codec.Client_decode(buffer, bpos);
          bpos = 0;
          while(f != null)
          {
            last_activity = System.currentTimeMillis();
      
            if (ems.dump != null) ems.dump.dumpSingleLine("R", f.dump());
            if(f.getType() == Frame.FRAME_REKEY)
            {
              if(encryption_secret == null)
              {
                String username = ems.config.username.toLowerCase();
                rxdisguiser.seed(session_id, username, ems.config.password, f.getDataBuffer(), f.getDataLength());
              }
              else
              {
                rxdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
              }
            }
            else
            {
              rx_activity = true;
              receiveFrame(f);
            }
              
            f = codec.Client_decode(null);            
          }
        }
        else
        {
          // if body was sent by the server, then there must be two successive newlines inside buffer.
          int nlc = 0;
          int i = 0;
          // A header ends at two '\n' with only '\r' between them. i stops just past the blank
          // line, so for "...\r\n\r\nBODY" it points at 'B'.
          while(nlc<2 && i<bpos)
          {
            if(buffer[i]=='\n') nlc++;
            else if(buffer[i]=='\r') { /* do nothing */ }
            else nlc=0;
            i++;
          }
          if(nlc == 2)
          {
            // Upload time runs until the reply header is complete. Example: 3000 bytes taking 250
            // ms give 12000 bytes/s.
            long ul_took = System.currentTimeMillis() - ul_start;
            // Avoids division by zero when the reply arrives within the same millisecond.
            if(ul_took == 0) ul_took = 1;
            /* multiply with 1000 first to avoid floating point stuff. */
            current_uplink_speed = (int)((long)ul_size * 1000 / ul_took);
            
            header_read = true;

            /* TODO: implement a better check */
            boolean looks_ok = true;
            
            // find the response code.
            if(buffer[0] == 'H' && buffer[1] == 'T' && buffer[2] == 'T' && buffer[3] == 'P')
            {
              int j = 4;
              while(j < bpos && buffer[j] != ' ') j++;
              if(j>=bpos)
              {
                looks_ok = false;
              }
              else
              {
                j++;
                // At least four bytes must follow the space for a three-digit status code to be
                // read.
                if(j+3>=bpos)
                {
                  looks_ok = false;
                }
                else
                {
                  int ec = Misc.extractInt(buffer, j, bpos);
                  if(ec != 200)
                  {
                    looks_ok = false;
                  }
                }
              }
            }
            else
            {
              looks_ok = false;
            }
            
            if(!looks_ok)
            {
              if (ems.dump != null)
              {
                String reply = null;
                try { reply = new String(buffer, 0, bpos, "ISO-8859-1"); } catch (UnsupportedEncodingException eek) {}
                ems.dump.dump("received bad server reply", reply);
              }
              wc.markLastRepresentationAsBad();
              new_error_condition = true;
              allwell = false;
              try
              {
                // Same reverse-order requeue as after a failed write: a reply that is not "HTTP...
                // 200" counts as not delivered.
                for(int k = frames.size() - 1; k >= 0; k--)
                {
                  sendq.pushback(frames.get(k));
                }
              }
              catch(NullPointerException npe_sendq_gone) {} // sendq is gone.
            }
            else
            {
              if (ems.dump != null)
              {
                String reply = null;
                try { reply = new String(buffer, 0, bpos, "ISO-8859-1"); } catch (UnsupportedEncodingException eek) {} // only ASCII, should never happen.
                ems.dump.dump("received good server reply", reply);
              }
                
              // get the content-length header so that the client can read the correct number of bytes
              byte[] needle = null;
              try { needle = "Content-Length: ".getBytes("US-ASCII"); } catch (UnsupportedEncodingException eek) {} // only ASCII, should never happen.
              int cl = Misc.find_bytes(buffer, 0, bpos, needle, false);
              if(cl >= 0)
              {
                cl += needle.length;
                content_length = Misc.extractInt(buffer,  cl, bpos);
              }
              // Moves the body bytes after the header to the buffer start, so the decode branch
              // sees only body.
              System.arraycopy(buffer, i, buffer, 0, bpos-i); /* cut off what we already took out */
              bpos = bpos - i;

            }
          }
        }
      }
    }
    
    // The method is reported only after a fully successful exchange and only once logged in.
    if(allwell && authenticated) reportConnectionMethod(wc);
    
    synchronized(this)
    {
      last_activity = System.currentTimeMillis();
      running--;
      if(s != null && s != lastsocket) try { s.close(); } catch (IOException e) {}
      triggerTX();
    }
    
    // A set error_condition makes the next triggerTX schedule err_holdoff instead of the normal
    // holdoffs.
    error_condition = new_error_condition; /* initiates a holdoff the next time we're running. */ 
      
    if (ems.dump != null) ems.dump.dumpSingleLine("do_connection() end"); 
    
    /* update post_size for future requests */
    /*   EMA for speed */
    average_uplink_speed = (int)(0.7f * (float)average_uplink_speed + 0.3f * (float) current_uplink_speed);
    // Bytes that fit into avg_uplink_dur at the averaged speed. Example: 12000 bytes/s and 500 ms
    // give 6000. Anything below min_post_size is raised to it.
    int calc_post_size = (int)((long)avg_uplink_dur * average_uplink_speed / 1000);
    post_size = Misc.max(calc_post_size, min_post_size);
  }
  
  private void write(OutputStream os, byte[] b, int l) throws IOException
  {
    os.write(b, 0, l);
    sentBytes(l);
  }

  private void write(OutputStream os, byte[] b) throws IOException
  {
    os.write(b);
    sentBytes(b.length);
  }
  
  /** make an connection.
   * 
   */
  WebConnection make_connection(int length)
  {
    String host = ems.config.tunnelhost;
    int pos = host.indexOf('/');
    if(pos >= 0) host = host.substring(0, pos);
    int port = ems.config.tunnelport;
    String uri = null;
    
    // Only the "host[:port]/path" form is split. A slash at position 0 or none at all leaves the
    // configured port and sends to "/". Example: "h:8080/x" gives host "h", port 8080, URI
    // "/x?...".
    if(ems.config.tunnelhost.indexOf('/') > 0)
    {/* if the tunnelhost has the form "host[:port]/path" */
      int posslash = ems.config.tunnelhost.indexOf('/');
      if(posslash >= 0)
      {
        host = ems.config.tunnelhost.substring(0, posslash);
        uri = ems.config.tunnelhost.substring(posslash);
        int poscol = host.indexOf(':');
        if(poscol > 0)
        {
          port = Misc.extractInt(host.substring(poscol+1));
          host = host.substring(0, poscol);
        }
      }
    }

    WebConnection wc = new WebConnection(ems.log, ems.dump);
    if(!ems.config.follow_server_recommendations) current_server = ems.config.tunnelhost; /* 1st guess */

    wc.fool_pix(ems.config.fool_pix);
    wc.setProtocol("http");
    wc.setMethod("POST");
    wc.setTarget(U2.decode(host), port);
    
    if (ems.config.use_http11) wc.setHTTP11();
    else wc.setHTTP10();

    if (ems.config.proxyhost != null && ems.config.proxyport != 0)
    {
      wc.setProxy(ems.config.proxyhost, ems.config.proxyport);
      if (ems.config.proxyuser != null)
      {
        wc.setProxyAuth(ems.config.getString("proxyuser"), ems.config.getString("proxypass"), ems.config.getString("proxydomain"), ems.config.getString("proxyauth"));
      }
    }

    if (ems.config.getString("useragent") != null) wc.setUserAgent(ems.config.getString("useragent"));
    
    StringBuilder u = new StringBuilder(256);
    if(uri != null)
    {
      u = new StringBuilder(uri);
      u.append('?');
      u.append(genSidTag(true));
      u.append('=');      
      // Here the case of chars 0 and 1 carries the encryption and aes flags, unlike sep, which
      // uses chars 0 and 2.
      if(ems.config.getBoolean("encryption"))
      {
        u.append(Character.toUpperCase(session_id.charAt(0)));
        if(ems.config.getBoolean("aes"))
        {
          u.append(Character.toUpperCase(session_id.charAt(1)));
          u.append(session_id.substring(2));
        }
        else
        {
          u.append(session_id.substring(1));
        }
      }
      else
      {
        u.append(session_id);
      }
      u.append("&l=");
      // The l parameter repeats the body length that is also sent as Content-Length.
      u.append(length);
      uri = u.toString();
    }
    else
    {
      uri = "/";
    }
    
    wc.setURI(uri);
    wc.addHeader("Content-Length", "" + length);
    // Computed once. Since sep always starts with "--", the boundary is sep without those two
    // dashes.
    if(boundary == null)
    {
      if(sep.charAt(0) == '-') boundary = sep.substring(2);
      else                     boundary = sep;
    }
    wc.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    wc.addHeader("Accept", "text/html");
    wc.addHeader("Pragma", "no-cache");
    {
      String ah[] = ems.config.headers;
      if(ah != null) wc.setAdditionalHeaders(ah);
    }
    wc.setTweaks(ems.config.getString("tweaks"));
    
    return wc;
  }

  @Override
  protected void calcTxBufferSize()
  {
    // This method always asks for the largest queue and buffer sizes.
    desirableQueueSize = MAX_QUEUESIZE;
    buffersize = MAX_BUFFERSIZE;
  }
}
