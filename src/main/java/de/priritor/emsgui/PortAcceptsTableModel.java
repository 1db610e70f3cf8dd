package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.PortAccept;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/** A TableModel to share with the GUI.
 *
 */
public class PortAcceptsTableModel extends AbstractTableModel
{

	EMSGUI emsgui;
	Config config;
	/**
	 * Each row holds remote port (Integer), local address (String), local port (Integer), in the
	 * order of columnClasses.
	 */
	ArrayList<Object[]> rows;
	int sortColumn=0;

	/** Create an instance. */
	public PortAcceptsTableModel(EMSGUI emsgui) {
		this.emsgui = emsgui;
		initColumnNames();
		rows = new ArrayList<Object[]>();
	}


	public void start(Config c) {
		updateFromConfig(c);
	}


	/** Update GUI when configuration changes. */
	public void updateFromConfig(Config c) {
		// The old rows are dropped before the null checks, so a null config or a missing
		// "portaccept" list leaves an empty table.
		rows = new ArrayList<Object[]>(0);
		config = c;
		if(c == null) return;
		AbstractList pas = config.getArrayList("portaccept");
		if(pas == null) return;
		for(int i=0; i<pas.size(); i++) {
			PortAccept pa = (PortAccept) pas.get(i);
			addPortAccept(pa);
		}
	}

	/** Append a PA to our table, sort again. */
	void addPortAccept(PortAccept pa) {
		synchronized(rows) {
			rows.add(PAtoO(pa));
			// Re-sorts the whole list on every add.
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}

	/** Update Object[] to represent a given PortAccept. */
	void updatePortAccept(PortAccept pa, int index) {
		synchronized(rows) {
			rows.set(index,PAtoO(pa));
			sortRowsByColumn(sortColumn);
		}
		fireTableDataChanged();
	}

	/** Helper to convert a PortAccept to Object[]. */
	private Object[] PAtoO(PortAccept pa) {
		Object[] o = new Object[3];
		o[0] = new Integer(pa.remoteport);
		/* Replace empty address with "localhost". */
		String lh = "localhost";
		// Null or empty address is shown as "localhost"; compareRowToPA maps it back when matching
		// the config.
		if(pa.localhost != null && ! pa.localhost.equals("")) lh = pa.localhost;
		o[1] = lh;
		o[2] = new Integer(pa.localport);
		return o;
	}

	/** Update GUI when a PortAccept is removed. */
	void removePortAccept(int index) {
		synchronized(rows) {
			rows.remove(index);
		}
		fireTableDataChanged();
	}

	public void removeRows(int[] remove) {
		synchronized (rows) {
			// Marks first and removes afterwards so earlier removals don't shift the later
			// indices; removing {1,3} from 5 rows leaves rows 0, 2 and 4.
			for(int i=0; i<remove.length; i++)
				rows.set(remove[i], null);
			while(rows.contains(null)) {
				rows.remove(null);
			}
		}
		fireTableDataChanged();
	}


	/** Takes our table and updates the config: adds rows missing there
	 * and removes entries that are no longer in the table.
	 * @return true if config was updated.
	 */
	public boolean updateConfig() {
		boolean changed = false;
		ArrayList remove = new ArrayList();
		// Two passes: table rows missing from the config are added, then config entries no longer
		// in the table are removed.
		AbstractList inConfig = config.getArrayList("portaccept");
		synchronized (rows) {
			for(int i=0; i<rows.size(); i++) {
				Object[] o = rows.get(i);
				boolean isIn = false;
				if(inConfig != null) {
					for(int j=0; j<inConfig.size(); j++) {
						PortAccept cpa = (PortAccept)inConfig.get(j);
						if(compareRowToPA(o, cpa)) {
							isIn = true; break;
						}
					}
				}
				if(isIn == false) {
					/* Add as new. */
					if(inConfig == null) {
						inConfig = new ArrayList();
						config.setParam("portaccept", inConfig);
					}
					inConfig.add(new PortAccept(
								((Integer)o[0]).intValue(),
								(String)o[1],
								((Integer)o[2]).intValue()));
					changed = true;
				}
			}
			/* Remove lost. */
			remove = new ArrayList();
			if(inConfig != null) {
				for(int i=0; i<inConfig.size(); i++) {
					PortAccept cpa = (PortAccept)inConfig.get(i);
					boolean isIn = false;
					for(int j=0; j<rows.size(); j++) {
						Object []o = rows.get(j);
						if(compareRowToPA(o, cpa)) {
							isIn = true; break;
						}
					}
					if(isIn == false) {
						/* Mark for delete. */
						remove.add(cpa);
						changed = true;
					}
				}
			}
			for(int i=0; i<remove.size(); i++) {
				Object o = remove.get(i);
				inConfig.remove(o);
			}
		}
		return changed;
	}

	private static boolean compareRowToPA(Object[] row, PortAccept pa) {
		if(pa.remoteport != ((Integer)row[0]).intValue()) return(false);
		if(pa.localport != ((Integer)row[2]).intValue()) return(false);
		String lh = (String)row[1];
		if(lh.equals("localhost")) lh = "";
		String lh2 = pa.localhost;
		if(lh2 == null || lh2.equals("localhost")) lh2 = "";
		if(!lh2.equals(lh)) return(false);
		return true; // same.
	}


	public void refresh() {
		updateFromConfig(config);
	}

	/**
	 * Exchange sort with n(n-1)/2 comparisons, e.g. 1225 for 50 rows; it is called with the rows
	 * lock held, and getValueAt takes it again.
	 */
	private void sortRowsByColumn(int col) {
		int s = rows.size();
		for(int i=0; i<s-1; i++) {
			for(int j=i+1; j<s; j++) {
				if(compareRows(i, j, col) > 0) {
					swapRows(i, j);
				}
			}
		}
	}

	/** Swap two indices in our data. */
	private void swapRows(int row1, int row2) {
		Object[] buffer = rows.get(row1);
		rows.set(row1, rows.get(row2));
		rows.set(row2, buffer);
	}

	/** Compare two rows by the values in one column.
	 * @return < 0 if row1 < row2, 0 if row1 == row2, > 0 otherwise
	 */
	private int compareRows(int row1, int row2, int col)
	{
		// Every cell of the sort column must be non-null and Comparable, which the Integers and
		// Strings from PAtoO are.
		Comparable o1 = (Comparable) getValueAt(row1, col);
		Comparable o2 = (Comparable) getValueAt(row2, col);
		return o1.compareTo(o2);
	}


	/** Column types and names. */
	protected Class[] columnClasses = { Integer.class, String.class, Integer.class };
	protected String[] columnNames = null;

	/** Set up the translated column names. */
	private void initColumnNames() {
		// Names are built only once, in the constructor.
		if(columnNames != null) return;
		columnNames = new String[3];
		columnNames[0] = emsgui.xl.get("RemotePort");
		columnNames[1] = emsgui.xl.get("LocalAddress");
		columnNames[2] = emsgui.xl.get("LocalPort");
	}

	/* Methods defining the model follow. */

	public int getColumnCount() { return columnNames.length; }
	public int getRowCount() {
		synchronized(rows) {
			return rows.size();
		}
	}

	/** Return the name of a column - for display in table header. */
	public String getColumnName(int col) { return columnNames[col]; }
	/** Return the type of a column - for comparator etc. */
	public Class getColumnClass(int col) { return columnClasses[col]; }

	/** All cell values are Objects. We use Strings and Integers - one object for each column. */
	public Object getValueAt(int row, int col) {
		synchronized(rows) {
			// Out-of-range rows return null rather than throwing.
			if(row < 0 || row >= rows.size()) return null;
			Object[] r = rows.get(row);
			Object x = r[col];
			return x;
		}
	}

	/** Convert a row into a PortAccept setting.
	 * @param row Row number to extract.
	 */
	public PortAccept getPortAccept(int row) {
		synchronized(rows) {
			if(row < 0 || row >= rows.size()) return null;
			Object[] o = rows.get(row);
			PortAccept pa = new PortAccept(
					((Integer)o[0]).intValue(),
					(String)o[1],
					((Integer)o[2]).intValue());
			return(pa);
		}
	}

}
