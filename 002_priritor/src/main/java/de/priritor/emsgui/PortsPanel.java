/*
 * Builds the port-settings tab: a grid of local-service toggles at the top, a table of local port
 * forwards in the centre, and tables of SIP forwards and server port forwards at the bottom. The
 * constructor only creates the empty top and bottom boxes, so start() must run once before the
 * panel is usable, and update() later reloads every field and table model from
 * emsgui.ems.newConfig. All three tables share one cycle. Add or Edit opens a ConfEditX dialog
 * with this panel as its Closing callback, and the table's buttons stay disabled while it is open.
 * closing() then stores an accepted, valid entry in the model, activates or deactivates ports
 * through emsgui where needed, and runs Main.saveConfigTask.
 */
package de.priritor.emsgui;

import de.priritor.ems.Connection;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMSC_SC;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.Main;
import de.priritor.emsc.OpenVPN;
import de.priritor.emsc.PortAccept;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.SIPForward;
import de.priritor.emsc.lang.Xlate;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Panel for the port settings:
 *  - local services (SOCKS proxy, OpenVPN server, relay services, local authentication)
 *  - local port forwards
 *  - SIP forwards and server port forwards
 */
public class PortsPanel extends JPanel implements Closing
{
  static private final boolean HAVE_RELAY_SETTINGS = false;
  static private final boolean HAVE_OLD_PROXY_IMPL = true;
  static private final boolean HAVE_PROXY_SETTINGS = false;

  /**
   * Unscaled width of the strut that indents the UDP checkbox under the OpenVPN row;
   * emsgui.scaler.scale converts it before use.
   */
  private static final int INDENT = 18;

  EMSGUI emsgui;
  Box box;
  Box southbox;
  Insets insets;
  /**
   * One validator shared by the SOCKS, OpenVPN and web proxy port fields, built with the bounds
   * 1024 and 65535.
   */
  InputValidatorText iv_num;
  ConfEnableTextField cetf_socks;
  ConfEnableTextField cetf_proxy;
  JLabel cetf_proxy_icon;
  ConfEnableField cef_old_proxy;
  ConfEnableTextField cetf_openvpn;
  /**
   * Last selection state seen for the OpenVPN checkbox. A ChangeListener on a JCheckBox also fires
   * on arm, press and rollover, so comparing against this value keeps the UDP toggle from reacting
   * to anything but a real selection change.
   */
  volatile boolean cetf_openvpn_cb_previous;
  ConfEnableField cef_openvpn_udp;
  volatile boolean cef_openvpn_udp_previous;
  ConfEnableField cef_relay;
  JLabel cef_relay_icon;
  ConfEnableField cef_bursts;
  /**
   * Last selection state seen for the flatten-bursts checkbox; it filters the same extra
   * ChangeEvents and is the value sent to the server.
   */
  volatile boolean cef_bursts_previous;
  JButton b_auth;
  PortForwardsTableModel pf_tm;
  /**
   * Entry handed to the port-forward dialog: a fresh PortForward for Add, the table's entry for
   * Edit, and after an accepted dialog the dialog's result.
   */
  PortForward pf;
  /**
   * Open port-forward dialog, or null. While it is non-null all three port-forward buttons are
   * disabled, and closing() recognises the dialog by comparing against this reference.
   */
  ConfEditPortForward epf;
  /**
   * Row being edited, or -1 for a new entry; closing() uses the sign to choose between adding and
   * updating.
   */
  int cepf_index;
  /**
   * Local port the entry had before editing, so closing() can release it before the edited entry
   * is activated.
   */
  int pf_oldport;
  JScrollPane pf_jsp;
  JTable pf_t;
  JButton pf_add, pf_remove, pf_edit;
  PortAcceptsTableModel pa_tm;
  PortAccept pa;
  ConfEditPortAccept epa;
  /**
   * Row being edited in the server port forward table, or -1 when adding.
   */
  int cepa_index;
  JScrollPane pa_jsp;
  JTable pa_t;
  JButton pa_add, pa_remove, pa_edit;
  SIPForwardsTableModel sf_tm;
  SIPForward sf;
  ConfEditSIPForward esf;
  /**
   * Row being edited in the SIP forward table, or -1 when adding.
   */
  int cesf_index;
  /**
   * Local port of the SIP entry before editing, released in closing() before the edited entry is
   * activated.
   */
  int sf_oldport;
  JScrollPane sf_jsp;
  JTable sf_t;
  JButton sf_add, sf_remove, sf_edit;

  /**
   * Only the frame is built here. box (PAGE_START) will hold the local services, southbox
   * (PAGE_END) will hold the SIP and server forward panels, and setupPortForwards later fills
   * CENTER. Each container takes the component orientation of the current language.
   */
  public PortsPanel(EMSGUI e)
  {
    super(new BorderLayout());
    emsgui = e;
    setComponentOrientation(Xlate.getCurrent().getComponentOrientation());

    iv_num=new InputValidatorText(true,true,true,true,1024,65535);
    box = Box.createVerticalBox();
      box.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    add(box, BorderLayout.PAGE_START);
    southbox = Box.createVerticalBox();
      southbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    add(southbox, BorderLayout.PAGE_END);
  }

  /**
   * The order matters for the bottom area. southbox is a BoxLayout box, which ignores the
   * BorderLayout constraints passed to add and stacks children in insertion order. Calling
   * setupSIPPorts before setupPortAccepts is what puts the SIP panel above the server forwards.
   */
  public void start()
  {
    setupLocalServices();
    setupPortForwards();
    setupSIPPorts();
    setupPortAccepts();
  }

  /**
   * Lays out two rows in a GridBagLayout. Row 0 holds SOCKS in columns 0 to 2, the auth button in
   * column 3 spanning both rows, a stretching spacer in column 4, OpenVPN in columns 5 to 7, and
   * relay in columns 8 and 9. Row 1 holds the web proxy in columns 0 to 2, the UDP box across
   * columns 5 to 7, and flatten bursts in columns 8 and 9.
   */
  void setupLocalServices()
  {
    insets=emsgui.scaler.getInsets(0,2,0,2);

    GridBagLayout gbl_lsp = new GridBagLayout();
    JPanel lsp = new JPanel(gbl_lsp);
    lsp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    lsp.setBorder(new TitledBorder(Xlate.get("PP_LocalServices")));
    box.add(lsp);

    int x = 0;
    int y = 0;

    // SOCKS proxy
    cetf_socks = new ConfEnableTextField(emsgui, Config.SOCKS, Xlate.get("PP_SOCKS45"), 5, "1080", iv_num, true, true);
    JCheckBox cetf_socks_cb = cetf_socks.getJCheckBox();
    ConfTextField cetf_socks_ctf = cetf_socks.getConfTextField();
    cetf_socks_cb.setToolTipText(Xlate.get("SOCKSToolTip"));
    cetf_socks_ctf.setToolTipText(Xlate.get("SOCKSToolTip"));
    JLabel socks_port = new JLabel(Xlate.get("PP_PORT"));
    lsp.add(cetf_socks_cb); lsp.add(cetf_socks_ctf); lsp.add(socks_port);
    // Grid columns, not the order of the add calls, set the visual order: checkbox in column 0,
    // "Port" label in column 1, text field in column 2, even though the field was added before the
    // label.
    gbl_lsp.setConstraints(cetf_socks_cb, new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(socks_port, new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(cetf_socks_ctf, new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0, 0));
    // Column 3 is reserved here and used later for the local-authentication button, which spans
    // rows 0 and 1 between the SOCKS and web proxy rows and the spacer.
    int offs_button = x++;
    // spacer
    JLabel spacer1 = new JLabel("");
    lsp.add(spacer1);
    // weightx 1.0 makes this empty label absorb the extra width, which pushes the OpenVPN and
    // relay columns to the far side of the panel.
    gbl_lsp.setConstraints(spacer1, new GridBagConstraints(x++,y,1,1,1.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 5, 0));
    // OpenVPN
    cetf_openvpn = new ConfEnableTextField(emsgui, Config.OPENVPN, Xlate.get("PP_OPENVPN"), 5, "1194", iv_num, true,true);
    JCheckBox cetf_openvpn_cb = cetf_openvpn.getJCheckBox();
    ConfTextField cetf_openvpn_ctf = cetf_openvpn.getConfTextField();
    cetf_openvpn_cb.setToolTipText(Xlate.get("OpenVPNToolTip"));
    cetf_openvpn_ctf.setToolTipText(Xlate.get("OpenVPNToolTip"));
    JLabel openvpn_port = new JLabel(Xlate.get("PP_PORT"));
    lsp.add(cetf_openvpn_cb); lsp.add(cetf_openvpn_ctf); lsp.add(openvpn_port);
    int offs_middle=x;
    gbl_lsp.setConstraints(cetf_openvpn_cb, new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(openvpn_port, new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(cetf_openvpn_ctf, new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    // <use udp>
    y++; x = 5;
    cef_openvpn_udp = new ConfEnableField(emsgui, Config.OPENVPN_UDP,true);
    JLabel cef_openvpn_udp_text = new JLabel(Xlate.get("PP_OPENVPN_UDP"));
    cef_openvpn_udp_text.setToolTipText(Xlate.get("UseUDPToolTip"));
    Box udpbox = new Box(BoxLayout.LINE_AXIS);
      udpbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    udpbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(INDENT)));
    udpbox.add(cef_openvpn_udp);
    udpbox.add(cef_openvpn_udp_text);
    lsp.add(udpbox);
    gbl_lsp.setConstraints(udpbox, new GridBagConstraints(x,y,3,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.NONE, insets, 0, 0));
    // y is reset to 0 so the relay controls that follow land on row 0, in columns 8 and 9.
    y = 0; // reset for next column
    // </use udp>
    if (OpenVPN.isAvailable() == false)
      cetf_openvpn.setEnabled(false);
    // spacer
    x=8;
    JLabel spacer2 = new JLabel("");
    lsp.add(spacer2);
    gbl_lsp.setConstraints(spacer2, new GridBagConstraints(x++,y,1,1,1.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 5, 0));

    // <relay for others>
    x = 8;
    cef_relay = new ConfEnableField(emsgui,Config.RELAY,true);
    // TODO: this text is not formatted well, an enable button should be added like i.e. used with socks
    JLabel cef_relay_text = new JLabel(Xlate.get("PP_RELAY"));
    cef_relay.setToolTipText(Xlate.get("RelayForOthersToolTip"));
    cef_relay_text.setToolTipText(Xlate.get("RelayForOthersToolTip"));
    lsp.add(cef_relay); lsp.add(cef_relay_text);
    gbl_lsp.setConstraints(cef_relay,new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(cef_relay_text, new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.NONE, insets, 0, 0));
    // </relay for others>

    // ==== <web proxy enable + port> ====
    y = 1; x = 0;
    cetf_proxy = new ConfEnableTextField(emsgui, Config.PROXY, Xlate.get("PP_WEB_PROXY"), 5, "8080", iv_num, true,true);
    JCheckBox cetf_proxy_cb = cetf_proxy.getJCheckBox();
    ConfTextField cetf_proxy_ctf = cetf_proxy.getConfTextField();
    cetf_proxy_cb.setToolTipText(Xlate.get("WebProxyToolTip"));
    cetf_proxy_ctf.setToolTipText(Xlate.get("WebProxyToolTip"));
    JLabel proxy_port = new JLabel(Xlate.get("PP_PORT"));
    lsp.add(cetf_proxy_cb); lsp.add(cetf_proxy_ctf); lsp.add(proxy_port);
    gbl_lsp.setConstraints(cetf_proxy_cb, new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(proxy_port, new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(cetf_proxy_ctf, new GridBagConstraints(x, y, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    // ==== </web proxy enable + port> ====

    // ==== <flatten bursts> ====
    x = 8;
    cef_bursts = new ConfEnableField(emsgui, Config.FLATTEN_BURSTS,true);
    // TODO: this text has no layout either
    JLabel cef_bursts_text = new JLabel(Xlate.get("PP_FLATTEN_BURSTS"));
    cef_bursts_text.setToolTipText(Xlate.get("FlattenBurstsToolTip"));
    lsp.add(cef_bursts); lsp.add(cef_bursts_text);
    gbl_lsp.setConstraints(cef_bursts,new GridBagConstraints(x++, y, 1, 1, 0, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
    gbl_lsp.setConstraints(cef_bursts_text, new GridBagConstraints(x++,y,1,1,0.0,0.0, GridBagConstraints.LINE_START,GridBagConstraints.NONE, insets, 0, 0));
    // ==== </flatten bursts> ====

    cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
    cef_openvpn_udp_previous = cef_openvpn_udp.isSelected();
    // The UDP checkbox can only be changed while OpenVPN is available and switched off. Example:
    // OpenVPN checked gives true && false, so UDP is disabled; OpenVPN unchecked on a system with
    // OpenVPN gives true && true, so it is enabled.
    cef_openvpn_udp.setEnabled(OpenVPN.isAvailable() && (cetf_openvpn_cb_previous == false));
    ChangeListener coc_changed = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Only a real change of selection passes this check; arm, press and rollover events leave
        // isSelected unchanged and are ignored.
        if (cetf_openvpn_cb_previous != cetf_openvpn_cb.isSelected())
        {
          cetf_openvpn_cb_previous = cetf_openvpn_cb.isSelected();
          cef_openvpn_udp.setEnabled(OpenVPN.isAvailable() && (cetf_openvpn_cb_previous == false));
        }
      }
    };
    cetf_openvpn_cb.addChangeListener(coc_changed);

    // Flatten bursts
    cef_bursts_previous = cef_bursts.isSelected();
    ChangeListener cb_changed = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (cef_bursts_previous != cef_bursts.isSelected())
        {
          cef_bursts_previous = cef_bursts.isSelected();
          // With no connection, emsgui.ems.c is null; casting null succeeds, so the null check
          // below skips the server notification. The checkbox itself still keeps the new state.
          Connection c = emsgui.ems.c;
          EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
          if (sc != null)
          {
            EMSC_SC emsc_sc = sc.getSC();
            emsc_sc.sendConfigParameter("flatten_bursts", cef_bursts_previous); // notify the server of the new setting
          }
        }

      }
    };
    cef_bursts.addChangeListener(cb_changed);

    // local authentication button, spanning both rows
    b_auth = new JButton(Xlate.get("CLA_BUTTON_LOCAL_AUTH"));
    lsp.add(b_auth);
    gbl_lsp.setConstraints(b_auth, new GridBagConstraints(offs_button, 0, 1, 2, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

    ActionListener b_auth_pressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        configureLocalAuthentication();
      }
    };
    b_auth.addActionListener(b_auth_pressed);
  }

  /**
   * The button is disabled before the dialog opens and re-enabled only by the dialog's closing
   * callback. This keeps a second local-authentication dialog from being opened while one is
   * showing.
   */
  void configureLocalAuthentication()
  {
    b_auth.setEnabled(false);
    ConfLocalAuth cla = new ConfLocalAuth(this.emsgui, new Closing(){
        @Override
        public void closing(Window w)
        {
          b_auth.setEnabled(true);
        }
      });
    // init() runs before setVisible so the dialog is fully built before it is shown.
    cla.init();
    cla.setVisible(true);
  }

  /**
   * The proxy icon is active only when the web proxy is checked and the old proxy implementation
   * is not selected. Example: proxy on and old proxy off gives enabled; proxy on and old proxy on
   * gives disabled.
   */
  private void adjustProxySettingsIcon()
  {
    JCheckBox cetf_proxy_cb = cetf_proxy.getJCheckBox();
    cetf_proxy_icon.setEnabled(cetf_proxy_cb.isSelected() && (cef_old_proxy.isSelected() == false));
  }

  /**
   * Keeps the relay icon's enabled state in step with the relay checkbox.
   */
  private void adjustRelayForOthersSettingsIcon()
  {
    cef_relay_icon.setEnabled(cef_relay.isSelected());
  }

  /**
   * Fills the CENTER of the panel with a titled table and a column of Add, Remove and Edit buttons
   * on the line-end side. The panel's preferred and maximum sizes are 630 by 130 after scaling.
   */
  void setupPortForwards()
  {
    JPanel pfp = new JPanel(new BorderLayout());
    pfp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pfp.setBorder(new TitledBorder(Xlate.get("PP_LOCAL_PORT_FORWARDS")));
    add(pfp, BorderLayout.CENTER);
    pfp.setMaximumSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(130)));
    pfp.setPreferredSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(130)));

    Box buttonbox = Box.createVerticalBox();
      buttonbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pfp.add(buttonbox, BorderLayout.LINE_END);

    pf_add = new JButton(Xlate.get("BUTTON_ADD"));
    buttonbox.add(pf_add);
    ActionListener addpfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        addPortForward();
      }
    };
    pf_add.addActionListener(addpfPressed);

    pf_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
    buttonbox.add(pf_remove);
    ActionListener rmpfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        removePortForward();
      }
    };
    pf_remove.addActionListener(rmpfPressed);
    pf_remove.setEnabled(false);

    pf_edit = new JButton(Xlate.get("BUTTON_EDIT"));
    buttonbox.add(pf_edit);
    ActionListener editpfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        editPortForward();
      }
    };
    pf_edit.addActionListener(editpfPressed);

    // The model loads its rows from emsgui.ems.newConfig, the same configuration that update()
    // reloads from later.
    pf_tm = new PortForwardsTableModel(this.emsgui);
    pf_tm.start(emsgui.ems.newConfig);
    pf_t = new JTable(pf_tm);
    pf_t.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pf_t.setColumnSelectionAllowed(false);
    pf_t.setRowSelectionAllowed(true);
    // The default row height is scaled so rows grow with the UI scale factor, matching the scaled
    // column widths below.
    pf_t.setRowHeight(emsgui.scaler.scale(pf_t.getRowHeight()));
    TableColumn column;
    // The three columns get preferred widths of 60, 300 and 60 before scaling, which gives most of
    // the 630 width to the middle column.
    column = pf_t.getColumnModel().getColumn(0);
    column.setPreferredWidth(emsgui.scaler.scale(60));
    column = pf_t.getColumnModel().getColumn(1);
    column.setPreferredWidth(emsgui.scaler.scale(300));
    column = pf_t.getColumnModel().getColumn(2);
    column.setPreferredWidth(emsgui.scaler.scale(60));

    pf_jsp = new JScrollPane(pf_t);
    pf_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    pf_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pfp.add(pf_jsp, BorderLayout.CENTER);

    ListSelectionListener lsl = new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent lsl)
      {
        pfp_setButtons();
      }
    };
    pf_t.getSelectionModel().addListSelectionListener(lsl);

    // Sets the starting state. With nothing selected and no dialog open, only Add is enabled.
    pfp_setButtons();
  }

  /**
   * Edit needs exactly one selected row, Remove one or more, and every button needs no dialog
   * open. Example: three rows selected and no dialog gives Remove enabled and Edit disabled; while
   * a dialog is open all three are disabled.
   */
  void pfp_setButtons()
  {
    int rows = pf_t.getSelectedRowCount();
    if (rows==1 && epf==null) pf_edit.setEnabled(true);
    else pf_edit.setEnabled(false);
    if (rows>0 && epf==null) pf_remove.setEnabled(true);
    else pf_remove.setEnabled(false);
    if (epf==null) pf_add.setEnabled(true);
    else pf_add.setEnabled(false);
  }

  /**
   * Index -1 tells closing() to append the result as a new row instead of replacing one.
   */
  void addPortForward()
  {
    pf = new PortForward();
    cepf_index = -1;
    _editPortForward();
  }

  /**
   * Each selected entry's local port is released through emsgui before the rows are removed. After
   * removeRows the indices would no longer point at those entries.
   */
  void removePortForward()
  {
    int rows[] = pf_t.getSelectedRows();

    for (int i=0;i<rows.length; i++)
    {
      PortForward this_pf = pf_tm.getPortForward(rows[i]);
      emsgui.deactivatePort(this_pf.localport);
    }

    pf_tm.removeRows(rows);

    // should always be true - something has to be removed
    if (pf_tm.updateConfig()) Main.saveConfigTask.run();
  }

  /**
   * Edit is enabled only with exactly one row selected, so getSelectedRow returns that row. The
   * current local port is remembered because the dialog may change it.
   */
  void editPortForward()
  {
    cepf_index = pf_t.getSelectedRow();
    pf = pf_tm.getPortForward(cepf_index);
    pf_oldport=pf.localport;
    _editPortForward();
  }

  /**
   * epf is set before pfp_setButtons runs so that the buttons are disabled for as long as the
   * dialog is open. pf being null ends the call with no dialog.
   */
  void _editPortForward()
  {
    if (pf==null) return;
    epf = new ConfEditPortForward(pf, this, emsgui);
    pfp_setButtons();
    epf.setVisible(true);
  }

  /**
   * An entry whose local port is still 0 is rejected and never added, activated or saved.
   */
  boolean validPortForward(PortForward pf)
  {
    if (pf.localport==0) return false;
    return true;
  }

  // This is called back when one of the edit dialogs is closed
  public void closing(Window closing)
  {
    // If we got here, one of the ConfEdit dialogs was closed.  Perhaps the user made changes.
    // If so, they will be saved here and the main config written.
    if (closing==epf)
    {
      if (epf.accepted)
      {
        pf = epf.pf;
        if (validPortForward(pf))
        {
          // On edit, the old port is released first and the edited entry is then activated.
          // Example: changing a forward from 8000 to 8001 deactivates 8000, replaces the row and
          // activates 8001.
          if (cepf_index<0)
            pf_tm.addPortForward(pf);
          else
          {
            emsgui.deactivatePort(pf_oldport);
            pf_tm.updatePortForward(pf, cepf_index);
          }
          emsgui.activatePortForward(pf);

          if (pf_tm.updateConfig()) Main.saveConfigTask.run();
        }
      }
      epf = null;
      pfp_setButtons();
    }
    else if (closing==esf)
    {
      if (esf.accepted)
      {
        sf = esf.sf;
        // Same cycle as port forwards: a new SIP entry is appended, while an edited one first
        // releases sf_oldport. Both paths then activate the entry and save if the model reports a
        // change.
        if (validSIPForward(sf))
        {
          if (cesf_index<0)
          {
            sf_tm.addSIPForward(sf);
            emsgui.activateSIPForward(sf);
            if (sf_tm.updateConfig()) Main.saveConfigTask.run();
          }
          else
          {
            emsgui.deactivatePort(sf_oldport);
            sf_tm.updateSIPForward(sf, cesf_index);
            emsgui.activateSIPForward(sf);
            if (sf_tm.updateConfig()) Main.saveConfigTask.run();
          }
        }
      }
      esf = null;
      sfp_setButtons();
    }
    else if (closing==epa)
    {
      if (epa.accepted)
      {
        pa = epa.pa;
        // Server port forwards are only stored in the configuration; no local port is activated.
        // The save runs whether or not updateConfig reports a change.
        if (validPortAccept(pa))
        {
          if (cepa_index<0) pa_tm.addPortAccept(pa);
          else pa_tm.updatePortAccept(pa, cepa_index);

          pa_tm.updateConfig();
          Main.saveConfigTask.run();
        }
      }
      epa = null;
      pap_setButtons();
    }
  }

  /**
   * Builds the server port forward panel at 630 by 130 after scaling. It comes below the SIP panel
   * because it is added to southbox second.
   */
  void setupPortAccepts()
  {
    JPanel pap = new JPanel(new BorderLayout());
    pap.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pap.setBorder(new TitledBorder(Xlate.get("PP_SERVER_PORT_FORWARDS")));
    southbox.add(pap, BorderLayout.PAGE_END);
    pap.setMaximumSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(130)));
    pap.setPreferredSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(130)));

    Box buttonbox = Box.createVerticalBox();
      buttonbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pap.add(buttonbox, BorderLayout.LINE_END);

    pa_add = new JButton(Xlate.get("BUTTON_ADD"));
    buttonbox.add(pa_add);
    ActionListener addpaPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        addPortAccept();
      }
    };
    pa_add.addActionListener(addpaPressed);

    pa_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
    buttonbox.add(pa_remove);
    ActionListener rmpaPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        removePortAccept();
      }
    };
    pa_remove.addActionListener(rmpaPressed);
    pa_remove.setEnabled(false);

    pa_edit = new JButton(Xlate.get("BUTTON_EDIT"));
    buttonbox.add(pa_edit);
    ActionListener editpaPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        editPortAccept();
      }
    };
    pa_edit.addActionListener(editpaPressed);

    pa_tm = new PortAcceptsTableModel(this.emsgui);
    // Loads the initial rows from emsgui.ems.newConfig, the same source update() reloads from.
    pa_tm.start(emsgui.ems.newConfig);
    pa_t = new JTable(pa_tm);
    pa_t.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    pa_t.setColumnSelectionAllowed(false);
    pa_t.setRowSelectionAllowed(true);
    pa_t.setRowHeight(emsgui.scaler.scale(pa_t.getRowHeight()));
    TableColumn column;
    column = pa_t.getColumnModel().getColumn(0);
    column.setPreferredWidth(emsgui.scaler.scale(60));
    column = pa_t.getColumnModel().getColumn(1);
    column.setPreferredWidth(emsgui.scaler.scale(300));
    column = pa_t.getColumnModel().getColumn(2);
    column.setPreferredWidth(emsgui.scaler.scale(60));

    pa_jsp = new JScrollPane(pa_t);
    pa_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    pa_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pap.add(pa_jsp, BorderLayout.CENTER);

    ListSelectionListener lslpa = new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent lsl)
      {
        pap_setButtons();
      }
    };
    pa_t.getSelectionModel().addListSelectionListener(lslpa);

    pap_setButtons();
  }

  /**
   * Same rules as pfp_setButtons, applied to the server port forward table and its dialog epa.
   */
  void pap_setButtons()
  {
    int rows = pa_t.getSelectedRowCount();
    if (rows==1 && epa==null) pa_edit.setEnabled(true);
    else pa_edit.setEnabled(false);
    if (rows>0 && epa==null) pa_remove.setEnabled(true);
    else pa_remove.setEnabled(false);
    if (epa==null) pa_add.setEnabled(true);
    else pa_add.setEnabled(false);
  }

  /**
   * A fresh entry with index -1 makes closing() append instead of replace.
   */
  void addPortAccept()
  {
    pa = new PortAccept();
    cepa_index = -1;
    _editPortAccept();
  }

  /**
   * No ports are released here, unlike the other two tables, because server forwards never
   * activate a local port. The save runs unconditionally.
   */
  void removePortAccept()
  {
    int rows[] = pa_t.getSelectedRows();
    pa_tm.removeRows(rows);
    pa_tm.updateConfig();
    Main.saveConfigTask.run();
  }

  /**
   * No old port is kept, because closing() never deactivates anything for server forwards.
   */
  void editPortAccept()
  {
    cepa_index = pa_t.getSelectedRow();
    pa = pa_tm.getPortAccept(cepa_index);
    _editPortAccept();
  }

  /**
   * epa is assigned before pap_setButtons so the server-forward buttons are disabled while the
   * dialog is open.
   */
  void _editPortAccept()
  {
    if (pa==null) return;
    epa = new ConfEditPortAccept(pa, this, emsgui);
    pap_setButtons();
    epa.setVisible(true);
  }

  /**
   * Both the remote and the local port must be nonzero; an entry missing either one is discarded
   * in closing().
   */
  boolean validPortAccept(PortAccept pa)
  {
    if (pa.remoteport==0) return false;
    if (pa.localport==0) return false;
    return true;
  }

  // Start of SIP forward support...
  void setupSIPPorts()
  {
    JPanel sfp = new JPanel(new BorderLayout());
    sfp.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    sfp.setBorder(new TitledBorder(Xlate.get("PP_SIP_FORWARDS")));
    southbox.add(sfp, BorderLayout.PAGE_START); // top of south box
    sfp.setMaximumSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(110)));
    sfp.setPreferredSize(new Dimension(emsgui.scaler.scale(630), emsgui.scaler.scale(110)));

    Box buttonbox = Box.createVerticalBox();
      buttonbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    sfp.add(buttonbox, BorderLayout.LINE_END);

    sf_add = new JButton(Xlate.get("BUTTON_ADD"));
    buttonbox.add(sf_add);
    ActionListener addsfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        addSIPForward();
      }
    };
    sf_add.addActionListener(addsfPressed);

    sf_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
    buttonbox.add(sf_remove);
    ActionListener rmsfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        removeSIPForward();
      }
    };
    sf_remove.addActionListener(rmsfPressed);
    sf_remove.setEnabled(false);

    sf_edit = new JButton(Xlate.get("BUTTON_EDIT"));
    buttonbox.add(sf_edit);
    ActionListener editsfPressed = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        editSIPForward();
      }
    };
    sf_edit.addActionListener(editsfPressed);

    sf_tm = new SIPForwardsTableModel(this.emsgui);
    // Loads the initial rows from emsgui.ems.newConfig.
    sf_tm.start(emsgui.ems.newConfig);
    sf_t = new JTable(sf_tm);
    sf_t.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
    sf_t.setColumnSelectionAllowed(false);
    sf_t.setRowSelectionAllowed(true);
    sf_t.setRowHeight(emsgui.scaler.scale(sf_t.getRowHeight()));
    TableColumn column;
    column = sf_t.getColumnModel().getColumn(0);
    column.setPreferredWidth(emsgui.scaler.scale(60));
    column = sf_t.getColumnModel().getColumn(1);
    column.setPreferredWidth(emsgui.scaler.scale(300));
    column = sf_t.getColumnModel().getColumn(2);
    column.setPreferredWidth(emsgui.scaler.scale(60));

    sf_jsp = new JScrollPane(sf_t);
    sf_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    sf_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    sfp.add(sf_jsp, BorderLayout.CENTER);

    ListSelectionListener lsl = new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent lsl)
      {
        sfp_setButtons();
      }
    };
    sf_t.getSelectionModel().addListSelectionListener(lsl);

    sfp_setButtons();
  }

  /**
   * Same rules as pfp_setButtons, applied to the SIP table and its dialog esf.
   */
  void sfp_setButtons()
  {
    int rows = sf_t.getSelectedRowCount();
    if (rows==1 && esf==null) sf_edit.setEnabled(true);
    else sf_edit.setEnabled(false);
    if (rows>0 && esf==null) sf_remove.setEnabled(true);
    else sf_remove.setEnabled(false);
    if (esf==null) sf_add.setEnabled(true);
    else sf_add.setEnabled(false);
  }

  void addSIPForward()
  {
    sf = new SIPForward();
    cesf_index = -1;
    _editSIPForward();
  }

  /**
   * Releases each selected entry's local port before removing the rows, because the indices stop
   * matching once the rows are gone.
   */
  void removeSIPForward()
  {
    int rows[] = sf_t.getSelectedRows();

    for (int i=0;i<rows.length; i++)
    {
      SIPForward this_sf = sf_tm.getSIPForward(rows[i]);
      emsgui.deactivatePort(this_sf.localport);
    }

    sf_tm.removeRows(rows);

    // should always evaluate to true - there was something to be removed
    if (sf_tm.updateConfig()) Main.saveConfigTask.run();
  }

  /**
   * Remembers the local port before editing so closing() can release it if the dialog changes it.
   */
  void editSIPForward()
  {
    cesf_index = sf_t.getSelectedRow();
    sf = sf_tm.getSIPForward(cesf_index);
    sf_oldport=sf.localport;
    _editSIPForward();
  }

  /**
   * esf is set before sfp_setButtons so the SIP buttons stay disabled while the dialog is open.
   */
  void _editSIPForward()
  {
    if (sf==null) return;
    esf = new ConfEditSIPForward(sf, this, emsgui);
    sfp_setButtons();
    esf.setVisible(true);
  }

  /**
   * A SIP entry needs both a nonzero local port and a nonzero remote port.
   */
  boolean validSIPForward(SIPForward sf)
  {
    if (sf.localport==0 || sf.remoteport==0) return false;
    return true;
  }

  /**
   * Reloads every toggle and table from the current configuration. cef_old_proxy is refreshed only
   * if it has been created. The three models reread emsgui.ems.newConfig, so this must run after
   * start() has created them.
   */
  public void update()
  {
    cetf_socks.refresh();
    cetf_proxy.refresh();
    if (cef_old_proxy!=null) cef_old_proxy.refresh();
    cetf_openvpn.refresh();
    cef_openvpn_udp.refresh();
    cef_relay.refresh();
    cef_bursts.refresh();
    pf_tm.updateFromConfig(emsgui.ems.newConfig);
    pa_tm.updateFromConfig(emsgui.ems.newConfig);
    sf_tm.updateFromConfig(emsgui.ems.newConfig);
  }
}
