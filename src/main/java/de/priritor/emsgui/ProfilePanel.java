/*
 * Swing panel that shows one profile: a table of general properties, a label listing remote
 * forwarded ports and an access restrictions table. The constructor builds every widget with empty
 * models, and updateFromProfile later fills both table models and the label from a Profile.
 */
package de.priritor.emsgui;

import de.priritor.ems.Profile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

public class ProfilePanel extends JPanel {
	
	/**
	 * Nominal panel width; the column widths below are derived from it.
	 */
	static int PANELWIDTH = 570;
		
	EMSGUI parent;
	ProfilePanelTableModel pptm;
	AccessRestrictionsTableModel artm;
	
	JLabel rpl;
	Box topbox;
	
	/** constructor
	 * 
	 * @param e reference to EMSGUI class
	 */
	public ProfilePanel(EMSGUI e)	{
		super(new BorderLayout());
		
		parent = e;
		setComponentOrientation(e.co);
		
		// setup gui here, populate later
		topbox = Box.createVerticalBox();
		topbox.setComponentOrientation(e.co);
		add(topbox, BorderLayout.PAGE_START);
				
		// general settings panel
		JPanel sp1 = new JPanel(new BorderLayout());
		sp1.setComponentOrientation(e.co);
		sp1.setBorder(new TitledBorder(e.xl.get("General")));
		
		// install profile properties table
		pptm = new ProfilePanelTableModel(e);
		pptm.updateFromProfile(null);
		JTable ppt = new JTable(pptm);
		ppt.setComponentOrientation(e.co);
		TableColumn column = ppt.getColumnModel().getColumn(0);
		// Each of the two columns gets half of PANELWIDTH, 285 pixels.
		column.setPreferredWidth((PANELWIDTH * 1)/2);
		column = ppt.getColumnModel().getColumn(1);
		column.setPreferredWidth((PANELWIDTH * 1)/2);
		ppt.getPreferredSize();
		// The table is added without a JScrollPane, so Swing shows no column header for it.
		sp1.add(ppt, BorderLayout.CENTER);
		topbox.add(sp1);
		
		// Remote port forwards panel
		GridBagLayout gbl2 = new GridBagLayout();
		JPanel sp2 = new JPanel(gbl2);
		sp2.setComponentOrientation(e.co);
		sp2.setBorder(new TitledBorder(e.xl.get("RemotePortsForwarded")));
		// data field for remote port forwards
		rpl = new JLabel(e.xl.get("unknown"));
		rpl.setBackground(Color.white);
		rpl.setForeground(Color.black);
		rpl.setOpaque(true);
		rpl.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp2.add(rpl);
		// weightx 1.0 with HORIZONTAL fill lets the label stretch across the panel's width.
		gbl2.setConstraints(rpl, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		topbox.add(sp2);
		
		JPanel sp3 = new JPanel(new BorderLayout());
		sp3.setComponentOrientation(e.co);
		sp3.setBorder(new TitledBorder(e.xl.get("AccessRestrictions")));
		// Access/Restriction Panel
		artm = new AccessRestrictionsTableModel(e);
		artm.updateFromProfile(null);
		JTable art = new JTable(artm);
		art.setComponentOrientation(e.co);
		column = art.getColumnModel().getColumn(0);
		column.setPreferredWidth(60);
		column = art.getColumnModel().getColumn(1);
		// The widths 60, 410 and 100 add up to PANELWIDTH, and the middle column takes what the
		// other two leave.
		column.setPreferredWidth(PANELWIDTH-160);
		column = art.getColumnModel().getColumn(2);
		column.setPreferredWidth(100);
		JScrollPane jsp = new JScrollPane(art);
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Only this table scrolls, and only vertically, so its columns have to fit the viewport's
		// width.
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp3.add(jsp, BorderLayout.CENTER);		
		// In a BorderLayout the CENTER area gets the remaining height, while topbox at PAGE_START
		// keeps its preferred height.
		add(sp3, BorderLayout.CENTER);
	}
		
	
	
	public void updateFromProfile(Profile profile)	{
		pptm.updateFromProfile(profile);
		artm.updateFromProfile(profile);
		// A null profile resets both tables to unknown but leaves the label showing its last text.
		if (profile != null) rpl.setText(profile.listPorts());
	}
	
	

}
