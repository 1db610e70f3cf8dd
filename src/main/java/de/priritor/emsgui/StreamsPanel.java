/*
 * Shows the current connection's streams in a scrolling table and refreshes it when connection
 * statistics change. Statistics callbacks are combined: connectionStatisticsUpdated fires at most
 * one pending refresh through TimeOuterFirer. runq_run then carries it out, rebuilding rows,
 * resizing columns and re-registering as a listener.
 */
package de.priritor.emsgui;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.ConnectionStatisticsListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class StreamsPanel extends JPanel implements ConnectionStatisticsListener, Runq_Runnable {
    /**
     * Extra pixels that autofit adds to each measured column width.
     */
    public final int WIDTHMARGIN = 10;
    
    EMSGUI parent;
    StreamsPanelTableModel sptm;
    JScrollPane jsp;
    JTable jt;
    
    public StreamsPanel(EMSGUI e) {
        super(new BorderLayout());
        parent = e;
        setComponentOrientation(e.co);
        sptm = new StreamsPanelTableModel(parent);
        jt = new JTable(sptm);
        jt.setComponentOrientation(e.co);
        jsp = new JScrollPane(jt);
        
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        add(jsp);
    }



    public void start() {
        connectionStatisticsUpdated();
    }
    


    public static final int TOF_CSU = 1;
    public int getRunqState() {return runq_state;}
    public void setRunqState(int state) {runq_state = state;}
    public void runq_setName(String name) {runq_name = name;}
    public String runq_getName() {return runq_name;}
    public void runq_run(int hint) {
        switch (hint) {
        case TOF_CSU:
            runq_setName("StreamsPanel csu");
            _connectionStatisticsUpdated();
            break;
        }
    }
    int runq_state;
    String runq_name;


    /**
     * True from the moment a refresh is fired until _connectionStatisticsUpdated finishes;
     * statistics callbacks in that window fire nothing more.
     */
    volatile boolean csu_triggered;


    public void connectionStatisticsUpdated() {
        boolean start = false;
        synchronized(this) {
            if (! csu_triggered) {
                csu_triggered = true;
                start = true;
            }
        }
        if (start) {
            TimeOuterFirer.fire(this, TOF_CSU);
        }
    }
    

    /**
     * Holds the lock that connectionStatisticsUpdated also takes, so a callback on another thread
     * waits for the rebuild to finish and then finds the flag cleared. parent.ems.cs must be
     * non-null here.
     */
    synchronized void _connectionStatisticsUpdated() {
        sptm.updateFromConnection(parent.ems.c);
        autofit();
        sptm.fireTableDataChanged();
        parent.ems.cs.addConnectionStatisticsListener(this);
        csu_triggered = false;
    }



    /**
     * Sets each column's preferred width to its widest cell, as drawn by the table's default
     * renderer for that column class, plus WIDTHMARGIN. For example, cells 40, 84 and 60 pixels
     * wide give 94, and a column with no rows gets 10.
     */
    private void autofit() {
        int cols = sptm.getColumnCount();
        int[] width = new int[cols];
        int rows = sptm.getRowCount();
        for (int c = 0; c < cols; c++) {
            TableCellRenderer tcr = jt.getDefaultRenderer(sptm.getColumnClass(c));
            for (int r = 0; r < rows; r++) {
                Object o = sptm.getValueAt(r,c);
                Component comp = tcr.getTableCellRendererComponent(jt, o, false, false, r, c);
                Dimension d = comp.getPreferredSize();
                if (d.width > width[c]) width[c] = d.width;
            }
        }
        TableColumn column = null;
        for (int i = 0; i < cols; i++) {
            column = jt.getColumnModel().getColumn(i);
            column.setPreferredWidth(width[i] + WIDTHMARGIN);
        }
    }


    

}
