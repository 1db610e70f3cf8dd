/*
 * Table model for the status table: eight fixed label rows whose values come from the ems server
 * info and from the statistics object captured at construction. start() must call create() before
 * Swing asks for the row count, because items is null until then. update() then replaces only the
 * values and notifies listeners.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.ems.ConnectionStatistics;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class StatusPanelTableModel2 extends AbstractTableModel {
    EMSGUI emsgui;
    ArrayList items, values;
    
    /**
     * Captured once in the constructor; update() reads it directly, so it must be non-null by the
     * time update runs.
     */
    ConnectionStatistics cs;
    
    public StatusPanelTableModel2(EMSGUI emsgui) {
        this.emsgui = emsgui;
        cs = emsgui.ems.cs;
    }
    
    
    
    public void start() {
        create();
    }
    
    private String server() {
        String host = emsgui.ems.current_server();
        String[] h;
        if (host != null)
            h = Misc.StringSplit(host, ';');
        else {
            h = new String[1];
            h[0] = "???";
        }
        host = h[0];
        String url = emsgui.ems.config.protocol + "://";
        int p = host.indexOf(':');
        if (p > 0 && host.length() > p + 1 && host.indexOf(':', p + 1) > 0) {
            url += '[' + host + ']';
        } else {
            url +=  host;
        }
        url += ":" + emsgui.ems.config.tunnelport;
        return url;
    }
    
    
    synchronized void create() {
        items = new ArrayList();
        values = new ArrayList();
        items.add(emsgui.xl.get("SPTM2_FreedomServer")); values.add(server());
        items.add(emsgui.xl.get("SPTM2_ExternalIP")); values.add(emsgui.ems.current_server_external_ip());
        items.add(emsgui.xl.get("SPTM2_ServerLoc")); values.add(emsgui.ems.current_server_country());
        items.add(emsgui.xl.get("SPTM2_OpenStreams")); values.add(new Long(0));
        items.add(emsgui.xl.get("SPTM2_BytesSent")); values.add(new Long(0));
        items.add(emsgui.xl.get("SPTM2_BytesRec")); values.add(new Long(0));
        items.add(emsgui.xl.get("SPTM2_SendRate")); values.add(new Long(0));
        items.add(emsgui.xl.get("SPTM2_RecRate")); values.add(new Long(0));
    }
    


    /**
     * Replaces values under the same lock that getRowCount and getValueAt use, so a reader sees
     * all eight from one update. The change event fires after the lock is released.
     */
    public void update() {
        synchronized(this) {
            values.set(0, server());
            values.set(1, emsgui.ems.current_server_external_ip());
            values.set(2, emsgui.ems.current_server_country());
            values.set(3, new Long(cs.openStreams));
            values.set(4, new Long(cs.sentBytes));
            values.set(5, new Long(cs.receivedBytes));
            values.set(6, new Long(cs.sendRate));
            values.set(7, new Long(cs.receiveRate));
        }
        this.fireTableDataChanged();
    }
    
    

    
    protected Class[] columnClasses = {String.class, Long.class};
    
    
    public int getColumnCount() {return 2;}
    public synchronized int getRowCount() {return items.size();}
    public String getColumnName(int col) {return "";}
    public Class getColumnClass(int col) {return columnClasses[col];}
    /**
     * Column 0 is the label and column 1 the value; rows past the end return null.
     */
    public synchronized Object getValueAt(int row, int col) {
        if (row >= items.size()) return null;
        if (col == 0) return items.get(row);
        if (col == 1) return values.get(row);
        return null;
    }
}
