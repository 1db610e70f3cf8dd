/*
 * Two-column table model of profile properties: column 0 holds translated labels fixed at
 * construction, and column 1 holds the matching values from the last updateFromProfile call.
 * updateFromProfile and getValueAt are synchronized on the model, so a reader waits until the
 * value list has been fully rebuilt.
 */
package de.priritor.emsgui;

import de.priritor.ems.Profile;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class ProfilePanelTableModel extends AbstractTableModel	{

	EMSGUI e;
	ArrayList items;
	/**
	 * Runs parallel to items, so value i belongs to label i, and the adds in updateFromProfile
	 * must keep that order.
	 */
	ArrayList values;
	
	public ProfilePanelTableModel(EMSGUI e)	{
		this.e = e;
		items = new ArrayList();
		items.add(e.xl.get("PPTM_ProfileName"));
		items.add(e.xl.get("PPTM_Expires"));
		items.add(e.xl.get("PPTM_ServerGroups"));
		items.add(e.xl.get("PPTM_MaxUplinkBw"));
		items.add(e.xl.get("PPTM_MaxDownlinkBw"));
		items.add(e.xl.get("PPTM_MaxSimStreams"));
		items.add(e.xl.get("PPTM_RemFairQueue"));
		items.add(e.xl.get("PPTM_BindPerm"));
		items.add(e.xl.get("PPTM_Relaying"));
		items.add(e.xl.get("PPTM_MaxServPorts"));
		items.add(e.xl.get("PPTM_MaxConnTime"));
	}
	
	public synchronized void updateFromProfile(Profile profile)	{
		values = new ArrayList();
		if (profile == null)	{
			// Without a profile, every row shows the translated "unknown".
			for (int i=0; i < items.size(); i++) values.add(e.xl.get("unknown"));
		}
		else {
			values.add(profile.name);
			values.add(formatExpiry(profile.expiry_date));
			values.add(profile.servergroups_joined(", "));
			values.add(bw(profile.bw_uplink));
			values.add(bw(profile.bw_downlink));
			values.add(""+profile.streams);
			values.add(yesno(profile.fairqueue));
			values.add(yesno(profile.bind_permitted));
			values.add(yesno(profile.relay_permitted));
			values.add(new Integer(profile.numports));
			String x;
			// An autodisconnect of 0 or below shows as unlimited; a value such as 30 fills the
			// PPTM_MINUTES template.
			if (profile.autodisconnect > 0)	{
				x = e.xl.get("PPTM_MINUTES", new Integer(profile.autodisconnect));
			}
			else x = e.xl.get("unlimited");
			values.add(x);
		}
		
		fireTableDataChanged();
	}

	private String formatExpiry(int expiry) {
		if (expiry > 0)	{
			// expiry is in seconds since the epoch and is scaled to milliseconds in long
			// arithmetic, so 2000000000 s becomes 2000000000000 ms without int overflow.
			String exp = new Date(((long)expiry) * 1000).toString();
			return exp;
		}
		// 0 means never, and negative values get the "unknown or never" text.
		if (expiry == 0) return e.xl.get("never");
		return e.xl.get("unknown or never");
	}

	private String bw(int bandwidth) {
		// A bandwidth of 0 means no limit; any other value fills the PPTM_BPS template.
		if (bandwidth == 0) return e.xl.get("unlimited");
		return e.xl.get("PPTM_BPS", new Integer(bandwidth));
	}

	private String yesno(boolean value) {
		if (value) return e.xl.get("yes");
		return e.xl.get("no");
	}

	private String listACLs(Profile profile) {
		String out = e.xl.get("ACL_none");
		if (profile.dst_acl != null && profile.dst_acl.length != 0)	{
			out = "<html>";
			for (int i = 0; i < profile.dst_acl.length; i++)	{
				out = out + profile.dst_acl[i].dump() + "<br>";
			}
			out += "</html>";
		}
		return out;
	}

	// <column names and types
    protected Class[] columnClasses = {String.class, String.class};
    
    public int getColumnCount() {
    	return 2;
    }
 
    public synchronized int getRowCount() {
    		return items.size();
    }
 
    public String getColumnName(int col) {
    	return "";
    }
 
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }

    // gets
    
    public synchronized Object getValueAt(int row, int col)  {
        try	{
	    	// Rows past the label list return null, and a column other than 0 or 1 also returns
	    	// null.
	    	if (row >= items.size()) return null;
	    	if (col == 0)	return items.get(row);
	    	if (col == 1)	return values.get(row);
	    	return null;
    	} catch (ArrayIndexOutOfBoundsException ee)	{
    		return null;
    	}
    }

}
