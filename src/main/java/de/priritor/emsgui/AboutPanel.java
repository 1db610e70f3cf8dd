/*
 * Empty border-layout panel that copies the parent GUI's component orientation and keeps a
 * reference to it.
 */
package de.priritor.emsgui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AboutPanel
extends JPanel
{
	EMSGUI parent;
	
	public	AboutPanel(final EMSGUI parent)
		{
		super(new BorderLayout());
		setComponentOrientation(parent.co);
		this.parent=parent;
		}
	}
