/*
 * Tunnels frames to a server over two HTTP connections: a POST uplink to /<id>.cgi that streams
 * encoded frames inside a multipart body of fixed declared length, and a GET downlink to
 * /<id>.html that is read in a blocking loop and decoded into frames. Each direction runs on its
 * own thread, started by startConnection through startLink. The threads share the sockets,
 * readiness flags and current_server, and on some failures one side closes the other's socket so
 * both reconnect. TimeOuter callbacks send keepalives, break stalled downlink reads, give up on
 * retries and make a one-time bandwidth adjustment. Senders enqueue into sendq and wake the uplink
 * thread through uplinkThreadFreezer; stopLink sets the stop flags, wakes both threads, closes the
 * sockets and stops the queue.
 */
package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one TimeOuter per purpose and tells them apart in timeout() by identity, so each timer
 * field must refer to its own instance.
 */
public class EMSC_SC_http extends EMSC_SC implements TimeOutable
{
    /**
     * Initial value of keepalive, passed to to_keepalive.reschedule whenever the uplink is used.
     */
    static final int defaultKeepalive = 20000;
    /**
     * Initial value of downlinkTimeout, and the value restored when the server asks for its
     * default keepalive interval.
     */
    static final int defaultDownlinkTimeout = 30000;
    /**
     * Passed to every CoDec_HTML built here, for both the uplink and the downlink.
     */
    static final boolean USE_CHUNKED = false;
    /**
     * Static, so one value is shared by all instances and kept across reconnects; it is both the
     * declared Content-Length of each POST and the cap write_and_count enforces. Zero means not
     * yet initialised.
     */
    static int length_post = 0;
    /**
     * Volatile because setKeepaliveInterval may run on another thread than the uplink thread that
     * reschedules with it.
     */
    volatile int keepalive = defaultKeepalive;
    /**
     * Set by processKeepaliveInterval and read by resetTimeout on the downlink thread.
     */
    volatile int downlinkTimeout = defaultDownlinkTimeout;

    String host_after_proxy;
    int port_after_proxy;

    /**
     * Both codecs are replaced on every reconnect of their direction, so no encoder or decoder
     * state carries over from one HTTP request to the next.
     */
    volatile CoDec_HTML codec_uplink;
    volatile CoDec_HTML codec_downlink;
    boolean use_proxy = false;
    boolean use_proxyauth = false;
    boolean use_auth = false;
    /**
     * Makes conditionallyReportConnectionMethod send the version and connection report only once
     * per instance.
     */
    boolean version_sent = false;

    // uplink
    volatile boolean stop_uplink;
    volatile Thread t_uplink;
    /**
     * Null means the uplink is down; the uplink thread opens a new POST on its next pass whenever
     * it finds null here.
     */
    volatile Socket uplink;
    volatile TimeOuter to_keepalive;
    /**
     * One-shot timer created once both links are first ready; it is set to null after it fires or
     * when the link stops.
     */
    TimeOuter to_adjust;
    /**
     * Bytes written into the current POST body; reset to zero each time a new uplink is opened.
     */
    volatile int writecounter;
    int sleeptime = 10;
    /**
     * Zero means no flush is pending; otherwise the time at which the uplink is closed so the
     * current POST body is ended.
     */
    long flushWhen;
    boolean flushed;
    /**
     * Becomes true once any frame has been decoded from the downlink, and is cleared when a POST
     * is refused; a downlink read failure then reconnects at once instead of waiting
     * reconnect_delay.
     */
    boolean auth_sent = false;
    /**
     * Consecutive failed uplink connect attempts; more than six lets the thread switch to an
     * alternative server.
     */
    int uplink_retries_failed;
    /**
     * The uplink thread freezes on this when it has nothing to send; triggerTX thaws it.
     */
    ThreadFreezer uplinkThreadFreezer = new ThreadFreezer();
    /**
     * Read together with downlink_ready by conditionallyReportConnectionMethod, which each thread
     * calls after its side opens.
     */
    volatile boolean uplink_ready;

    // downlink
    volatile Thread t_downlink;
    volatile boolean stop_downlink;
    volatile Socket downlink;
    /**
     * Fires when no frame has arrived for downlinkTimeout; timeout() then closes the downlink to
     * break a blocked read.
     */
    TimeOuter to_downlink;
    /**
     * Consecutive failed downlink connect attempts, handled like uplink_retries_failed.
     */
    int downlink_retries_failed;
    volatile boolean downlink_ready;

    String session_id_connect; // "modified" session ID used in the request URIs


    public EMSC_SC_http(EMS ems, Connection c, String test_server)
    {
        super(ems, c, test_server);
    }



    /**
     * Builds the request ID, sets up timers and starts both threads. With encryption and AES,
     * session ID "abcdef" becomes "AbCdef"; with encryption alone, "Abcdef". The session ID must
     * have at least three characters.
     */
    @Override
    protected void startConnection()
    {
        // "modify" the session_id: upper case flags encryption (1st char) and AES (3rd char)

        boolean encryption = ems.config.getBoolean("encryption");
        // AES is only flagged when encryption is on, so the third character is never upper-cased
        // without the first.
        boolean aes = ( encryption && ems.config.getBoolean("aes") );
        StringBuilder sb = new StringBuilder(16);
        char cc = session_id.charAt(0);
        if ( encryption ) cc = Character.toUpperCase(cc);
        sb.append(cc);
        cc = session_id.charAt(1);
        sb.append(cc);
        cc = session_id.charAt(2);
        if ( aes ) cc = Character.toUpperCase(cc);
        sb.append(cc);
        sb.append(session_id.substring(3));
        session_id_connect = sb.toString();

        // Because length_post is static, this runs only for the first connection; later
        // connections keep any size already reduced after refused POSTs.
        if ( length_post == 0 )
        {
            // A configured initial_post_size of zero or less falls back to 20000.
            length_post = ( ems.config.initial_post_size > 0 ) ? ems.config.initial_post_size : 20000;
        }

        // In test mode no timers exist, so the null-guarded reschedules in resetKeepalive and
        // resetTimeout do nothing.
        if ( !flag_test )
        {
            // Cancels the keepalive timer from any earlier start before a new one replaces it, so
            // only one keepalive timer stays scheduled.
            stopKeepalive();
            to_keepalive = new TimeOuter(this, "EMSC_SC_http keepalive");
            to_keepalive.setPrecision(500);
            to_downlink = new TimeOuter(this, "EMSC_SC_http downlink");
            to_downlink.setPrecision(500);
        }

        startLink();
    }



    /**
     * Only closes the sockets; the threads keep running, hit an error or end of stream on their
     * next read or write, and reconnect themselves. The catch also absorbs the exception from a
     * socket that is still null.
     */
    @Override
	void restartConnection()
    {
        try { uplink.close(); } catch ( Exception e ){}
        try { downlink.close(); } catch ( Exception e ){}
    }



    /*****************************************************************************************
     * Do some real work
     ****************************************************************************************/

    void startLink()
    {
        // The uplink thread starts first, but it waits up to about five seconds for the downlink
        // socket before it sends its POST.
        startUplink();
        startDownlink();
    }



    // uplink
    void startUplink()
    {
        // Cleared so the new thread connects on its first pass instead of reusing an older socket.
        uplink = null;
        t_uplink = new Thread(new Runnable() 
            {
                @Override
                public void run()
                {
                    Thread.yield();
                    try
                    {
                        uplinkThread();
                    }
                    catch ( Exception e )
                    {
                        // Any exception that escapes uplinkThread is reported here and ends that
                        // thread; nothing restarts it.
                        ems.barf("EMSC_SC_http.startUplink", e);
                    }
                }
            });
            t_uplink.setName("EMSC_SC_http uplink");
            t_uplink.start();
    }



    // downlink
    void startDownlink()
    {
        downlink = null;
        t_downlink = new Thread(new Runnable() 
            {
                @Override
                public void run()
                {
                    Thread.yield();
                    try
                    {
                        downlinkThread();
                    }
                    catch ( Exception e )
                    {
                        // As on the uplink, an escaping exception ends the downlink thread after
                        // being reported.
                        ems.barf("EMSC_SC_http.startDownlink", e);
                    }
                }
            });
            t_downlink.setName("EMSC_SC_http downlink");
            t_downlink.start();
    }



    /*****************************************************************************************
     * uplink functions
     ****************************************************************************************/

    private void uplink_close()
    {
        // Closing and nulling the socket makes the uplink thread open a new POST on its next pass.
        // In test mode it also ends the thread, so a test makes a single attempt.
        try
        {
            if ( uplink != null ) uplink.close();
            uplink = null;
        }
        catch ( Exception e )
        {
        }
        signalConnectionStateChanged();
        if ( flag_test ) stop_uplink = true;
    }



    private void uplink_close_and_sleep()
    {
        uplink_close();
        // Waits reconnect_delay on the freezer before the next connect attempt.
        uplinkThreadFreezer.sleep(ems.config.reconnect_delay);
    }



    void resetKeepalive()
    { // Sending EMPTY in uplink
        // Moves the keepalive deadline forward by keepalive, so KEEPALIVE frames only go out after
        // that long without uplink traffic.
        if ( to_keepalive != null ) to_keepalive.reschedule(keepalive);
    }



    void stopKeepalive()
    {
        if ( to_keepalive != null )
        {
            try { to_keepalive.cancel(); } catch ( NullPointerException e ){}
        }
    }



    @Override
	void setKeepaliveInterval(int kai)
    {
        // Zero means no change: nothing is stored and nothing is sent to the server.
        if ( kai == 0 ) return;

        // sanity checks
        if ( kai < MINIMUM_KEEPALIVE_INTERVAL ) kai = MINIMUM_KEEPALIVE_INTERVAL;
        else if ( kai > MAXIMUM_KEEPALIVE_INTERVAL ) kai = MAXIMUM_KEEPALIVE_INTERVAL;

        // store timeout
        keepalive = kai;

        // inform server
        Frame f = Frame.getInstance(11);
        // Tells the server the clamped interval as a decimal string, e.g. "20000".
        f.setType(Frame.FRAME_KEEPALIVE_INTERVAL);
        f.setString("" + kai);
        sendFrame(f);

        // reschedule timeout
        if ( to_keepalive != null ) to_keepalive.reschedule(50);
    }



    @Override
    void processKeepaliveInterval(Frame f)
    {
        // A frame without a string is ignored and the current downlinkTimeout stays.
        String kai = f.getString();
        if ( kai == null )
        {
            return;
        }
        int ki = Misc.extractInt(kai);
        if ( ki == 0 )
        { // default wanted
            downlinkTimeout = defaultDownlinkTimeout;
        }
        else
        {
            // The read timeout is 1.5 times the server's interval with at least 3000 of slack:
            // 20000 gives 30000, and 4000 gives 6000, raised to 7000. The result is then lifted to
            // MINIMUM_TIMEOUT_INTERVAL if lower.
            int cto = (int)(ki * 1.5);
            if ( cto - ki < 3000 ) cto = ki + 3000;
            if ( cto < MINIMUM_TIMEOUT_INTERVAL ) cto = MINIMUM_TIMEOUT_INTERVAL;
            downlinkTimeout = cto;
        }
    }



    /**
     * Called by every TimeOuter that has this object as target; the branches compare the caller by
     * identity, and unknown timers go to the superclass.
     */
    @Override
    public void timeout(TimeOuter timeouter)
    {
        // uplink keepalive
        if ( timeouter == to_keepalive )
        {
            // A keepalive is only queued while the uplink thread exists and its socket is open,
            // and it goes through sendq like any other frame.
            if ( t_uplink != null && uplink != null )
            {
                Frame f = Frame.getInstance(0);
                f.setType(Frame.FRAME_KEEPALIVE);
                sendq.enqueue(f);
                triggerTX();
            }
        }

        // downlink keepalive
        else if ( timeouter == to_downlink )
        {
            // try to interrupt blocking read() call
            if ( t_downlink != null && downlink != null )
            {
                // Closing the socket makes the blocked read throw, and the downlink thread then
                // reconnects.
                downlink_close();
                t_downlink.interrupt(); // we just hope that this will actually interrupt read()
            }
        }

        // retry
        else if ( timeouter == to_retry )
        {
            // Tears down both directions and the keepalive timer, then reports the connection as
            // failed.
            downlink_close();
            t_downlink.interrupt();
            uplink_close();
            interruptUplinkThread();
            stopKeepalive();
            ems.connectionFailed();
        }

        // adjust POST length-related bandwidth
        else if ( timeouter == to_adjust )
        {
            // Runs once, after conditionallyReportConnectionMethod scheduled it.
            adjustUplinkBwToPOSTLength();
            to_adjust = null;
        }

        // generic stuff
        else
        {
            super.timeout(timeouter);
        }
    }




    /*****************************************************************************************
     * uplinkThread: generic functions
     ****************************************************************************************/

    void uplinkThread()
    {
        // The streams live outside the loop so they stay usable across passes until a new uplink
        // replaces them.
        InputStream is = null;
        OutputStream os = null;
        // Holds one encoded frame at a time; Client_encode writes into it and returns the number
        // of bytes used.
        byte []sendbuffer = new byte[25000];

        // send loop
        while ( !stop_uplink )
        {
            int w = 10; // wait a maximum of 5 seconds (500ms sleep)
            // Cleared on every pass; it is set again only after a fresh POST is accepted below.
            uplink_ready = false;
            // Waits until the downlink is connected, so the POST is only made once a GET is open,
            // but after ten tries it goes on anyway.
            while ( downlink == null && w-- > 0 )
            {
                try { Thread.sleep(500); } catch ( InterruptedException ie ){}
            }

            // open uplink
            if ( uplink == null )
            { // try to connect

                WebConnection wc = new WebConnection(ems.log, ems.dump);

                // set error handling according to config
                if ( !ems.config.follow_server_recommendations ) current_server = ems.config.tunnelhost;

                // set connection parameters
                wc.fool_pix(ems.config.fool_pix);
                wc.setProtocol("http");
                wc.setMethod("POST");
                wc.setTarget(U2.decode(current_server), ems.config.tunnelport);

                // prepare headers hashtable
                Map<String,Object> headers = new HashMap<String,Object>();

                // proxy support
                if ( ems.config.proxyhost != null && ems.config.proxyport != 0 )
                {
                    wc.setProxy(ems.config.proxyhost, ems.config.proxyport);

                    if ( ems.config.proxyuser != null )
                    {
                        wc.setProxyAuth(ems.config.getString("proxyuser"), 
                                ems.config.getString("proxypass"), 
                                ems.config.getString("proxydomain"), 
                                ems.config.getString("proxyauth"));
                    }

                    // The Connection: close header is only added when going through a proxy.
                    headers.put("Connection", "close");
                }

                // set useragent, if wanted
                if ( ems.config.getString("useragent") != null )
                {
                    wc.setUserAgent(ems.config.getString("useragent"));
                }

                // build URI
                StringBuilder sb = new StringBuilder(128);
                // For connect ID "AbCdef" and postfix "x=1" this gives "/AbCdef.cgi?x=1".
                sb.append('/');
                sb.append(session_id_connect);
                sb.append(".cgi");
                if ( ems.config.http_postfix != null )
                {
                    sb.append('?');
                    sb.append(ems.config.http_postfix);
                }
                String uri = sb.toString();
                wc.setURI(uri);

                // The body length is declared up front; frames are then streamed into it, and
                // write_and_count stops once length_post bytes have been written, so one POST
                // holds at most that many.
                headers.put("Content-Length", "" + length_post);

                // A fresh codec with a random multipart boundary for each POST; the same boundary
                // goes into the Content-Type header.
                codec_uplink = new CoDec_HTML(USE_CHUNKED);
                codec_uplink.setRandomSep();
                String sep = codec_uplink.getSep();
                headers.put("Content-Type", "multipart/form-data; boundary="+sep);

                // set headers
                wc.setHeaders(headers);

                // set additional headers
                String []ah = ems.config.headers;
                if ( ah != null ) wc.setAdditionalHeaders(ah);

                // set tweaks
                wc.setTweaks(ems.config.getString("tweaks"));

                // try to connect to uplink
                boolean requested = false;
                try
                {
                    requested = wc.request(ems.config.connect_timeout, true);
                }
                catch ( UnknownHostException e )
                { // give up on an unknown host
                    // An unknown host ends the thread; continue only goes back to the loop test,
                    // which now fails.
                    if ( !flag_test ) ems.log.error(ems.xl.get("SC_UNKNOWN_HOST", current_server));
                    stop_uplink = true;
                    continue;
                }
                catch ( IllegalArgumentException e )
                {
                    // stopLink sets stop_uplink, so the loop ends at its next check.
                    stopLink();
                }
                catch ( Exception e )
                {
                    if ( flag_test )
                    {
                        stop_uplink = true;
                        continue;
                    }
                    else if ( ( ( uplink_retries_failed > 6 || nothing_active() ) && ems.alternativesAvailable() ) )
                    {
                        uplink_retries_failed = 0;
                        ems.log.notice(ems.xl.get("SC_FAILED_ALTERNATIVE", current_server));
                        ems.removeAlternativeServer(current_server_external_ip);
                        ems.removeAlternativeServer(current_server);
                        current_server = ems.getAlternativeServer();
                        downlink_close();
                        continue;
                    }
                    else if ( stop_uplink )
                    {
                        /* LEAVE THREAD */ return;
                    }
                    // Otherwise counts the failure and waits reconnect_delay before the next
                    // attempt.
                    ems.log.warn(ems.xl.get("SC_FAILED_AGAIN", current_server));
                    uplink_retries_failed++;
                    uplinkThreadFreezer.sleep(ems.config.reconnect_delay);
                    continue;
                }

                // The request may leave no socket; the loop then tries again at once, without
                // delay.
                uplink = wc.getSocket();
                tweak_keepalive = wc.getTweakKeepalive();
                if ( uplink == null )
                {
                    continue;
                }

                // set socket attributes
                try
                {
                    // No Nagle delay, so small frames leave at once; on Windows both socket
                    // buffers are raised to 1<<18, that is 262144 bytes.
                    uplink.setTcpNoDelay(true);
                    if ( ems.windows )
                    {
                        uplink.setReceiveBufferSize(1<<18);
                        uplink.setSendBufferSize(1<<18);
                    }

                    is = uplink.getInputStream();
                    os = uplink.getOutputStream();
                }
                catch (IOException e)
                {
                    uplink_close_and_sleep();
                    continue;
                }

                // initialize connection
                writecounter = 0;
                addConnectedVia(wc.connectedVia());
                resetKeepalive();
                signalConnectionStateChanged();

                // initialize new codec
                codec_uplink.clearTX();
                // Each new POST gets a new disguiser seeded with the session ID plus "uplink"; the
                // downlink uses "downlink", so the two directions never share a seed.
                if ( ems.config.getBoolean("encryption") )
                {
                    StringBuffer sbSeed = new StringBuffer(64);
                    sbSeed.append(session_id);
                    sbSeed.append("uplink");
                    if ( ems.config.getBoolean("aes") )
                        txd = new DisguiserAES(sbSeed.toString());
                    else
                        txd = new DisguiserRandom(sbSeed.toString());
                    codec_uplink.setTXDisguiser(txd);
                }

                int ec = wc.errcode();
                // On 413, 500 or 403 the POST size is cut by a fifth and the uplink reopens at
                // once. With a minimum of 10000, the size goes 20000, 16000, 12800, 10240, 8192;
                // the next refusal finds 8192 below the minimum and stops the uplink.
                if ( ec == 413 || ec == 500 || ec == 403 )
                { // Request too large or generally POST denied
                    uplink_close();
                    if ( length_post >= ems.config.minimum_post_size )
                    {
                        // The compound assignment truncates back to int, e.g. 12801 becomes 10240.
                        length_post *= 0.8;
                        if ( !flag_test )
                        {
                            StringBuffer sbPostLog = new StringBuffer(128);
                            sbPostLog.append("Proxy says POST too big (or at least this could be the reason for the denial), trying with smaller size ");
                            sbPostLog.append(length_post);
                            ems.log.debug(sbPostLog);
                        }
                    }
                    else
                    {
                        if ( !flag_test ) ems.log.error("Proxy has very tough POST size limitation or is generally refusing the POST, we really cannot do much about it");
                        stop_uplink = true;
                    }
                    auth_sent = false;
                    continue;
                }
                else if ( ( ec < 200 || ec > 299 ) && ec != 100 && ec != 0 )
                {
                    if ( !flag_test )
                    {
                    	StringBuffer sbComplaint = new StringBuffer(128);
                    	sbComplaint.append("Your proxy complained, will try again: ");
                    	sbComplaint.append(wc.errtext());
                        ems.log.warn(sbComplaint);

						// Mark last known representation as bad if server gives a 302
						if (ec == 302) {
							wc.markLastRepresentationAsBad();
						}
                    }
                    uplink_close_and_sleep();
                    continue;
                }

                // Only reached after a successful open with an accepted status; the connection
                // method is reported once the downlink is ready as well.
                uplink_ready = true;
                conditionallyReportConnectionMethod(wc);
            }

            // take and send frames from queue
            // send only if something is queued and no flush is due
            if ( ( sendq.size() > 0 || rekeyFlag ) && ( ems.config.http_flush == 0 || flushWhen == 0 || System.currentTimeMillis() < flushWhen ) )
            {
                // Every frame sent pushes the keepalive deadline back.
                resetKeepalive();

                // find out what we need to send, opaque stuff or user data
                Frame f;
                // A pending rekey goes ahead of any queued frame.
                if ( rekeyFlag )
                {
                    // rekey frame
                    f = generateRekeyFrame();
                }
                else
                {
                    // normal usage: just pick a frame from the queue
                    f = sendq.dequeue();
                }
                // An empty dequeue or no rekey frame just starts a new pass.
                if ( f == null ) continue;

                if ( ems.dump != null )
                    ems.dump.dumpSingleLine("sending frame: " + f.dump());

                // The frame is encoded for the current codec before the size check, so a rejected
                // frame is encoded again for the next POST's codec.
                int l = codec_uplink.Client_encode(sendbuffer, f);
                try
                {
                    // counts towards the POST body limit
                    write_and_count(os, sendbuffer, l);
                }
                catch ( UnsupportedEncodingException uee )
                {
                }
                catch ( IOException ioe )
                { // uplink connection problem
                    if ( !flag_test && !stop_uplink ) ems.log.notice("uplink failed, will re-open it");
                    // The frame goes back into the queue so it is sent again on the reopened
                    // uplink instead of being lost.
                    sendq.pushback(f);
                    uplink_close();
                    continue;
                }
                catch ( IllegalArgumentException iae )
                { // maximum POST size reached
                    if ( !flag_test ) ems.log.debug("maximum POST size reached, closing and re-opening uplink");
                    // The counter has already been raised past the limit, but it is reset when the
                    // next POST opens, and the frame pushed back goes first into that body.
                    sendq.pushback(f);
                    uplink_close();
                    continue;
                }
                int t = f.getType();
                // Reseeding happens only after the REKEY frame has been written, so that frame is
                // still encoded with the old state and all later frames use the new one. The seed
                // mixes the session ID with the frame payload and either the lower-cased username
                // and password or encryption_secret when that is set.
                if ( t == Frame.FRAME_REKEY )
                {
                    if ( encryption_secret == null )
                        txd.seed(session_id, ems.config.username.toLowerCase(), ems.config.password, f.getDataBuffer(), f.getDataLength());
                    else
                        txd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                    rekeyFlag = false;
                }
                // The first frame sent after a flush starts the next window: with http_flush 300,
                // the POST is ended about 300 after this frame.
                if ( ems.config.http_flush > 0 && flushWhen == 0 )
                {
                    flushWhen = System.currentTimeMillis() + ems.config.http_flush;
                }
                // sleep as calculated for this frame
                int sleep = calculateSleep(f, l);
                while ( sleep > 0 )
                {
                    long now = System.currentTimeMillis();
                    try{Thread.sleep(sleep); sleep = 0;}catch( InterruptedException ie ){ sleep -= System.currentTimeMillis() - now; }
                }
                continue;
            }

            // if we are still here, we have nothing to send
            // wait until someone triggers us
            if ( !_wakeup() )
            {
                try
                {
                    uplinkThreadFreezer.freeze();
                }
                catch ( NullPointerException npe )
                {
                    // A failure inside the freezer is handled by dropping the uplink, so the next
                    // pass reconnects.
                    uplink = null;
                }
            }

            // Closing the output stream of a Socket also closes the socket, which ends the POST
            // and makes the proxy pass on what was sent; uplink is nulled so the next pass opens a
            // new POST.
            if ( ems.config.http_flush > 0 )
            {
                long now = System.currentTimeMillis();
                if ( flushWhen > 0 && flushWhen <= now )
                {
                    // flush by closing the uplink
                    try { os.close(); } catch ( Exception e ){}
                    uplink = null;
                    flushWhen = 0;
                }
            }
        }
    }



    /**
     * Called from both threads after their side opens; the first call that sees both sides ready
     * sends the version, reports the connection method and, outside test mode, arms to_adjust to
     * fire after 5000.
     */
    private void conditionallyReportConnectionMethod(WebConnection wc)
    {
        if ( version_sent || !uplink_ready || !downlink_ready ) return;
        version_sent = true;
        sendVersion();
        reportConnectionMethod(wc);
        if ( !flag_test )
        {
            to_adjust = new TimeOuter(this, "EMSC_SC_http adjust");
            to_adjust.setPrecision(5000);
            to_adjust.reschedule(5000);
        }
    }



    private boolean _wakeup()
    {
        // The same test the uplink loop uses before sending; true means the uplink thread should
        // not freeze.
        return ( ( sendq.size() > 0 || rekeyFlag ) && ( ems.config.http_flush == 0 || flushWhen == 0 || System.currentTimeMillis() < flushWhen ) ); // we need sending
    }



    /**
     * Treats one POST body per second as the limit: length_post 16000 gives 128000 bits/sec,
     * applied only when below 4000000 and below the current uplink bandwidth, or when that is
     * still 0. Nothing happens without a profile.
     */
    void adjustUplinkBwToPOSTLength()
    {
        if ( profile == null ) return;

        // check if we need to lower the uplink bandwidth
        int recommended_bw = 0;
        // The bound keeps length_post * 8 within int range, since 100000000 * 8 is still below
        // 2^31.
        if ( length_post < 100000000 ) recommended_bw = length_post * 8;
        if ( recommended_bw > 0 && recommended_bw < 4000000 && ( recommended_bw < profile.actual_bw_uplink || profile.actual_bw_uplink == 0 ) )
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append("Your proxy uses a tough POST size limitation, adjusting the uplink bandwidth to ");
            sb.append(recommended_bw);
            sb.append(" bits/sec");
            ems.log.warn(sb);
            ems.reduceUplinkBandwidth(recommended_bw);
        }
    }

    private void downlink_close()
    {
        try
        {
            if ( downlink != null ) downlink.close();
            downlink = null;
        }
        catch ( Exception e )
        {
        }
        // In test mode closing the downlink also ends its thread, matching uplink_close.
        signalConnectionStateChanged();
        if ( flag_test ) stop_downlink = true;
    }



    private void downlink_close_and_sleep()
    {
        downlink_close();
        // Unlike uplink_close_and_sleep this uses Thread.sleep, so an interrupt, as from stopLink
        // or the retry timer, cuts the wait short.
        try { Thread.sleep(ems.config.reconnect_delay); } catch ( InterruptedException ie ){}
    }



    /*****************************************************************************************
     * downlink
     ****************************************************************************************/

    void downlinkThread()
    {
        InputStream is = null;
        OutputStream os = null;
        // Raw bytes from one read; the codec keeps any partial frame between reads.
        byte []buffer = new byte[25000];

        // read loop
        while ( !stop_downlink )
        {
            if ( downlink == null )
            { // currently disconnected, we need to (re-)connect
                challenge = null;
                // Cleared on every reconnect so the uplink side cannot report the connection
                // method until this GET is open.
                downlink_ready = false;

                WebConnection wc = new WebConnection(ems.log, ems.dump);

                // set error handling according to config
                if ( !ems.config.follow_server_recommendations ) current_server = ems.config.tunnelhost;

                // set connection parameters
                wc.fool_pix(ems.config.fool_pix);
                wc.setProtocol("http");
                wc.setMethod("GET");

                // prepare headers hashtable
                Map<String,Object> headers = new HashMap<String,Object>();

                wc.setTarget(U2.decode(current_server), ems.config.tunnelport);

                // proxy support
                if ( ems.config.proxyhost != null && ems.config.proxyport != 0 )
                {
                    wc.setProxy(ems.config.proxyhost, ems.config.proxyport);

                    if ( ems.config.proxyuser != null )
                    {
                        wc.setProxyAuth(ems.config.getString("proxyuser"), 
                                ems.config.getString("proxypass"), 
                                ems.config.getString("proxydomain"), 
                                ems.config.getString("proxyauth"));
                    }

                    headers.put("Connection", "close");
                }

                // set useragent, if wanted
                if ( ems.config.getString("useragent") != null )
                {
                    wc.setUserAgent(ems.config.getString("useragent"));
                }

                // build URI
                StringBuilder sb = new StringBuilder(128);
                sb.append('/');
                sb.append(session_id_connect);
                // Same URI form as the uplink, but ending in ".html", e.g. "/AbCdef.html?x=1".
                sb.append(".html");
                if ( ems.config.http_postfix != null )
                {
                    sb.append('?');
                    sb.append(ems.config.http_postfix);
                }
                String uri = sb.toString();
                wc.setURI(uri);

                // set headers
                wc.setHeaders(headers);

                // set up codec
                codec_downlink = new CoDec_HTML(USE_CHUNKED);

                // set additional headers
                String []ah = ems.config.headers;
                if ( ah != null ) wc.setAdditionalHeaders(ah);

                // set tweaks
                wc.setTweaks(ems.config.getString("tweaks"));

                // try to connect to downlink
                try
                {
                    wc.request(ems.config.connect_timeout);
                }
                catch ( UnknownHostException e )
                { // give up on an unknown host
                    if ( !flag_test ) ems.log.error(ems.xl.get("SC_UNKNOWN_HOST", current_server));
                    stop_downlink = true;
                    continue;
                }
                catch ( Exception e )
                {
                    if ( flag_test )
                    {
                        stop_downlink = true;
                        continue;
                    }
                    else if ( ( ( downlink_retries_failed > 6 || nothing_active() ) && ems.alternativesAvailable() ) )
                    {
                        downlink_retries_failed = 0;
                        ems.log.notice(ems.xl.get("SC_FAILED_ALTERNATIVE", current_server));
                        ems.removeAlternativeServer(current_server_external_ip);
                        ems.removeAlternativeServer(current_server);
                        current_server = ems.getAlternativeServer();
                        uplink_close();
                        continue;
                    }
                    else if ( stop_downlink )
                    {
                        /* LEAVE THREAD */ return;
                    }
                    ems.log.warn(ems.xl.get("SC_FAILED_AGAIN", current_server));
                    downlink_retries_failed++;
                    // Thread.sleep here means an interrupt ends the wait early and the next
                    // attempt starts at once.
                    try { Thread.sleep(ems.config.reconnect_delay); } catch ( InterruptedException ie ){}
                    continue;
                }

                downlink = wc.getSocket();
                // tweak_keepalive is shared with the uplink thread; whichever side connects last
                // sets it.
                tweak_keepalive = wc.getTweakKeepalive();

                if ( downlink == null )
                {
                    continue;
                }

                // set socket attributes
                try
                {
                    downlink.setTcpNoDelay(true);
                    if ( ems.windows )
                    {
                        downlink.setReceiveBufferSize(1<<18);
                        downlink.setSendBufferSize(1<<18);
                    }

                    is = downlink.getInputStream();
                    os = downlink.getOutputStream();
                }
                catch (IOException e)
                {
                    // give up and try again
                    downlink_close_and_sleep();
                    continue;
                }

                // Marks this side ready before reporting; the report only happens if the uplink is
                // ready as well.
                downlink_ready = true;
                conditionallyReportConnectionMethod(wc);

                signalConnectionStateChanged();

                // initialize new codec
                if ( ems.config.getBoolean("encryption") )
                {
                    StringBuffer sbSeed = new StringBuffer(64);
                    sbSeed.append(session_id);
                    sbSeed.append("downlink");
                    if ( ems.config.getBoolean("aes") )
                        rxd = new DisguiserAES(sbSeed.toString());
                    else
                        rxd = new DisguiserRandom(sbSeed.toString());
                    codec_downlink.setRXDisguiser(rxd);
                }

                // initialize connection
                codec_downlink.clearRX();
            }

            // The socket may have been closed by the timer or by the uplink thread since the
            // connect; the loop then reconnects or ends.
            if ( stop_downlink || downlink == null )
                continue;

            int bytes = 0;
            try
            { // this is the essential blocking call
                // The downlink timer, rearmed only when frames are decoded, closes the socket if
                // nothing useful arrives within downlinkTimeout, which makes this call throw.
                bytes = is.read(buffer);
            }
            catch (IOException e)
            { // socket broke down
                if ( !flag_test ) ems.log.notice("downlink failed, closing connection");
                // Once the server has sent frames, a broken read reconnects at once; before that,
                // reconnect_delay is waited to avoid a tight loop against a refusing peer.
                if ( auth_sent )
                {
                    downlink_close();
                    continue;
                }
                downlink_close_and_sleep();
                continue;
            }

            if ( bytes > 0 )
            { // got input
                receivedBytes(bytes);
                // Feeding the new bytes returns the first complete frame, if any; calling with
                // null drains further frames already buffered, until null.
                Frame f = codec_downlink.Client_decode(buffer, bytes);

                bytes = 0;
                while ( f != null )
                {
                    // Each decoded frame pushes the read timeout forward and marks the server as
                    // having answered.
                    resetTimeout(); // we received data, server seems to be alive
                    sleeptime = 1000; // reset sleeptime
                    auth_sent = true;
                    receiveFrame(f);
                    f = codec_downlink.Client_decode(null);
                }
            }
            else
            {
                // read returns -1 at end of stream; the downlink reconnects after reconnect_delay
                // and the uplink is closed too, so both directions start a fresh pair of requests.
                if ( !flag_test && !stop_downlink ) ems.log.notice("downlink closed by other end, closing connection and re-opening it");
                downlink_close_and_sleep();
                uplink_close();
                continue;
            }
        }
    }



    void resetTimeout()
    {
        // Does nothing in test mode, where no downlink timer exists.
        if ( to_downlink != null ) to_downlink.reschedule(downlinkTimeout);
    }



    void stopTimeout()
    {
        to_downlink.cancel();
    }




    /*****************************************************************************************
     * generic functions
     ****************************************************************************************/

    @Override
    public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)
    {
        // Returns whether the queue accepted the frame; only then is the uplink thread woken.
        sendFrame_dump(f);
        boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
        if ( queued ) triggerTX();
        return queued;
    }



    /**
     * Checks if the whole link is still up, i.e. both uplink and downlink are connected.
     */
    @Override
    public boolean isActive()
    {
        return uplink != null && downlink != null;
    }

    @Override
    public String getServerConnectionLocalIP()
    {
        // Each socket field is read once into a local, so a concurrent close that nulls it cannot
        // fail between the check and the use; the uplink is preferred.
        Socket s = uplink;
        if ( s == null ) s = downlink;
        if ( s == null ) return null;
        InetAddress ia = s.getLocalAddress();
        String addr = ia.getHostAddress();
        return addr;
    }

    /**
     * Stops uplink and downlink, closes their sockets and stops the send queue.
     */
    @Override
    public void stopLink()
    {
        // The flags are set first so that every thread woken or interrupted below sees them and
        // leaves its loop.
        stop_uplink = true;
        stop_downlink = true;

        triggerTX();
        interruptUplinkThread();
        
        if ( t_downlink != null ) t_downlink.interrupt();
        // Gives the threads a moment to end before their sockets are closed; closing then unblocks
        // any read still waiting.
        try { Thread.sleep(200); } catch ( InterruptedException ie ){} // allow for graceful death
        try
        {
            if ( uplink != null ) uplink.close();
            if ( downlink != null ) downlink.close();
        }
        catch( NullPointerException e ){} // ignore
        catch( IOException e ){} // could happen, ignore

        if ( to_adjust != null )
        {
            to_adjust.cancel();
            to_adjust = null;
        }

        if ( to_retry != null )
        {
            to_retry.cancel();
            to_retry = null;
        }
        // The send queue is stopped only after both threads have been told to stop.
        sendq.stop();

        super.stopThreads();
    }



    /**
     * Every raw write is passed to sentBytes, whether or not it counts toward the POST limit.
     */
    void write(OutputStream os, byte[] b, int l) throws IOException
    {
        os.write(b, 0, l);
        sentBytes(l);
    }
    
    void write(OutputStream os, byte[] b) throws IOException
    {
        os.write(b);
        sentBytes(b.length);
    }

    /**
     * Counts before writing and refuses any write that would pass length_post: with a limit of
     * 20000 and 19500 already written, a 600 byte frame gives 20100 and throws, and the uplink
     * thread then reopens the POST.
     */
    void write_and_count(OutputStream os, byte[] b, int l) throws IOException
    {
        writecounter += l;
        if ( writecounter > length_post )
        {
            throw new IllegalArgumentException("body limit exceeded");
        }
        write(os, b, l);
    }
    
    /**
     * Same check as above for a whole array.
     */
    void write_and_count(OutputStream os, byte[] b) throws IOException
    {
        writecounter += b.length;
        if ( writecounter > length_post )
        {
            throw new IllegalArgumentException("body limit exceeded");
        }
        write(os, b);
    }



    @Override
    protected void triggerTX()
    {
        // Thawing wakes the uplink thread if it froze in uplinkThread waiting for work.
        if (uplinkThreadFreezer != null) {
            uplinkThreadFreezer.thaw();
        }
    }

    private void interruptUplinkThread()
    {
        Thread t = t_uplink;
        
        // Does nothing before the uplink thread exists.
        if ( t == null || uplinkThreadFreezer == null ) return;
        
        // interrupt while holding the freezer's lock
		synchronized (uplinkThreadFreezer) {
			t_uplink.interrupt();
		}
    }
    
	@Override
	boolean avoidServerHopping() {
		// HTTP links allow switching to other servers.
		return false;
	}

	@Override
	public String getProtoName() {
		return "http";
	}
    
	@Override
	public String getAdditionalConnectionInfo() {
		return null;
	}

	@Override
	public int getDesirableQueueSize() {
		// Fixed size this transport reports as desirable for its send queue.
		return 200;
	}	
}
