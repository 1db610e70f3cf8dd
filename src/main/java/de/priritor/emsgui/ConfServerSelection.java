/*
 * Builds a tab listing every entry of the config's server_criterion list, each with its translated
 * name and a preference slider, under a header row labelled with the CSS_Require, CSS_DontCare and
 * CSS_Refuse texts. The constructor creates only the empty grid. start creates the lists that
 * updateConfig and refresh iterate, so it must run before them. Sliders edit their criteria
 * directly, so updateConfig only reports whether any slider's criterion now differs from its
 * starting value.
 */
package de.priritor.emsgui;

import de.priritor.emsc.ServerCriterion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ConfServerSelection extends JPanel implements BringToFront {
	
	EMSGUI emsgui;
	Insets insets;
	ConfWindow parent;
	GridBagLayout gbl;
	JPanel matrix;
	/**
	 * Next free grid row. Row 0 holds the header, so the i-th criterion lands on row i + 1, e.g.
	 * the first on row 1.
	 */
	int critCount = 0;
	AbstractList crits;
	AbstractList csps;

	public ConfServerSelection(EMSGUI emsgui, ConfWindow parent) {
		this.emsgui = emsgui;
		this.parent = parent;
		
		this.setLayout(new BorderLayout());
		insets = new Insets(3,3,3,3);

		JLabel sse = new JLabel(emsgui.xl.get("server_selection_explanation"));
		this.add(sse, BorderLayout.PAGE_START);
		
		gbl = new GridBagLayout();
		matrix = new JPanel(gbl);
	}
	
	public void start() {
		JPanel jp = new JPanel(new BorderLayout());
		JLabel l = new JLabel(emsgui.ems.xl.get("CSS_Require"),
							  SwingConstants.LEFT);
		jp.add(l, BorderLayout.WEST);
		l = new JLabel(emsgui.ems.xl.get("CSS_DontCare"),
					   SwingConstants.CENTER);
		jp.add(l, BorderLayout.CENTER);
		l = new JLabel(emsgui.ems.xl.get("CSS_Refuse"),
					   SwingConstants.RIGHT);
		jp.add(l, BorderLayout.EAST);

		// The header goes in column 1 of row 0, directly above the slider column.
		rightColumn(critCount, jp);
		critCount++;

		crits = new ArrayList();
		csps = new ArrayList();
		this.add(matrix, BorderLayout.CENTER);
		
		AbstractList sca = emsgui.ems.config.getArrayList("server_criterion");
		synchronized(sca) { // we just want to use the list safely
		  for(int i = 0; i < sca.size(); i++) {
			  ServerCriterion sc = (ServerCriterion) sca.get(i);
			  addCriterion(sc);
		  }
		} // synchronized(sca)
	}
	
	/**
	 * Adds one row: the criterion joins crits, its name (used as a translation key) goes in column
	 * 0, and a started slider goes in column 1 and into csps.
	 */
	void addCriterion(ServerCriterion sc) {
		crits.add(sc);
		JLabel label = new JLabel(emsgui.ems.xl.get(sc.name));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		leftColumn(critCount, label);
		ConfServerPref csp = new ConfServerPref(emsgui, sc);
		csp.start();
		csps.add(csp);
		rightColumn(critCount, csp);
		critCount++;
	}

	void leftColumn(int row, Component what) {
		matrix.add(what);
		gbl.setConstraints(what, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
										GridBagConstraints.LINE_END,
										GridBagConstraints.NONE, insets, 0, 0));
	}
	
	void rightColumn(int row, Component what) {
		matrix.add(what);
		// weightx 1.0 on column 1 gives the sliders all extra horizontal space, while column 0
		// labels keep their natural width.
		gbl.setConstraints(what, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
										GridBagConstraints.LINE_START,
										GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}

	public boolean updateConfig() {
		boolean changed = false;
		Iterator it = csps.iterator();
		while(it.hasNext()) {
			ConfServerPref csp = (ConfServerPref) it.next();
			changed |= csp.updateConfig();
		}
		return changed;
	}
	
	public void refresh() {
		Iterator it = csps.iterator();
		while(it.hasNext()) {
			ConfServerPref csp = (ConfServerPref) it.next();
			csp.refresh();
		}
	}
	
	/**
	 * Always returns false; the sliders limit values to 0–10, so there is nothing to check.
	 */
	public boolean validateInput() {
		boolean wrong = false;
		return wrong;
	}

	public void bringToFront() {
		parent.setSelectedPane(this);
	}
}
