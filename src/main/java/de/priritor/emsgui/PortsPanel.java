/*
 * Builds and runs a Swing panel for port settings: a grid of local service switches with port
 * fields, and three tables for local port forwards, SIP forwards and server-side port accepts. The
 * constructor creates only the outer containers, so start() must run before any other method,
 * because the setup methods fill `box` and `southbox` and read `emsgui.ems.config`. Each table
 * follows the same cycle: Add or Edit stores the item in a field and opens a dialog that gets this
 * panel as its `Closing` target, and `closing()` applies an accepted result to the table model and
 * the config. While a dialog is open, its field (`epf`, `esf` or `epa`) is non-null, and that
 * keeps the section's buttons disabled. update() re-reads every field and table from the config.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.emsc.EMSC_SC;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.PortAccept;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.SIPForward;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class PortsPanel extends JPanel implements Closing {
	static int PANELWIDTH = 570;

	EMSGUI emsgui;
	
	Box box;
	Box southbox;
	Insets insets;
	
	// Local Services
	InputValidator iv_num;
	ConfEnableTextField cetf_socks;
	ConfEnableTextField cetf_proxy;
	ConfEnableTextField cetf_openvpn;
	/**
	 * Last seen selection of each checkbox. A Swing ChangeListener also fires on rollover, arm and
	 * press, so the listeners compare against these values and act only when the selection really
	 * flipped.
	 */
	volatile boolean cetf_openvpn_cb_previous;
	ConfEnableField cef_openvpn_udp;
	volatile boolean cef_openvpn_udp_previous;
	ConfEnableField  cef_relay;
	ConfEnableField cef_bursts;
	volatile boolean cef_bursts_previous;

	// Port Forwards
	PortForwardsTableModel pf_tm;
	/**
	 * Port forward being added or edited. `cepf_index` is -1 for a new row and otherwise the row
	 * it will replace. `pf_oldport` is the local port before editing, kept so that port can be
	 * deactivated when the edit is applied.
	 */
	PortForward pf;
	ConfEditPortForward epf;
	int cepf_index;
	int pf_oldport;
	JScrollPane pf_jsp;
	JTable pf_t;
	JButton pf_add;
	JButton pf_remove;
	JButton pf_edit;

	// Port Accepts
	PortAcceptsTableModel pa_tm;
	PortAccept pa;
	ConfEditPortAccept epa;
	int cepa_index;
	JScrollPane pa_jsp;
	JTable pa_t;
	JButton pa_add;
	JButton pa_remove;
	JButton pa_edit;
	
	// SIP Forwards
	SIPForwardsTableModel sf_tm;
	/**
	 * Same roles as the port forward fields above, applied to the SIP forward table.
	 */
	SIPForward sf;
	ConfEditSIPForward esf;
	int cesf_index;
	int sf_oldport;
	JScrollPane sf_jsp;
	JTable sf_t;
	JButton sf_add;
	JButton sf_remove;
	JButton sf_edit;

	
	
	/**
	 * Creates only the validator and the top and bottom containers; the sections are built later
	 * by start().
	 */
	public PortsPanel(EMSGUI e) {
		super(new BorderLayout());

		emsgui = e;
		setComponentOrientation(e.co);
		
		// One validator shared by the SOCKS, web proxy and OpenVPN port fields, with bounds 1024
		// and 65535.
		iv_num = new InputValidator(emsgui, true, true, true, true, 1024, 65535);
		
		box = Box.createVerticalBox();
		box.setComponentOrientation(e.co);
        // `box` (top) receives the local services grid, `southbox` (bottom) receives the SIP and
        // server tables, and setupPortForwards later fills CENTER between them.
        add(box, BorderLayout.PAGE_START);
        
        southbox = Box.createVerticalBox();
        southbox.setComponentOrientation(e.co);
        add(southbox, BorderLayout.PAGE_END);
	}
	
	
	/**
	 * Order matters. `southbox` uses BoxLayout, which ignores the PAGE_START/PAGE_END arguments
	 * and stacks children in the order they are added, so calling setupSIPPorts before
	 * setupPortAccepts puts the SIP table above the server table.
	 */
	public void start() {
		setupLocalServices();
		setupPortForwards();
		setupSIPPorts();
		setupPortAccepts();
	}
	
	
	/**
	 * Grid layout: columns 0–2 hold SOCKS in row 0 and the web proxy in row 1, column 3 is a
	 * spacer, columns 4–6 hold OpenVPN plus its UDP option, column 7 is a spacer, and columns 8–9
	 * hold relay in row 0 and flatten bursts in row 1.
	 */
	void setupLocalServices() {
		insets = new Insets(0, 2, 0, 2);
		
		GridBagLayout gbl_lsp = new GridBagLayout();
		JPanel lsp = new JPanel(gbl_lsp);
		lsp.setComponentOrientation(emsgui.co);
		lsp.setBorder(new TitledBorder(emsgui.xl.get("PP_LocalServices")));
		box.add(lsp);
		
		// column 0
		
		// SOCKS
		cetf_socks = new ConfEnableTextField(emsgui, "socks", emsgui.xl.get("PP_SOCKS45"), 5, "1080", iv_num, true, true);
		JCheckBox cetf_socks_cb = cetf_socks.getJCheckBox();
		ConfTextField cetf_socks_ctf = cetf_socks.getConfTextField();
		cetf_socks_cb.setToolTipText(emsgui.xl.get("SOCKSToolTip"));
		cetf_socks_ctf.setToolTipText(emsgui.xl.get("SOCKSToolTip"));
		
		JLabel socks_port = new JLabel(emsgui.xl.get("PP_PORT"));
		
		lsp.add(cetf_socks_cb);
		lsp.add(cetf_socks_ctf);
		lsp.add(socks_port);
		// GridBag places components by these constraints, not by add order, so the "Port" label
		// lands in column 1 between the checkbox and the text field even though it was added last.
		gbl_lsp.setConstraints(cetf_socks_cb, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(socks_port, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(cetf_socks_ctf, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		JLabel spacer1 = new JLabel("");
		lsp.add(spacer1);
		// weightx 1 makes this empty label take up any extra width, and ipadx 5 keeps at least a
		// small gap before column 4.
		gbl_lsp.setConstraints(spacer1, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 5, 0));

		
		// column 4

		// OpenVPN
		cetf_openvpn = new ConfEnableTextField(emsgui, "openvpn", emsgui.xl.get("PP_OPENVPN"), 5, "1194", iv_num, true, true);
		JCheckBox cetf_openvpn_cb = cetf_openvpn.getJCheckBox();
		ConfTextField cetf_openvpn_ctf = cetf_openvpn.getConfTextField();
		cetf_openvpn_cb.setToolTipText(emsgui.xl.get("OpenVPNToolTip"));
		cetf_openvpn_ctf.setToolTipText(emsgui.xl.get("OpenVPNToolTip"));
		JLabel openvpn_port = new JLabel(emsgui.xl.get("PP_PORT"));
		lsp.add(cetf_openvpn_cb);
		lsp.add(cetf_openvpn_ctf);
		lsp.add(openvpn_port);
		gbl_lsp.setConstraints(cetf_openvpn_cb, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(openvpn_port, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(cetf_openvpn_ctf, new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		cef_openvpn_udp = new ConfEnableField(emsgui, "openvpn_udp", true);
		JLabel cef_openvpn_udp_text = new JLabel(emsgui.xl.get("PP_OPENVPN_UDP"));
		cef_openvpn_udp_text.setToolTipText(emsgui.xl.get("UseUDPToolTip"));
		Box udpbox = new Box(BoxLayout.LINE_AXIS);
		udpbox.setComponentOrientation(emsgui.co);
		udpbox.add(cef_openvpn_udp);
		udpbox.add(cef_openvpn_udp_text);
		lsp.add(udpbox);
		// gridwidth 3 lets the UDP box span columns 4–6 in row 1, directly below the OpenVPN
		// checkbox, label and field.
		gbl_lsp.setConstraints(udpbox, new GridBagConstraints(4, 1, 3, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		JLabel spacer2 = new JLabel("");
		lsp.add(spacer2);
		gbl_lsp.setConstraints(spacer2, new GridBagConstraints(7, 0, 1, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 5, 0));

		
		// column 8
		
		// Relay
		cef_relay = new ConfEnableField(emsgui, "relay", true);
		JLabel cef_relay_text = new JLabel(emsgui.xl.get("PP_RELAY"));
		cef_relay.setToolTipText(emsgui.xl.get("RelayForOthersToolTip"));
		cef_relay_text.setToolTipText(emsgui.xl.get("RelayForOthersToolTip"));
		lsp.add(cef_relay);
		lsp.add(cef_relay_text);
		gbl_lsp.setConstraints(cef_relay, new GridBagConstraints(8, 0, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(cef_relay_text, new GridBagConstraints(9, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		
		// Next row, column 0

		// Web proxy
		cetf_proxy = new ConfEnableTextField(emsgui, "proxy", emsgui.xl.get("PP_WEB_PROXY"), 5, "8080", iv_num, true, true);
		JCheckBox cetf_proxy_cb = cetf_proxy.getJCheckBox();
		ConfTextField cetf_proxy_ctf = cetf_proxy.getConfTextField();
		cetf_proxy_cb.setToolTipText(emsgui.xl.get("WebProxyToolTip"));
		cetf_proxy_ctf.setToolTipText(emsgui.xl.get("WebProxyToolTip"));
		JLabel proxy_port = new JLabel(emsgui.xl.get("PP_PORT"));
		lsp.add(cetf_proxy_cb);
		lsp.add(cetf_proxy_ctf);
		lsp.add(proxy_port);
		gbl_lsp.setConstraints(cetf_proxy_cb, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(proxy_port, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(cetf_proxy_ctf, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		
		// column 8
		
		// Flatten Bursts
		cef_bursts = new ConfEnableField(emsgui, "flatten_bursts", true);
		JLabel cef_bursts_text = new JLabel(emsgui.xl.get("PP_FLATTEN_BURSTS"));
		cef_bursts_text.setToolTipText(emsgui.xl.get("FlattenBurstsToolTip"));
		lsp.add(cef_bursts);
		lsp.add(cef_bursts_text);
		gbl_lsp.setConstraints(cef_bursts, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		gbl_lsp.setConstraints(cef_bursts_text, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		
		// Listeners
		
		cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
		cef_openvpn_udp_previous = cef_openvpn_udp.isSelected();
		// The UDP checkbox can be changed only while the OpenVPN checkbox is unchecked: selected
		// OpenVPN gives a disabled UDP box, and unchecking OpenVPN enables it again.
		cef_openvpn_udp.setEnabled(!cetf_openvpn_cb_previous);
		ChangeListener coc_changed = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (cetf_openvpn_cb_previous != cetf_openvpn_cb.isSelected()) {
						cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
						// Recomputes the same rule each time the OpenVPN selection actually flips.
						cef_openvpn_udp.setEnabled(!cetf_openvpn_cb_previous);
					}
				}
			};
        cetf_openvpn_cb.addChangeListener(coc_changed);

		cef_bursts_previous = cef_bursts.isSelected();
		ChangeListener cb_changed = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Besides whatever the field itself stores, a real change of flatten bursts is
					// sent to the server right away, carrying the new selection.
					if (cef_bursts_previous != cef_bursts.isSelected()) {
						cef_bursts_previous = cef_bursts.isSelected();
                        
                        Connection c = emsgui.ems.c;
                        // Casting null succeeds, so with no connection the null check below skips
                        // the send and only the local setting changes.
                        EMSC_ServerConnection sc = (EMSC_ServerConnection) c;

						if (sc != null) {
                            EMSC_SC emsc_sc = sc.getSC();

                            // send the changed setting to the server directly
                            emsc_sc.sendConfigParameter("flatten_bursts", cef_bursts_previous);
						}
					}
				}
			};
        cef_bursts.addChangeListener(cb_changed);
	}
	
	
	
	// Local Port Forwards
	void setupPortForwards() {
		JPanel pfp = new JPanel(new BorderLayout());
		pfp.setComponentOrientation(emsgui.co);
		pfp.setBorder(new TitledBorder(emsgui.xl.get("PP_LOCAL_PORT_FORWARDS")));
		
		// This panel occupies CENTER of the outer BorderLayout, and the size is fixed at 630×130
		// for both preferred and maximum.
		add(pfp, BorderLayout.CENTER);
		pfp.setMaximumSize(new Dimension(630, 130));
		pfp.setPreferredSize(new Dimension(630, 130));

		Box buttonbox = Box.createVerticalBox();
		buttonbox.setComponentOrientation(emsgui.co);
		pfp.add(buttonbox, BorderLayout.LINE_END);
		pf_add = new JButton(emsgui.xl.get("BUTTON_ADD"));
		buttonbox.add(pf_add);
		ActionListener addpfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    addPortForward();
			}
		    };
		pf_add.addActionListener(addpfPressed);

		pf_remove = new JButton(emsgui.xl.get("BUTTON_REMOVE"));
		buttonbox.add(pf_remove);
		ActionListener rmpfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    removePortForward();
			}
		    };
		pf_remove.addActionListener(rmpfPressed);
		pf_remove.setEnabled(false);
		
		pf_edit = new JButton(emsgui.xl.get("BUTTON_EDIT"));
		buttonbox.add(pf_edit);
		ActionListener editpfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    editPortForward();
                        }
		    };
		pf_edit.addActionListener(editpfPressed);


		
		pf_tm = new PortForwardsTableModel(emsgui);
		// The model loads its rows from the current config before the JTable is built on it.
		pf_tm.start(emsgui.ems.config);
		pf_t = new JTable(pf_tm);

		pf_t.setComponentOrientation(emsgui.co);
	    pf_t.setColumnSelectionAllowed(false);
	    pf_t.setRowSelectionAllowed(true);

	    // Preferred widths 60/300/60 for the table's first three columns.
	    TableColumn column;
	    column = pf_t.getColumnModel().getColumn(0);
	    column.setPreferredWidth(60);
	    column = pf_t.getColumnModel().getColumn(1);
	    column.setPreferredWidth(300);
	    column = pf_t.getColumnModel().getColumn(2);
	    column.setPreferredWidth(60);

	    
		pf_jsp = new JScrollPane(pf_t);
		pf_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		pf_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pfp.add(pf_jsp, BorderLayout.CENTER);
		
		ListSelectionListener lsl =
			new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
			    // Every selection change re-runs the button rules.
			    pfp_setButtons();
			}
		    } ;
		pf_t.getSelectionModel().addListSelectionListener(lsl);
		
		// Sets the initial state for an empty selection: Add enabled, Edit and Remove disabled.
		pfp_setButtons();
	}


	// also disables when edit buttons invoked;
	// these must use pfp_setButtons() to re-enable them again
	void pfp_setButtons() {
	    // Rules: Edit needs exactly one selected row, Remove needs at least one, and all three
	    // buttons need no open dialog (`epf` null). Example: two rows selected and no dialog gives
	    // Edit off, Remove on, Add on.
	    int rows = pf_t.getSelectedRowCount();

	    if ((rows == 1) && (epf == null)) {
		pf_edit.setEnabled(true);
	    } else {
		pf_edit.setEnabled(false);
	    }

	    if ((rows > 0) && (epf == null)) {
		pf_remove.setEnabled(true);
	    } else {
		pf_remove.setEnabled(false);
	    }

	    if (epf == null) {
		pf_add.setEnabled(true);
	    } else {
		pf_add.setEnabled(false);
	    }
	}



	void addPortForward() {
		pf = new PortForward();
		// An index of -1 tells closing() to append the result rather than replace a row.
		cepf_index = -1;
		_editPortForward();
	}

	
	void removePortForward() {
	    int rows[] = pf_t.getSelectedRows();
	    
	    // deactivate in EMS
	    for (int i = 0; i < rows.length; i++) {
		PortForward this_pf = pf_tm.getPortForward(rows[i]);
		emsgui.deactivatePort(this_pf.localport);
	    }

	    // remove in Table
	    pf_tm.removeRows(rows);

	    // and remove in Config
	    if (pf_tm.updateConfig()) {
		emsgui.ems.config.saveAndPublish();
	    }
	}



	void editPortForward() {
	    // Edit is enabled only with exactly one row selected, so this index refers to an existing
	    // row.
	    cepf_index = pf_t.getSelectedRow();
	    pf = pf_tm.getPortForward(cepf_index);
	    // The port is captured before the dialog can change it, so closing() can deactivate the
	    // old port even if the user picks a new one.
	    pf_oldport = pf.localport;
	    _editPortForward();
	}

	
	void _editPortForward() {
	    if (pf == null) {
		return;
	    }

	    // `epf` is set before pfp_setButtons(), so all three buttons are disabled while this
	    // dialog is open.
	    epf = new ConfEditPortForward(pf, this, emsgui);
	    pfp_setButtons();
	    epf.setVisible(true);
	}


	/**
	 * Only a zero local port is rejected; other fields are not checked here.
	 */
	boolean validPortForward(PortForward pf) {
	    if (pf.localport == 0) {
		return false;
	    }
	    
	    return true;
	}


	/**
	 * Identifies which dialog closed by reference. A rejected or invalid result leaves the table
	 * and config unchanged, but the dialog field is always cleared and the buttons re-enabled.
	 */
	public void closing(Window closing) {
	    if (closing == epf) {
		if (epf.accepted) {
		    pf = epf.pf;

		    if (validPortForward(pf)) {
			// When editing, the old port is deactivated before the row is replaced. Example:
			// editing 2000→2001 deactivates 2000, stores the row, then activates 2001 below. Added
			// and edited forwards are both activated.
			if (cepf_index < 0) {
			    pf_tm.addPortForward(pf);
			} else {
			    emsgui.deactivatePort(pf_oldport);
			    pf_tm.updatePortForward(pf, cepf_index);
			}

			emsgui.activatePortForward(pf);
			if (pf_tm.updateConfig()) {
			    emsgui.ems.config.saveAndPublish();
			}
		    }
		}

		epf = null;
		pfp_setButtons();
	    } else if (closing == esf) {
		if (esf.accepted) {
		    sf = esf.sf;

		    if (validSIPForward(sf)) {
			// Same steps as for port forwards, with SIP activation, except that the add and edit
			// branches each save on their own.
			if (cesf_index < 0) {
			    sf_tm.addSIPForward(sf);
			    emsgui.activateSIPForward(sf);
			    if (sf_tm.updateConfig()) {
				emsgui.ems.config.saveAndPublish();
			    }
			} else {
			    emsgui.deactivatePort(sf_oldport);
			    sf_tm.updateSIPForward(sf, cesf_index);
			    emsgui.activateSIPForward(sf);
			    if (sf_tm.updateConfig()) {
				emsgui.ems.config.saveAndPublish();
			    }
			}
		    }
		}

		esf = null;
		sfp_setButtons();
	    } else if (closing == epa) {
		// Server port accepts are not activated or deactivated locally, and the config is saved
		// and published whatever updateConfig() returns.
		if (epa.accepted) {
		    pa = epa.pa;

		    if (validPortAccept(pa)) {
			if (cepa_index < 0) {
			    pa_tm.addPortAccept(pa);
			} else {
			    pa_tm.updatePortAccept(pa, cepa_index);
			}
			pa_tm.updateConfig();
			emsgui.ems.config.saveAndPublish();
		    }
		}

		epa = null;
		pap_setButtons();
	    }
	}





	// PortAccepts
	void setupPortAccepts() {
		JPanel pap = new JPanel(new BorderLayout());
		pap.setComponentOrientation(emsgui.co);
		pap.setBorder(new TitledBorder(emsgui.xl.get("PP_SERVER_PORT_FORWARDS")));

		// Added after the SIP panel, so BoxLayout places it at the bottom of `southbox`.
		southbox.add(pap, BorderLayout.PAGE_END);
		pap.setMaximumSize(new Dimension(630, 130));
		pap.setPreferredSize(new Dimension(630, 130));

		Box buttonbox = Box.createVerticalBox();
		buttonbox.setComponentOrientation(emsgui.co);
		pap.add(buttonbox, BorderLayout.LINE_END);
		pa_add = new JButton(emsgui.xl.get("BUTTON_ADD"));
		buttonbox.add(pa_add);
		ActionListener addpaPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    addPortAccept();
			}
		    };
		pa_add.addActionListener(addpaPressed);

		pa_remove = new JButton(emsgui.xl.get("BUTTON_REMOVE"));
		buttonbox.add(pa_remove);
		ActionListener rmpaPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    removePortAccept();
			}
		    };
		pa_remove.addActionListener(rmpaPressed);
		pa_remove.setEnabled(false);
		
		pa_edit = new JButton(emsgui.xl.get("BUTTON_EDIT"));
		buttonbox.add(pa_edit);
		ActionListener editpaPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    editPortAccept();
                        }
		    };
		pa_edit.addActionListener(editpaPressed);

		
		pa_tm = new PortAcceptsTableModel(emsgui);
		pa_tm.start(emsgui.ems.config);
		pa_t = new JTable(pa_tm);

		pa_t.setComponentOrientation(emsgui.co);
	    pa_t.setColumnSelectionAllowed(false);
	    pa_t.setRowSelectionAllowed(true);

	    TableColumn column;
	    column = pa_t.getColumnModel().getColumn(0);
	    column.setPreferredWidth(60);
	    column = pa_t.getColumnModel().getColumn(1);
	    column.setPreferredWidth(300);
	    column = pa_t.getColumnModel().getColumn(2);
	    column.setPreferredWidth(60);

	    
		pa_jsp = new JScrollPane(pa_t);
		pa_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		pa_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pap.add(pa_jsp, BorderLayout.CENTER);
		
		ListSelectionListener lslpa =
			new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
			    pap_setButtons();
			}
		    } ;
		pa_t.getSelectionModel().addListSelectionListener(lslpa);
		
		pap_setButtons();
	}


	// also disables when edit buttons invoked;
	// these must use pap_setButtons() to re-enable them again
	void pap_setButtons() {
	    int rows = pa_t.getSelectedRowCount();

	    if ((rows == 1) && (epa == null)) {
		pa_edit.setEnabled(true);
	    } else {
		pa_edit.setEnabled(false);
	    }

	    if ((rows > 0) && (epa == null)) {
		pa_remove.setEnabled(true);
	    } else {
		pa_remove.setEnabled(false);
	    }

	    if (epa == null) {
		pa_add.setEnabled(true);
	    } else {
		pa_add.setEnabled(false);
	    }
	}



	void addPortAccept() {
		pa = new PortAccept();
		cepa_index = -1;
		_editPortAccept();
	}

	
	/**
	 * Unlike the other two tables, nothing is deactivated, and the save does not depend on
	 * updateConfig()'s result.
	 */
	void removePortAccept() {
	    int rows[] = pa_t.getSelectedRows();
	    pa_tm.removeRows(rows);
	    pa_tm.updateConfig();
	    emsgui.ems.config.saveAndPublish();
	}



	/**
	 * No old port is kept, since closing() does not deactivate anything for port accepts.
	 */
	void editPortAccept() {
	    cepa_index = pa_t.getSelectedRow();
	    pa = pa_tm.getPortAccept(cepa_index);
	    _editPortAccept();
	}

	
	void _editPortAccept() {
	    if (pa == null) {
		return;
	    }

	    epa = new ConfEditPortAccept(pa, this, emsgui);
	    pap_setButtons();
	    epa.setVisible(true);
	}


	/**
	 * Both the remote port and the local port must be non-zero.
	 */
	boolean validPortAccept(PortAccept pa) {
	    if (pa.remoteport == 0) {
		return false;
	    }

	    if (pa.localport == 0) {
		return false;
	    }
	    
	    return true;
	}








	// SIP ports
	void setupSIPPorts() {
		JPanel sfp = new JPanel(new BorderLayout());
		sfp.setComponentOrientation(emsgui.co);
		sfp.setBorder(new TitledBorder(emsgui.xl.get("PP_SIP_FORWARDS")));

		// Added first, so it sits above the server port table in `southbox`.
		southbox.add(sfp, BorderLayout.PAGE_START);
		sfp.setMaximumSize(new Dimension(630, 110));
		sfp.setPreferredSize(new Dimension(630, 110));

		Box buttonbox = Box.createVerticalBox();
		buttonbox.setComponentOrientation(emsgui.co);
		sfp.add(buttonbox, BorderLayout.LINE_END);
		sf_add = new JButton(emsgui.xl.get("BUTTON_ADD"));
		buttonbox.add(sf_add);
		ActionListener addsfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    addSIPForward();
			}
		    };
		sf_add.addActionListener(addsfPressed);

		sf_remove = new JButton(emsgui.xl.get("BUTTON_REMOVE"));
		buttonbox.add(sf_remove);
		ActionListener rmsfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    removeSIPForward();
			}
		    };
		sf_remove.addActionListener(rmsfPressed);
		sf_remove.setEnabled(false);
		
		sf_edit = new JButton(emsgui.xl.get("BUTTON_EDIT"));
		buttonbox.add(sf_edit);
		ActionListener editsfPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    editSIPForward();
                        }
		    };
		sf_edit.addActionListener(editsfPressed);

		
		sf_tm = new SIPForwardsTableModel(emsgui);
		sf_tm.start(emsgui.ems.config);
		sf_t = new JTable(sf_tm);

		sf_t.setComponentOrientation(emsgui.co);
	    sf_t.setColumnSelectionAllowed(false);
	    sf_t.setRowSelectionAllowed(true);

	    TableColumn column;
	    column = sf_t.getColumnModel().getColumn(0);
	    column.setPreferredWidth(60);
	    column = sf_t.getColumnModel().getColumn(1);
	    column.setPreferredWidth(300);
	    column = sf_t.getColumnModel().getColumn(2);
	    column.setPreferredWidth(60);

	    
		sf_jsp = new JScrollPane(sf_t);
		sf_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sf_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sfp.add(sf_jsp, BorderLayout.CENTER);
		
		ListSelectionListener lsl =
			new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
			    sfp_setButtons();
			}
		    } ;
		sf_t.getSelectionModel().addListSelectionListener(lsl);
		
		sfp_setButtons();
	}


	// also disables when edit buttons invoked;
	// these must use sfp_setButtons() to re-enable them again
	void sfp_setButtons() {
	    int rows = sf_t.getSelectedRowCount();

	    if ((rows == 1) && (esf == null)) {
		sf_edit.setEnabled(true);
	    } else {
		sf_edit.setEnabled(false);
	    }

	    if ((rows > 0) && (esf == null)) {
		sf_remove.setEnabled(true);
	    } else {
		sf_remove.setEnabled(false);
	    }

	    if (esf == null) {
		sf_add.setEnabled(true);
	    } else {
		sf_add.setEnabled(false);
	    }
	}



	void addSIPForward() {
		sf = new SIPForward();
		cesf_index = -1;
		_editSIPForward();
	}

	
	/**
	 * Mirrors removePortForward: deactivate each selected local port, remove the rows, then save
	 * only if the config changed.
	 */
	void removeSIPForward() {
	    int rows[] = sf_t.getSelectedRows();
	    
	    // deactivate in EMS
	    for (int i = 0; i < rows.length; i++) {
		SIPForward this_sf = sf_tm.getSIPForward(rows[i]);
		emsgui.deactivatePort(this_sf.localport);
	    }

	    // remove in Table
	    sf_tm.removeRows(rows);

	    // and remove in Config
	    if (sf_tm.updateConfig()) {
		emsgui.ems.config.saveAndPublish();
	    }
	}



	void editSIPForward() {
	    cesf_index = sf_t.getSelectedRow();
	    sf = sf_tm.getSIPForward(cesf_index);
	    sf_oldport = sf.localport;
	    _editSIPForward();
	}

	
	void _editSIPForward() {
	    if (sf == null) {
		return;
	    }

	    esf = new ConfEditSIPForward(sf, this, emsgui);
	    sfp_setButtons();
	    esf.setVisible(true);
	}


	/**
	 * Both the local port and the remote port must be non-zero.
	 */
	boolean validSIPForward(SIPForward sf) {
	    if ((sf.localport == 0)
		|| (sf.remoteport == 0)) {
		return false;
	    }
	    
	    return true;
	}



	/**
	 * Reloads every field and all three tables from the current config, for example after the
	 * config was changed elsewhere. The `_previous` flags are not reset here.
	 */
	public void update() {
		cetf_socks.refresh();
		cetf_proxy.refresh();
		cetf_openvpn.refresh();
		cef_openvpn_udp.refresh();

		cef_relay.refresh();
		cef_bursts.refresh();

		pf_tm.updateFromConfig(emsgui.ems.config);
		pa_tm.updateFromConfig(emsgui.ems.config);
		sf_tm.updateFromConfig(emsgui.ems.config);
	}
}
