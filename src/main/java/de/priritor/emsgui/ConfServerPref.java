/*
 * A 0–10 slider, inverted, snapping to whole steps with major ticks every 5, that writes its value
 * straight into one ServerCriterion on each change. origValue records the criterion's value at
 * construction, so updateConfig reports a change by comparing against it. start sets the slider
 * from the criterion before attaching the listener.
 */
package de.priritor.emsgui;

import de.priritor.emsc.ServerCriterion;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfServerPref extends JSlider implements ChangeListener {

	EMSGUI emsgui;
	ServerCriterion sc;
	int origValue;
	
	public ConfServerPref(EMSGUI emsgui, ServerCriterion sc) {
		this.emsgui = emsgui;
		this.sc = sc;
		setMinimum(0);
		setMaximum(10);
		setInverted(true);
		setMajorTickSpacing(5);
		setMinorTickSpacing(1);
		setSnapToTicks(true);
		setPaintTicks(true);
		setToolTipText(emsgui.xl.get("csp_slider_explanation"));
		origValue = sc.value;
	}
	
	public void start() {
		refresh();
		addChangeListener(this);
	}
	
	public void stateChanged(ChangeEvent e) {
		sc.value = getValue();
	}
	
	public boolean updateConfig() {
		return origValue != sc.value;
	}
	
	public void refresh() {
		setValue(sc.value);
	}
	
}
