/*
 * Keeps the openvpn_exclude list of a Config as a two-column Swing table of address and mask, and
 * writes edits back. updateFromConfig splits each config line on whitespace into a row, and every
 * add or update re-sorts the rows by unsigned address, then by mask. Edits change only the row
 * list; updateConfig later merges it into the config list, appending new lines and deleting
 * vanished ones. Row access synchronizes on the current rows list, and table listeners are
 * notified after that lock is released.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ExcludesTableModel extends AbstractTableModel {
    EMSGUI emsgui;
    Config config;
    /**
     * Each entry is a split exclude line; a line with one word is padded to two entries so column
     * 1 can be read for it.
     */
    ArrayList<String[]> rows;
    int sortColumn = 0;

    /**
     * Column labels are set up here and rows start empty; nothing is read from the config until
     * start or updateFromConfig runs.
     */
    public ExcludesTableModel(EMSGUI emsgui) {
        this.emsgui = emsgui;
        initColumnNames();
        rows = new ArrayList<String[]>();
    }

    /**
     * Loads from the config held by emsgui.ems; a null config leaves the table empty.
     */
    public void start() {
        updateFromConfig(emsgui.ems.config);
    }

    public void updateFromConfig(Config cfg) {
        String ex; // an exclude line
        String[] parts; // a split exclude line
        String[] padded; // parts, padded to 2

        // A fresh list replaces the old one, so a reload discards rows not yet written back by
        // updateConfig.
        rows = new ArrayList<String[]>(0);
        config = cfg;
        if (cfg == null) return;
        AbstractList exc = config.getArrayList("openvpn_exclude");
        if (exc != null) {
            for(int i=0; i<exc.size(); i++) {
                ex = (String)exc.get(i);
                parts = Misc.StringSplitWhitespace(ex);
                if (parts.length == 1) {
                    padded = new String[2];
                    padded[0] = parts[0];
                    padded[1] = "";
                    parts = padded;
                }
                // Each addExclude re-sorts and fires a change, so loading n lines sorts the list n
                // times.
                addExclude(parts);
            }
        }
    }

    /**
     * The array is stored by reference, and the list is re-sorted after the insert so the table
     * stays ordered.
     */
    public void addExclude(String[] ex) {
        synchronized(rows) {
            rows.add(ex);
            sortRows();
        }
        fireTableDataChanged();
    }

    /**
     * Replacing a row can move it, so the list is re-sorted; index is the position before that
     * sort.
     */
    public void updateExclude(String[] ex, int index) {
        synchronized(rows) {
            rows.set(index, ex);
            sortRows();
        }
        fireTableDataChanged();
    }

    /**
     * Removing keeps the order of the rest, so no re-sort is needed.
     */
    public void removeExclude(int index) {
        synchronized(rows) {
            rows.remove(index);
        }
        fireTableDataChanged();
    }

    /**
     * Every selected index is set to null first and all nulls are removed afterwards, so earlier
     * removals cannot shift later indices and repeated indices do no harm. Example: {0, 2} on [a,
     * b, c] gives [null, b, null], then [b].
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
     * Rebuilds the config text of a row by joining its columns with a single space; this is the
     * form compared with config lines in updateConfig.
     */
    private String row(int i) {
        String[] cols;
        synchronized(rows) {
            if (i > rows.size()) return null;
            cols = rows.get(i);
        }
        return Misc.join(" ", cols);
    }

    /**
     * Runs two passes under the rows lock: rows missing from the config list are appended to it,
     * then config entries with no equal row text are collected and removed. Matching is exact
     * string equality. Returns true if anything was added or removed; the config list is not
     * sorted.
     */
    public boolean updateConfig() {
        boolean changed = false;
        ArrayList remove = new ArrayList();
        String o; // a single exclude line
        String c; // a single exclude line in Configuration
        boolean isIn;
        AbstractList inConfig = config.getArrayList("openvpn_exclude");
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
                    // With no list under the key yet, one is created and registered with setParam
                    // before the first append.
                    if (inConfig == null) {
                        inConfig = new ArrayList();
                        config.setParam("openvpn_exclude", inConfig);
                    }
                    inConfig.add(o);
                    changed = true;
                }
            }

            // Entries are collected first and removed after the loop, so inConfig is not changed
            // while it is being walked.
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
                // remove(Object) deletes the first equal entry, so a value collected twice is
                // removed twice.
                inConfig.remove(o);
            }
        }
        return changed; // if something changed in Config
    }

    /**
     * Reloads from the last stored config, dropping edits not yet saved by updateConfig.
     */
    public void refresh() {
        updateFromConfig(config);
    }

    /* a very simple sorting algorithm which sorts rows in an ascendant order */
    private void sortRows() {
        // Exchange sort: for each i, any later row that compares smaller is swapped in, so
        // position i ends with the smallest remaining row; O(n²) comparisons, run inside the
        // caller's lock.
        int s = rows.size();
        for (int i=0; i<s-1; i++)
            for (int j=i+1; j<s; j++) {
                if (compareRows(i,j) > 0) swapRows(i, j);
            }
    }

    private void swapRows(int row1,int row2) {
        String[] buffer = rows.get(row1);
        rows.set(row1, rows.get(row2));
        rows.set(row2, buffer);
    }

    /**
     * Orders rows by address first, then by mask with the larger mask first.
     */
    private int compareRows(int row1, int row2) {
        String[] r1 = rows.get(row1);
        // Masking with 0xffffffffL turns the int into an unsigned value, so addresses whose top
        // bit is set sort after the others instead of before.
        long ro1 = Misc.IPToInt(r1[0]) & 0xffffffffL;
        // A row with only one column is given an all-ones mask.
        long rm1 = 0xffffffffL;
        if (r1.length > 1) {
            rm1 = Misc.IPToInt(r1[1]) & 0xffffffffL;
        }
        String[] r2 = rows.get(row2);
        long ro2 = Misc.IPToInt(r2[0]) & 0xffffffffL;
        long rm2 = 0xffffffffL;
        if (r2.length > 1) {
            rm2 = Misc.IPToInt(r2[1]) & 0xffffffffL;
        }
        if (ro1 < ro2) return -1;
        if (ro1 > ro2) return 1;
        // With rm in 0..0xffffffff, ~rm is negative and falls as rm rises, so the larger mask
        // yields the smaller value. Example: rm1 = 0xffffff00 and rm2 = 0xffff0000 give ~rm1 <
        // ~rm2, so row1 sorts first.
        if (~rm1 < ~rm2) return -1;
        if (~rm1 > ~rm2) return 1;
        return 0;
    }

    /**
     * Field initializers run before the constructor body, so columnNames is already null when
     * initColumnNames is first called.
     */
    protected Class[] columnClasses = {String.class, String.class};
    protected String[] columnNames = null;

    /**
     * Labels are looked up once through emsgui.xl with the keys IPAddress and Netmask.
     */
    private void initColumnNames() {
        if (columnNames != null) return;
        columnNames = new String[2];
        columnNames[0] = emsgui.xl.get("IPAddress");
        columnNames[1] = emsgui.xl.get("Netmask");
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

    /**
     * An out-of-range row gives null rather than an exception; col is used directly as an index
     * into the row array.
     */
    public Object getValueAt(int row, int col) {
        String[] r;
        Object x;
        synchronized(rows) {
            if ((row < 0) || (row >= rows.size())) return null;
            r = rows.get(row);
            x = r[col];
        }
        return x;
    }

    /**
     * Returns the stored array itself, so changing its elements alters the row without a re-sort
     * or a change event.
     */
    public String[] getExclude(int row) {
        String[] x;
        synchronized(rows) {
            if ((row < 0) || (row >= rows.size())) return null;
            x = rows.get(row);
        }
        return x;
    }

}
