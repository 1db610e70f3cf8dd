/*
 * Table model listing a connection's streams, one eight-column row per stream, with localized
 * state names and column headers. updateFromConnection builds a fresh row list and swaps it into
 * the volatile rows field in one assignment. Readers such as getValueAt therefore work on the old
 * list or the new one, never a partly filled one.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamStats;
import de.priritor.emsc.EMSC_ServerConnection;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class StreamsPanelTableModel extends AbstractTableModel {
    EMSGUI emsgui;
    /**
     * Each element is an Object[8] in column order; the list is replaced whole on update and
     * cleared in place when there is no connection.
     */
    volatile ArrayList rows; // of object[]
    
    public StreamsPanelTableModel(EMSGUI emsgui) {
        this.emsgui = emsgui;
        initNames();
        rows = new ArrayList();
    }
    
    
    /**
     * With no connection, the current list is emptied under its own lock. Otherwise c must be an
     * EMSC_ServerConnection, because it is cast to that type.
     */
    public void updateFromConnection(Connection c) {
        if (c == null) {
            synchronized (rows) {
                if (! rows.isEmpty())
                    rows.clear();
            }
            return;
        }
        ArrayList new_rows = new ArrayList();
        EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
        Stream[] streams = sc.getStreams();
        int[] ids = new int[streams.length];
        for (int i = 0; i < ids.length; i++) {
            Stream s = streams[i]; 
            ids[i] = s.getStreamId();
        }
        // Sorts ids in ascending order and moves the streams in step, so rows appear by stream id;
        // for example, ids 7, 3, 5 become 3, 5, 7 along with their streams.
        for (int i = 0; i < ids.length - 1; i++) {
            for (int j = i + 1; j < ids.length; j++) {
                if (ids[i] > ids[j]) {
                    int x = ids[i];
                    ids[i] = ids[j];
                    ids[j] = x;
                    Stream y = streams[i];
                    streams[i] = streams[j];
                    streams[j] = y;
                }
            }
        }

        int i = -1;
        for (int j = 0; j < ids.length; j++) {
            // Streams whose id is -1 get no row.
            if (ids[j] != -1) {                
                i++;
                Object[] row = new Object[this.getColumnCount()];
                Stream s = streams[j];
                
                String rhost = s.get_remotehost();
                int rport = s.get_remoteport();
                
                // Fake streams show the DUMMY_TARGET_SOCKS label with port 0. Otherwise a null
                // remote host shows DUMMY_TARGET_UNKNOWN and an empty one DUMMY_TARGET_FREEDOM.
                if (s.isFake()) {
                    rhost = emsgui.xl.get("DUMMY_TARGET_SOCKS");
                    rport = 0;
                } else {
                    rhost = s.get_remotehost() == null ? emsgui.xl.get("DUMMY_TARGET_UNKNOWN") :
                            s.get_remotehost().equals("") ? emsgui.xl.get("DUMMY_TARGET_FREEDOM") : s.get_remotehost();
                }
                if (rport == 1112 && "127.0.0.1".equals(rhost)) {
                    rhost = emsgui.xl.get("DUMMY_TARGET_OPENVPN");
                    rport = 0;
                }
                int stream_id = s.getStreamId();
                String localhost = s.get_localhost();
                int localport = s.get_localport();
                // get_state must return 0 to 4, the indexes that initNames fills.
                String state = stateNames[s.get_state()];
                StreamStats sts = s.get_stats();
                // Both byte counts stay 0 when get_stats returns null.
                long sb = 0, rb = 0;
                if (sts != null) {
                    sb = sts.statSentBytes;
                    rb = sts.statReceivedBytes;
                }
                
                row[0] = new Integer(stream_id);
                row[1] = localhost;
                row[2] = new Integer(localport);
                row[3] = rhost;
                row[4] = new Integer(rport);
                row[5] = state;
                row[6] = new Long(sb);
                row[7] = new Long(rb);
                
                new_rows.add(row);
            }
        }

        rows = new_rows;
    }
    
    
    protected String[] stateNames;
    /**
     * Fills both lookup arrays; the constructor calls it first, before any row is built or header
     * requested.
     */
    private void initNames() {
        stateNames = new String[5];
        stateNames[0] = emsgui.xl.get("STREAM_STATE_CLOSED");
        stateNames[1] = emsgui.xl.get("STREAM_STATE_OPENING");
        stateNames[2] = emsgui.xl.get("STREAM_STATE_OPEN");
        stateNames[3] = emsgui.xl.get("STREAM_STATE_CLOSING");
        stateNames[4] = emsgui.xl.get("STREAM_STATE_DELAYED");
        
        columnNames = new String[8];
        columnNames[0] = emsgui.xl.get("COL_NUMBER");
        columnNames[1] = emsgui.xl.get("COL_LOCAL_ADDRESS");
        columnNames[2] = emsgui.xl.get("COL_LOCAL_PORT");
        columnNames[3] = emsgui.xl.get("COL_REMOTE_ADDRESS");
        columnNames[4] = emsgui.xl.get("COL_REMOTE_PORT");
        columnNames[5] = emsgui.xl.get("COL_STATE");
        columnNames[6] = emsgui.xl.get("COL_BYTES_SENT");
        columnNames[7] = emsgui.xl.get("COL_BYTES_RECEIVED");
    }
    
    protected Class[] columnClasses = {Integer.class, String.class, Integer.class, String.class, Integer.class, String.class, Long.class, Long.class};
    protected String[] columnNames;
    
    
    public int getColumnCount() {return 8;}
    public int getRowCount() {
        synchronized(rows) {
            return rows.size();
        }
    }
    public String getColumnName(int col) {return columnNames[col];}
    public Class getColumnClass(int col) {return columnClasses[col];}
    
    /**
     * Reads rows into a local once, so the size check and the get use the same list even if an
     * update swaps it in between.
     */
    public Object getValueAt(int row, int col) {
        if (col >= this.getColumnCount()) return null;
        ArrayList current_rows = rows;
        if (row >= current_rows.size()) return null;
        Object[] r = (Object[]) current_rows.get(row);
        return r[col];
    }
}
