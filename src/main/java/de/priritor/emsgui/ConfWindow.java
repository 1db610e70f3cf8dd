/*
 * Builds a fixed-size configuration window holding six tabbed settings panels, centred over the
 * main window, with Wizard, save-and-exit and Cancel buttons. Saving asks every panel to validate,
 * then has each write its values into the shared config, and saves and publishes the config only
 * when some panel reports a change. Leaving disposes the window and notifies the Closing callback.
 * The wizard gets this window as its Closing callback, so its closing() re-enables the buttons,
 * refreshes the panels and publishes the config.
 */
package de.priritor.emsgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ConfWindow extends JFrame implements Closing {
	Closing		closing;
	EMSGUI		emsgui;

	JPanel		confpanel;
	JTabbedPane	confpane;

	ConfConnection confconn;
	ConfSettings	confsettings;
	public ConfServerSelection	confsersel;
	ConfAccount	confacct;
	ConfProxy 	confproxy;
	ConfOpenVPN	confopenvpn;

	public JButton	wizard;
	public JButton	sae;
	public JButton	cancel;

	Wizard		wizardwindow;

	/**
	 * Opens the window without starting the wizard.
	 */
	public ConfWindow( EMSGUI _emsgui, Closing closing ) {
		this( _emsgui, closing, false );
	}

	public ConfWindow( EMSGUI _emsgui, Closing closing, boolean fireUpWizard ) {
		super( _emsgui.xl.get("CW_TITLE"));
		emsgui = _emsgui;
		this.closing = closing;

		setResizable( false );

		confpanel = new JPanel( new BorderLayout() );
		setContentPane( confpanel );

		confpane = new JTabbedPane();
		confpane.applyComponentOrientation( emsgui.co );

		confpanel.add( confpane, BorderLayout.PAGE_START );

		// Preferred, minimum and maximum are the same, so the tab pane keeps one size, and
		// setResizable(false) keeps the packed window at it.
		Dimension d = new Dimension( 600, 400 );

		confpane.setPreferredSize( d );
		confpane.setMinimumSize( d );
		confpane.setMaximumSize( d );

		Box buttonbox = new Box( BoxLayout.LINE_AXIS );
		confpanel.add( buttonbox, BorderLayout.PAGE_END );

		wizard = new JButton( emsgui.xl.get("CW_WIZARD") );
		buttonbox.add( wizard );
		ActionListener wizardPressed = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				wizard();
			}
		};
		wizard.addActionListener( wizardPressed );

		sae = new JButton( emsgui.xl.get("CW_SAE") );
		buttonbox.add( sae );

		cancel = new JButton( emsgui.xl.get("Cancel") );
		buttonbox.add( cancel );

		ActionListener saePressed = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				saveAndExit();
			}
		};
		sae.addActionListener( saePressed );

		ActionListener cancelPressed = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				exit();
			}
		};
		cancel.addActionListener( cancelPressed );

		// The window must be packed before getSize() is read for centring.
		pack();

		// center over the main window
		Component p = emsgui.window;
		Point pl = p.getLocation();
		Dimension pd = p.getSize();
		d = getSize();
		// Example: main window at x=100 and 800 wide, this window 620 wide, gives 100+400-310=190;
		// a negative result is clamped to 0 so the window stays on the left or top edge.
		int x = (pl.x + pd.width/2) - (d.width/2);
		if (x < 0) x = 0;
		int y = (pl.y + pd.height/2) - (d.height/2);
		if (y < 0) y = 0;
		setLocation( x, y );
		setVisible( true );
		toFront();

		// The close box runs the same exit as Cancel, so the callback is notified either way.
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				exit();
			}
		});


		confconn = new ConfConnection( emsgui, this );
		confpane.add( confconn, emsgui.xl.get("CW_ServerConnection") );

		confsettings = new ConfSettings( emsgui, this );
		confpane.add( confsettings, emsgui.xl.get("CW_Settings") );

		confsersel = new ConfServerSelection( emsgui, this );
		confsersel.start();
		// Server selection is started before it is added, and disabled when the config says not to
		// follow server recommendations.
		if ( emsgui.ems.config.getBoolean( "follow_server_recommendations" ) == false ) {
			confsersel.setEnabled( false );
		}
		confpane.add( confsersel, emsgui.xl.get("CW_ServerSelection") );

		confacct = new ConfAccount( emsgui, this );
		confpane.add( confacct, emsgui.xl.get("CW_AccountInformation") );

		confproxy = new ConfProxy( emsgui, this );
		confpane.add( confproxy, emsgui.xl.get("CW_ProxySettings") );

		confopenvpn = new ConfOpenVPN( emsgui, this );
		confpane.add( confopenvpn, emsgui.xl.get("CW_OpenVPNSettings") );


		// A separate thread waits about one second, then opens the wizard; any exception goes to
		// barf.
		if ( fireUpWizard ) {
			Thread t = new Thread( new Runnable() {
				public void run() {
					try { Thread.sleep( 1000 ); } catch ( InterruptedException e ) { }
					try {
						wizard();
					} catch ( Exception e ) {
						emsgui.barf( "ConfWindow wizard", e );
					}
				}
			} );
			t.start();
		}

		// Applied again because the first call ran on the empty pane, before the tabs existed.
		confpane.applyComponentOrientation( emsgui.co );
	}

	void saveAndExit() {
		// validateInput returns true for bad input, and || stops at the first such panel;
		// returning keeps the window open.
		boolean wrong = confconn.validateInput() || confsettings.validateInput() || confsersel.validateInput()
				|| confacct.validateInput() || confproxy.validateInput() || confopenvpn.validateInput();
		if ( wrong ) return;

		// |= does not short-circuit, so every panel writes its values even after one reports a
		// change.
		boolean changed = false;
		changed |= confconn.updateConfig();
		changed |= confsettings.updateConfig();
		changed |= confsersel.updateConfig();
		changed |= confacct.updateConfig();
		changed |= confproxy.updateConfig();
		changed |= confopenvpn.updateConfig();
		if ( changed ) {
			emsgui.ems.config.saveAndPublish();
		}
		exit();
	}

	void exit() {
		dispose();
		// The callback may be null.
		if ( closing != null ) closing.closing( this );
	}

	void wizard() {
		// Buttons stay disabled while the wizard runs, and the current server selection is written
		// into the config before the wizard starts.
		wizard.setEnabled( false );
		sae.setEnabled( false );
		cancel.setEnabled( false );
		confsersel.updateConfig();
		wizardwindow = new Wizard( emsgui, this );
		wizardwindow.setVisible( true );
		wizardwindow.start( Wizard.STAGE_WELCOME );
	}

	public void closing( Window w ) {
		// Only the wizard window's closing is handled; the config is saved and published each
		// time, whether or not anything changed.
		if ( w == wizardwindow ) {
			wizard.setEnabled( true );
			sae.setEnabled( true );
			cancel.setEnabled( true );
			confconn.refresh();
			confsettings.refresh();
			confsersel.refresh();
			confacct.refresh();
			confproxy.refresh();
			emsgui.ems.config.saveAndPublish();
		}
	}

	public void setSelectedPane( Component c ) {
		// c must be one of the panels added above.
		confpane.setSelectedComponent( c );
	}
}
