/*
 * Three-column Swing table model listing a profile's destination access rules as rule,
 * address/mask and port text. Column headers and the two placeholder rows come from the GUI's
 * translator when the model is built. updateFromProfile replaces the row list and fires a full
 * data-changed event.
 */
package de.priritor.emsgui;

import de.priritor.ems.Profile;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class AccessRestrictionsTableModel
    extends AbstractTableModel
    {
    EMSGUI e;
    ArrayList values;

    public AccessRestrictionsTableModel(EMSGUI e)
	{
	this.e=e;
	values = new ArrayList();
	initNames();
	}

    public synchronized void updateFromProfile(Profile p)
	{
	// There is always at least one row: a null profile gives the 'unknown' row, and a null or
	// empty ACL gives the 'none' row.
	values = new ArrayList();
	if(p==null)
	    values.add(unknown);
	else if(p.dst_acl==null||p.dst_acl.length==0)
	    {
	    values.add(none);
	    }
	else
	    for(int i=0;i<p.dst_acl.length;i++)
		{
		String c[] = new String[3];
		c[0]=p.dst_acl[i].dump_permitdeny();
		c[1]=p.dst_acl[i].dump_addrmask();
		c[2]=p.dst_acl[i].dump_ports();
		values.add(c);
		}
	fireTableDataChanged();
	}

    protected Class[] columnClasses = {
	String.class,
	String.class,
	String.class
	};

    protected String[] columnNames;
    protected String[] unknown;
    protected String[] none;
    private void initNames()
	{
	columnNames = new String[3];
	columnNames[0] = e.xl.get("Rule");
	columnNames[1] = e.xl.get("Address");
	columnNames[2] = e.xl.get("Port");
	unknown = new String[3];
	unknown[0] = e.xl.get("ACL_unknown");
	// Placeholder rows have text only in the rule column; the other two cells are empty strings.
	unknown[2]=unknown[1]="";
	none = new String[3];
	none[0] = e.xl.get("ACL_none");
	none[2]=none[1]="";
	}

    // TableModel interface methods
    public  int getColumnCount(){return 3;}
    public  synchronized int getRowCount(){return values.size();}

    public  String getColumnName(int col){
	return columnNames[col];
	}

    public  Class getColumnClass(int col){
	return columnClasses[col];
	}

    public  synchronized Object getValueAt(int row, int col)
	{
	synchronized(values)
	    {
	    // Rows past the end of the list give null instead of throwing; col is not checked and must
	    // be 0 to 2.
	    if(row>=values.size())
		return null;
	    else
		return ((String[])values.get(row))[col];
	    }
	}

    }
