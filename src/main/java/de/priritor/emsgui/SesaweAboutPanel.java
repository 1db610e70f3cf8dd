/*
 * Builds an about panel with a text label carrying the client version in the center and a bottom
 * strip showing two logo images loaded from class resources. The strip is a one-row GridBagLayout
 * of three cells, with an empty middle label between the logos.
 */
package de.priritor.emsgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SesaweAboutPanel extends AboutPanel {

	public SesaweAboutPanel( EMSGUI e) {
		super( e);
		JLabel text = new JLabel( parent.ems.xl.get( "SESAWE_About",
			e.ems.getClientVersion()));
		add( text, "Center");

		Insets insets = new Insets( 20, 20, 20, 20);

		GridBagLayout sgbl = new GridBagLayout();
		JPanel south = new JPanel( sgbl);
		add( south, "Last");
		
		/* south: logo, empty JLabel, second logo */
		Image img = null;
		// A failed read is only printed. A null image leaves that logo out of the strip.
		try {
			URL url = getClass().getResource( "sesawe_logo1.png");
			img = ImageIO.read(url);
		} catch( IOException ee) {
			ee.printStackTrace();
		}
		if( img != null) {
			JLabel i = new JLabel();
			i.setIcon( new ImageIcon( img));
			south.add( i);
		sgbl.setConstraints( i, new GridBagConstraints( 0, 0, 1, 1,
			0, 0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
			insets, 0, 0));
		}

		JLabel empty = new JLabel();
		south.add( empty);
		// Horizontal weight 1 makes this empty cell take the spare width, pushing the second logo
		// to the right edge.
		sgbl.setConstraints( empty, new GridBagConstraints( 1, 0, 1, 1,
			1, 0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH,
			insets, 0, 0));

		try {
			URL url = getClass().getResource( "sesawe_logo2.png");
			img = ImageIO.read(url);
		} catch( IOException ee) {
			ee.printStackTrace();
		}
		if( img != null) {
			JLabel i = new JLabel();
			i.setIcon( new ImageIcon( img));
			south.add( i);
			sgbl.setConstraints( i, new GridBagConstraints( 2, 0, 1, 1,
				0, 0, GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		}
	}
}
