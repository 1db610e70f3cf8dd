/*
 * Tracks traffic for one connection. Callers report sent and received byte counts, and a periodic
 * updateRates call turns the bytes counted since the previous call into per-second rates, then
 * notifies registered listeners through TimeOuterFirer. Counters and rates are guarded by the
 * object's own monitor, and the listener list has a lock of its own, so notification never holds
 * the counter lock. After stop, registration changes and rate updates are ignored and all
 * listeners are dropped.
 */
package de.priritor.ems;

import de.priritor.TimeOuterFirer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionStatistics {
    protected int openStreams;
    protected long sentBytes;
    protected long receivedBytes;

    protected int sendRate;
    protected int receiveRate;
    protected long lastReset;
    /**
     * Counts bytes only since the last updateRates call, which resets them to zero.
     */
    protected long lastSentBytes = 0;
    protected long lastReceivedBytes = 0;
    /**
     * Weak references let a listener be garbage collected without unregistering. Cleared entries
     * are pruned when adding and when notifying.
     */
    protected final ArrayList<WeakReference<ConnectionStatisticsListener>> listeners = new ArrayList<WeakReference<ConnectionStatisticsListener>>();
    protected boolean stopped;


    public ConnectionStatistics() {
        lastReset = System.currentTimeMillis();
    }


    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        // This runs after stopped is set, and add and remove return early once it is true, so the
        // list stays empty from here on.
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void addConnectionStatisticsListener(ConnectionStatisticsListener csl) {
        synchronized (this) {
            if (stopped) return;
        }

        // Scans the whole list so a listener already present is not registered twice, dropping
        // cleared references along the way.
        synchronized (listeners) {
            Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator();
            while (i.hasNext()) {
                WeakReference<ConnectionStatisticsListener> r = i.next();
                ConnectionStatisticsListener l = r.get();
                if (l == null) {  // dead
                    i.remove();
                    continue;
                } else if (l == csl) { // add once
                    return;
                }
            }
            listeners.add(new WeakReference<ConnectionStatisticsListener>(csl));
        }
    }

    public void removeConnectionStatisticsListener(ConnectionStatisticsListener csl) {
        synchronized (this) {
            if (stopped) return;
        }

        synchronized (listeners) {
            Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator();
            while (i.hasNext()) {
                WeakReference<ConnectionStatisticsListener> r = i.next();
                ConnectionStatisticsListener l = r.get();
                if (l == csl) {
                    i.remove();
                }
            }
        }
    }

    public synchronized int getOpenStreams() {
        return openStreams;
    }

    public synchronized void setOpenStreams(int streams) {
        openStreams = streams;
    }

    public synchronized int getSendRate() {
        return sendRate;
    }

    public synchronized int getReceiveRate() {
        return receiveRate;
    }

    public synchronized void setSendRate(int rate) {
        sendRate = 0;
    }

    public synchronized void setReceiveRate(int rate) {
        receiveRate = 0;
    }

    public synchronized long getSentBytes() {
        return sentBytes;
    }

    public synchronized long getReceivedBytes() {
        return receivedBytes;
    }

    public synchronized void sentBytes(int bytes) {
        // Zero and negative counts are ignored, so the totals never decrease.
        if (bytes <= 0) return;
        sentBytes += bytes;
        lastSentBytes += bytes;
    }

    public synchronized void receivedBytes(int bytes) {
        if (bytes <= 0) return;
        receivedBytes += bytes;
        lastReceivedBytes += bytes;
    }

    public void updateRates() {
        synchronized (this) {
            if (stopped) return;
            long now = System.currentTimeMillis();
            // Rates are bytes per second over the window since lastReset. For example, 5000 bytes
            // sent over 2500 ms gives 5000*1000/2500 = 2000.
            long elapsed = now - lastReset;
            // Forces a positive divisor when the clock has not advanced or has gone backwards.
            if (elapsed <= 0) elapsed = 1; // safety.
            sendRate = (int) ((lastSentBytes * 1000) / elapsed);
            receiveRate = (int) ((lastReceivedBytes * 1000) / elapsed);
            lastReset = now;
            lastSentBytes = 0;
            lastReceivedBytes = 0;
        }
        // Called after leaving the synchronized block, so listener dispatch never holds the
        // counter lock.
        tellListeners();
    }

    protected void tellListeners() {
        TimeOuterFirer.fire(new Runnable() {
            public void run() {
                ArrayList<ConnectionStatisticsListener> list;
                synchronized (listeners) {
                    // Copies the live listeners under the list lock and calls them afterwards, so
                    // a callback can add or remove listeners without changing the list being
                    // iterated.
                    list = new ArrayList<ConnectionStatisticsListener>(listeners.size());
                    Iterator<WeakReference<ConnectionStatisticsListener>> i = listeners.iterator();
                    while (i.hasNext()) {
                        WeakReference<ConnectionStatisticsListener> r = i.next();
                        ConnectionStatisticsListener l = r.get();
                        if (l == null) {  // dead
                            i.remove();
                            continue;
                        }
                        list.add(l);
                    }
                }
                for (ConnectionStatisticsListener l : list) {
                    l.connectionStatisticsUpdated();
                }
            }
        });
    }

}
