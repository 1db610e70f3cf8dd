/*
 * Table model that shows the port forwards from a Config as rows of local port, remote host text
 * and remote port, and writes table edits back. updateFromConfig builds the rows from the config's
 * "portforward" list, addPortForward, updatePortForward and the removal methods change rows and
 * notify listeners, and updateConfig then reconciles the config list with the rows. The rows list
 * is shared and locked with synchronized(rows), and each add or update re-sorts it by sortColumn.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.PortForward;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class PortForwardsTableModel extends AbstractTableModel {
   
	EMSGUI emsgui;
	Config config;
	/**
	 * Each entry is an Object[3]: an Integer local port, a String remote host (or the translated
	 * placeholder text when the forward has no host) and an Integer remote port.
	 */
	ArrayList<Object[]> rows;
	
	
    /**
     * Column index that sortRowsByColumn uses after each add or update; 0 sorts by local port.
     */
    int sortColumn = 0;

	/**
	 * emsgui is assigned before initColumnNames because the column names are fetched through
	 * emsgui.xl.
	 */
	public PortForwardsTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;		
		initColumnNames();
		rows = new ArrayList<Object[]> ();
	}
	
	public void start(Config c)	{
		updateFromConfig(c);
	}
	
	public void updateFromConfig(Config c)	{
		// The new list replaces the old rows before the null check, so a null config leaves the
		// table empty.
		rows = new ArrayList<Object[]>(0);
		config = c;
		if (c == null) return;
		
		// add port forwards
		AbstractList pfs = config.getArrayList("portforward");
		if (pfs != null)	{
			for (int i = 0; i < pfs.size(); i++)	{
				PortForward pf = (PortForward)pfs.get(i);	
				addPortForward(pf);
			}
		}
	}
	
	void addPortForward(PortForward pf)	{
		Object o[] = new Object[3];
		o[0] = new Integer(pf.localport);
		String rh = emsgui.xl.get("DUMMY_TARGET_FREEDOM");
		// A null or empty remotehost is shown as the translated placeholder text instead.
		if (pf.remotehost != null && !pf.remotehost.equals(""))	rh = pf.remotehost;
		o[1] = rh;
		o[2] = new Integer(pf.remoteport);
		// The row is appended and sorted under the lock, so readers only ever see a sorted list;
		// the change event fires after the lock is released.
		synchronized(rows)	{
			rows.add(o);
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}
	
	/**
	 * index is the row's position in the current sorted order. The row array is changed in place
	 * and then re-sorted, so the row may move.
	 */
	void updatePortForward(PortForward pf, int index)	{
		synchronized(rows)	{
			Object o[] = rows.get(index);
			o[0] = new Integer(pf.localport);
			String rh = emsgui.xl.get("DUMMY_TARGET_FREEDOM");
			if (pf.remotehost != null && !pf.remotehost.equals(""))	rh = pf.remotehost;
			o[1] = rh;
			o[2] = new Integer(pf.remoteport);
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();	
	}
	
	void removePortForward(int index)	{
		synchronized(rows)	{
			rows.remove(index);
		}
		fireTableDataChanged();
	}
	
	/** remove multiple rows */
	public void removeRows(int[] remove)	{
		synchronized(rows)	{
			for (int i = 0; i < remove.length; i++)	{
				// Rows are first marked null and only then dropped, so the indices in remove stay
				// valid during the loop. For example, removing {0,2} from [a,b,c] marks
				// [null,b,null] and leaves [b].
				rows.set(remove[i], null);
			}
			while (rows.contains(null))	rows.remove(null);
		}
		fireTableDataChanged();
	}
	
	/** Record rows in model as config parameters (create port forwards not existing already, 
	 * remove port forwards not contained in this table model), and update in-UI config.
	 * 
	 * @return true if changes were made
	 */
	@SuppressWarnings("unchecked")
	public boolean updateConfig()	{
		// Reconciliation takes two passes: rows missing from the config are added as new
		// PortForwards, then config entries with no matching row are removed. Matching uses
		// compareRowToPF, so an edited row counts as one addition plus one removal.
		boolean changed = false;
		ArrayList remove = new ArrayList();
		// add missing ones
		AbstractList inConfig = config.getArrayList("portforward");
		synchronized(rows)	{
			for (int i = 0; i < rows.size(); i++)	{
				Object[] o = rows.get(i);
				boolean isIn = false;
				if (inConfig != null)	{
					for (int j = 0; j < inConfig.size(); j++)	{
						PortForward cpf = (PortForward)inConfig.get(j);
						if (compareRowToPF(o, cpf))	{
							isIn = true;
							break;
						}
					}
				}
				if (!isIn)	{
					// The config list is created and registered under "portforward" only when
					// there is something to add.
					if (inConfig == null)	{
						inConfig = new ArrayList();
						config.setParam("portforward", inConfig);
					}
					String rh = (String)o[1];
					// Host text starting with '(' is stored as an empty host, the same rule that
					// compareRowToPF applies.
					if (rh.length() > 0 && rh.charAt(0) == '(') rh = "";
					PortForward pf = new PortForward(((Integer)o[0]).intValue(), rh, ((Integer)o[2]).intValue());
					inConfig.add(pf);
					changed = true;
				}
			}
			
			// remove not existing
			remove = new ArrayList();
			// Removals are collected first and deleted after the loop, so walking inConfig by
			// index is not disturbed.
			if (inConfig != null)	{
				for (int i = 0; i < inConfig.size(); i++)	{
					PortForward cpf = (PortForward)inConfig.get(i);
					boolean isIn = false;
					for (int j = 0; j < rows.size(); j++)	{
						Object[] o = rows.get(j);
						if (compareRowToPF(o, cpf))	{
							isIn = true;
							break;
						}
					}
					if (!isIn)	{
						remove.add(cpf);
						changed = true;
					}
				} 
			}
			for (int i = 0; i < remove.size(); i++)	{
				Object o = remove.get(i);
				inConfig.remove(o);
			}
		}
		
		return changed;
	}

	/** Compare Row content to portforward, return true if it is "the same".
	 * 
	 * @param row - the rows Object[3]
	 * @param pf - the PortForward object
	 * @return true if they have the same content, false if they don't
	 */
	private static boolean compareRowToPF(Object[] row, PortForward pf) {
		// Ports are compared first. Hosts are then normalised so that null, empty and text
		// beginning with '(' all compare as "". For example, row {22, "", 80} matches a
		// PortForward with localport 22, remotehost null and remoteport 80.
		if (pf.localport != ((Integer)row[0]).intValue())	return false;
		if (pf.remoteport != ((Integer)row[2]).intValue())	return false;
		String rh = (String)row[1];
		if (rh.length() > 0 && rh.charAt(0) == '(') rh = "";
		String rh2 = pf.remotehost == null ? "" : pf.remotehost;
		if (rh2.length() > 0 && rh2.charAt(0) == '(') rh2 = "";
		if (!rh2.equals(rh))	return false;
		return true;
	}

	/** Reload the rows from the current config.
	 * 
	 */
	public void refresh() {
		// Rebuilds the rows from the last config passed to updateFromConfig, dropping row edits
		// not yet written by updateConfig.
		updateFromConfig(config);
	}
	
	/** sort all rows by column col
	 * 
	 * to be used from within a synchronized(rows) block
	 * 
	 * @param col to sort
	 */
    @SuppressWarnings("unchecked")
	private void sortRowsByColumn(int col)	{
		// simple exchange sort
		int s = rows.size();
		// Pairwise exchange sort: after pass i, position i holds the smallest remaining value. For
		// example, ports [8080, 22, 443] become [22, 8080, 443] after i=0 and [22, 443, 8080]
		// after i=1.
		for (int i = 0; i < s - 1; i++)	{
			for (int j = i + 1; j < s; j++)	{
				if (compareRows(i, j, col) > 0)	swapRows(i, j);
			}
		}
	}
    
    private void swapRows(int row1, int row2)	{
    	Object[] buffer = rows.get(row1);
    	rows.set(row1, rows.get(row2));
    	rows.set(row2, buffer);
    }
    
    @SuppressWarnings("unchecked")
	private int compareRows(int row1, int row2, int col)	{
    	// getValueAt locks rows again, which works inside a synchronized(rows) block because Java
    	// monitors are reentrant.
    	Comparable o1 = (Comparable)getValueAt(row1, col);
    	Comparable o2 = (Comparable)getValueAt(row2, col);
    	return o1.compareTo(o2);
    }
	
    // <column names and types
    protected Class[] columnClasses = {Integer.class, String.class, Integer.class};
    protected String[] columnNames = null;
    
    private void initColumnNames() {
    	if (columnNames != null) return;
    	columnNames = new String[3];
    	columnNames[0] = emsgui.xl.get("LocalPort");
    	columnNames[1] = emsgui.xl.get("RemoteAddress");
    	columnNames[2] = emsgui.xl.get("RemotePort");
    }
    
    public int getColumnCount() {
    	return columnNames.length;
    }
 
    public int getRowCount() {
    	synchronized(rows)	{
    		return rows.size();
    	}
    }
 
    public String getColumnName(int col) {
        return columnNames[col];
    }
 
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }

    // gets
    
    public Object getValueAt(int row, int col)  {
    	synchronized(rows)	{
    		// Rows out of range yield null instead of throwing.
    		if (row < 0 || row >= rows.size()) return null;
    		Object[] r = rows.get(row);
    		Object x = r[col];
    		return x;
    	}
    }
    
    
	public PortForward getPortForward(int row) {
		synchronized(rows)	{			
			if (row < 0 || row >= rows.size()) return null;
			Object o[] = rows.get(row);
			// Builds a new PortForward from the row's displayed values, so changing the returned
			// object does not change the table.
			PortForward pf = new PortForward(((Integer)o[0]).intValue(), (String)o[1], ((Integer)o[2]).intValue());
			return pf;
		}
	}
    
}
