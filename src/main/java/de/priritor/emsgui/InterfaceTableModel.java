/*
 * Keeps the openvpn_nat_interface list of a Config as a one-column Swing table of interface names
 * and writes edits back. start or updateFromConfig must run first, since it creates the rows list
 * that the other methods lock on. Every add or update re-sorts the names in String.compareTo
 * order. updateConfig merges the rows into the config list, appending new names and deleting ones
 * no longer in the table, and reports whether anything changed.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class InterfaceTableModel extends AbstractTableModel {
    EMSGUI emsgui;
    Config config;
    ArrayList<String> rows;
    int sortColumn = 0;

    /**
     * rows is not created here; until start runs it is null, and synchronizing on null throws
     * NullPointerException.
     */
    public InterfaceTableModel(EMSGUI emsgui) {
        this.emsgui = emsgui;
        initColumnNames();
    }

    public void start(Config cfg) {
        updateFromConfig(cfg);
    }

    public void updateFromConfig(Config cfg) {
        String in;

        // A new list replaces the old one, so a reload drops unsaved names; a null config leaves
        // the table empty.
        rows = new ArrayList<String>(0);
        config = cfg;
        if (cfg == null) return;
        AbstractList intf = config.getArrayList("openvpn_nat_interface");
        if (intf != null) {
            for(int i=0; i<intf.size(); i++) {
                in = (String)intf.get(i);
                addInterface(in);
            }
        }
    }

    /**
     * Inserting and then re-sorting keeps the table ordered; an equal name is kept as a second
     * row.
     */
    void addInterface(String in) {
        synchronized(rows) {
            rows.add(in);
            sortRows();
        }
        fireTableDataChanged();
    }

    /**
     * index is the position before the re-sort.
     */
    void updateInterface(String in, int index) {
        synchronized(rows) {
            rows.set(index, in);
            sortRows();
        }
        fireTableDataChanged();
    }

    void removeInterface(int index) {
        synchronized(rows) {
            rows.remove(index);
        }
        fireTableDataChanged();
    }

    /**
     * Selected indices are nulled first and the nulls removed afterwards, so no removal shifts
     * another index. Example: {1, 0} on [a, b, c] leaves [c].
     */
    public void removeRows(int[] remove) {
        synchronized(rows) {
            for (int i=0; i<remove.length; i++) {
                rows.set(remove[i], null);
            }
            while(rows.contains(null)) rows.remove(null);
        }
        fireTableDataChanged();
    }

    /**
     * Here it is called only from updateConfig, which already holds the rows lock.
     */
    private String row(int i) {
        if (i > rows.size()) return null;
        return rows.get(i);
    }

    /**
     * The first pass appends names missing from the config list; the second collects config names
     * with no equal row and removes them after the loop. Example: rows [eth0, tun0] and config
     * [eth0, eth1] become config [eth0, eth1, tun0], then [eth0, tun0], and true is returned.
     */
    public boolean updateConfig() {
        boolean changed = false;
        ArrayList remove = new ArrayList();
        String o; // a single interface line
        String c; // a single interface line in Configuration
        boolean isIn;
        AbstractList inConfig = config.getArrayList("openvpn_nat_interface");
        synchronized (rows) {
            for (int i=0; i<rows.size(); i++) {
                o = row(i);
                isIn = false;
                if (inConfig != null)
                for (int j=0; j<inConfig.size(); j++) {
                    c = (String)inConfig.get(j);
                    if (o.equals(c)) {
                        isIn = true;
                        break;
                    }
                }
                if (!isIn) {
                    // With no list under the key yet, one is created and stored with setParam
                    // before the first append.
                    if (inConfig == null) {
                        inConfig = new ArrayList();
                        config.setParam("openvpn_nat_interface", inConfig);
                    }
                    inConfig.add(o);
                    changed = true;
                }
            }

            remove = new ArrayList();
            if (inConfig != null)
            for (int i=0; i<inConfig.size(); i++) {
                c = (String)inConfig.get(i);
                isIn = false;
                for (int j=0; j<rows.size(); j++) {
                    o = row(j);
                    if (c.equals(o)) {
                        isIn = true;
                        break;
                    }
                }
                if (!isIn) {
                    remove.add(c);
                    changed = true;
                }
            }
            for (int i=0; i<remove.size(); i++) {
                o = (String)remove.get(i);
                // remove(Object) deletes the first equal entry on each call.
                inConfig.remove(o);
            }
        }
        return changed; // if something changed in Config
    }

    /**
     * Rebuilds rows from the stored config, discarding edits not saved by updateConfig.
     */
    public void refresh() {
        updateFromConfig(config);
    }

    /* a very simple sorting algorithm which sorts rows in an ascendant order */
    private void sortRows() {
        // Exchange sort with O(n²) comparisons; after step i the smallest remaining name sits at
        // position i.
        int s = rows.size();
        for (int i=0; i<s-1; i++)
            for (int j=i+1; j<s; j++) {
                if (compareRows(i,j) > 0) swapRows(i, j);
            }
    }

    private void swapRows(int row1,int row2) {
        String buffer = rows.get(row1);
        rows.set(row1, rows.get(row2));
        rows.set(row2, buffer);
    }

    private int compareRows(int row1, int row2) {
        String r1 = rows.get(row1);
        String r2 = rows.get(row2);
        // Compares character codes, so the order is case-sensitive and not numeric: eth10 sorts
        // before eth2 because '1' comes before '2'.
        return r1.compareTo(r2);
    }

    protected Class[] columnClasses = {String.class};
    protected String[] columnNames = null;

    private void initColumnNames() {
        if (columnNames != null) return;
        columnNames = new String[1];
        // The single label comes from emsgui.xl with the key Interface.
        columnNames[0] = emsgui.xl.get("Interface");
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        int size;
        synchronized(rows) {
            size = rows.size();
        }
        return size;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Class getColumnClass(int col) {
        return columnClasses[col];
    }

    // only the first column exists
    public Object getValueAt(int row, int col) {
        Object x;
        // Any column past 0 gives null.
        if (col > 0) return null;
        synchronized(rows) {
            if ((row < 0) || (row >= rows.size())) return null;
            x = rows.get(row);
        }

        return x;
    }

    /**
     * Same bounds check as getValueAt; an out-of-range row gives null.
     */
    public String getInterface(int row) {
        String x;
        synchronized(rows) {
            if ((row < 0) || (row >= rows.size())) return null;
            x = rows.get(row);
        }
        return x;
    }
}
