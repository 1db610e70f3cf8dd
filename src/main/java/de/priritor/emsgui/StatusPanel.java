/*
 * Builds and drives the main status tab: a connection table, a row of action buttons with a state
 * icon, and upload and download bandwidth meters, and keeps them in step with the connection. The
 * constructor only stores the EMSGUI, so start() must run once before any other method, since they
 * all touch widgets it creates. Connection events arrive through connectionStateChanged,
 * receivedProfile and connectionStatisticsUpdated. The last of these splits its refresh into three
 * hints that runq_run hands to separate updaters. After each change, setButtons works out which
 * buttons are enabled from the shared connection, the open config window and whether the config is
 * complete.
 */
package de.priritor.emsgui;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.emsc.Config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

public class StatusPanel extends JPanel implements ConnectionStatisticsListener, Closing, Runq_Runnable {
    EMSGUI emsgui;
    
    JPanel sp2;
    StatusPanelTableModel2 sptm2;
    public JButton b_start;
    JButton b_restart;
    JButton b_configure;
    JButton b_exit;
    
    /**
     * Upload (true) and download (false) meters; they stay null until start() creates them, and
     * the null checks further down rely on that.
     */
    BandwidthPanel bu, bd;
    
    ImageIcon ii_vpn;
    ImageIcon ii_go;
    ImageIcon ii_failing;
    ImageIcon ii_nogo;
    JLabel indicator;
    
    /**
     * Last state shown by setConnectionIndicator: 0 means no connection, 1 a connection that is
     * inactive or has no profile, 2 active with a profile, 3 the same with OpenVPN connected.
     * Starting at -1 forces the first call to set an icon.
     */
    int lastConnectionState = -1;
    
    
    /*
     * 0 -> no
     * 1 -> failing
     * 2 -> green
     * 3 -> VPN
     */
    
    
    
    ConfWindow confwindow;
    /**
     * Set when start() opens the setup wizard; closing() compares the closing window against it.
     */
    Wizard wizard;
    
    /**
     * Backing fields for the Runq_Runnable accessors below; this class touches them only there.
     */
    int runq_state;
    String runq_name;
    
    
    public StatusPanel(EMSGUI e) {
        super(new BorderLayout());
        emsgui = e;
    }
    
    
    
    /**
     * Builds the panel in a required order. The statistics model and sp2 must exist before the
     * first connectionStatisticsUpdated(), whose table updater uses both. All four buttons must
     * exist before setButtons(), which enables or disables each of them. The meters are built
     * last, which is why the bandwidth updater checks bu and bd for null.
     */
    public void start() {
        applyComponentOrientation(emsgui.co);
        
        Box topbox = Box.createVerticalBox();
        topbox.setComponentOrientation(emsgui.co);
        add(topbox, BorderLayout.PAGE_START);
        
        sp2 = new JPanel(new BorderLayout());
        sp2.setComponentOrientation(emsgui.co);
        
        sp2.setBorder(new TitledBorder(
            emsgui.xl.get("Connection")
        ));
        
        sptm2 = new StatusPanelTableModel2(emsgui);
        sptm2.start();
        // Fires the first refresh of table, meters and profile panel and registers this panel as a
        // statistics listener while bu and bd are still null.
        connectionStatisticsUpdated();
        final JTable spt2 = new JTable(sptm2);
        spt2.setComponentOrientation(emsgui.co);
        
        TableColumn column = spt2.getColumnModel().getColumn(0);
        column.setPreferredWidth(200);
        column = spt2.getColumnModel().getColumn(1);
        column.setPreferredWidth(300);
        sp2.add(spt2, BorderLayout.CENTER); 
        topbox.add(sp2);
        
        Insets insets = new Insets(3,3,3,3);
        
        final GridBagLayout gbl = new GridBagLayout(); 
        final JPanel sp3 = new JPanel(gbl);
        sp3.setComponentOrientation(emsgui.co);
        topbox.add(sp3);
        sp3.setBorder(new TitledBorder(
            emsgui.xl.get("Actions")
        ));
        Box buttonbox = new Box(BoxLayout.LINE_AXIS);
        buttonbox.setComponentOrientation(emsgui.co);
        sp3.add(buttonbox);
        // The button row sits in column 0 and takes all extra width (weightx 1, horizontal fill),
        // while the indicator in column 1 keeps its own size.
        gbl.setConstraints(buttonbox, new GridBagConstraints(
            0, 0, 1, 1, 1D, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            insets, 0, 0
        ));
        
        b_configure = new JButton(
            emsgui.xl.get("Configure")
        );
        buttonbox.add(b_configure);
        ActionListener configurePressed = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                emsgui.ems.not_idle();
                configure(false);
            }
        };
        b_configure.addActionListener(configurePressed);
        
        
        // Text starts empty; setConnButtonState later sets Start or Stop from the connection
        // state.
        b_start = new JButton("");
        buttonbox.add(b_start);
        ActionListener startPressed = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startStopConnection();
            }
        };
        b_start.addActionListener(startPressed);
        
        b_restart = new JButton(
            emsgui.xl.get("RestartConnection")
        );
        buttonbox.add(b_restart);
        ActionListener restartPressed = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restartConnection();
            }
        };
        b_restart.addActionListener(restartPressed);
        
        b_exit = new JButton(
            emsgui.xl.get("Exit")
        );
        setExitButtonState();
        buttonbox.add(b_exit);
        ActionListener exitPressed = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        b_exit.addActionListener(exitPressed);
        
        // Runs only once b_configure, b_start, b_restart and b_exit all exist, because it sets the
        // enabled state of every one of them.
        setButtons();
        
        
        
        indicator = new JLabel();
        ii_vpn = new ImageIcon(getClass().getResource("image_vpn.png"));
        ii_go = new ImageIcon(getClass().getResource("image_go.png"));
        ii_failing = new ImageIcon(getClass().getResource("image_failing.png"));
        ii_nogo = new ImageIcon(getClass().getResource("image_nogo.png"));
        // Needs the four icons loaded above. Because lastConnectionState is -1, this first call
        // always sets an icon, updates the tray icon and runs setButtons again.
        setConnectionIndicator();
        sp3.add(indicator);
        gbl.setConstraints(indicator, new GridBagConstraints(
            1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
            insets, 0, 0
        ));
        
        JPanel sp4 = new JPanel();
        sp4.setComponentOrientation(emsgui.co);
        Box bwbox = new Box(BoxLayout.LINE_AXIS);
        bwbox.setComponentOrientation(emsgui.co);
        bu = new BandwidthPanel(emsgui, true);
        bwbox.add(bu);
        bd = new BandwidthPanel(emsgui, false);
        bwbox.add(bd);
        sp4.add(bwbox);
        add(sp4, BorderLayout.PAGE_END);
        
        // Opens the wizard at its welcome stage when credentials, tunnel host, port or protocol
        // are missing, unless the nowizard argument is true; clargs must hold a Boolean under that
        // key.
        if (configIncomplete() && ! ((Boolean) emsgui.clargs.get("nowizard")).booleanValue() ) {
            wizard = new Wizard(emsgui, this, emsgui.ems.config);
            wizard.setVisible(true);
            wizard.setEnabled(true);
            wizard.start(Wizard.STAGE_WELCOME);
        }
    }


    /**
     * Toggles the connection: with none it starts one; otherwise it asks for confirmation only
     * when streams are open, then stops. Only an explicit Cancel aborts, so closing the dialog
     * returns CLOSED_OPTION and the stop goes ahead. Unless cancelled, it then refreshes the
     * indicator, buttons and table.
     */
    public void startStopConnection() {
        if (emsgui.ems.c == null) {
            emsgui.startConnection();
        } else {
            int streams = emsgui.ems.c.getNumOfStreams();
            if (streams > 0) {
                String title = emsgui.xl.get("YourFreedom");
                String message = emsgui.xl.get("OpenStreams", new Integer(streams));
                int reply = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION);
                if (reply == JOptionPane.CANCEL_OPTION) return;
            }
            emsgui.stopConnection("stop button pressed");
        }
        setConnectionIndicator();
        setButtons();
        sp2.repaint();
    }
    
    
    public void restartConnection() {
        // Does nothing without a connection, which matches b_restart being disabled then.
        if (emsgui.ems.c != null) emsgui.restartConnection();
    }
    
    
    /**
     * Works out the state cs from the shared connection. For example, an active connection with a
     * profile gives 2, or 3 if the openvpn object exists and reports connected, while an inactive
     * connection or one without a profile gives 1. Icon, tray icon and buttons change only when cs
     * differs from lastConnectionState, so repeated calls in the same state do nothing, and
     * pester() runs once per move into state 0.
     */
    public void setConnectionIndicator() {
        int cs = 0;
        Connection c = emsgui.ems.c; 
        if (c != null) {
            if (c.isActive() && c.getProfile() != null) {
                if (emsgui.ems.openvpn != null && emsgui.ems.openvpn.connected) {
                    cs = 3;
                } else {
                    cs = 2;
                }
            } else {
                cs = 1;
            }
        } else {
            cs = 0;
        }
        if (cs != lastConnectionState) {
            switch (cs) {
            case 0:
                indicator.setIcon(ii_nogo);
                emsgui.pester();
                break;
            case 1:
                indicator.setIcon(ii_failing);
                break;
            case 2:
                indicator.setIcon(ii_go);
                break;
            case 3:
                indicator.setIcon(ii_vpn);
                break;
            }
            lastConnectionState = cs;
            emsgui.setTrayIcon(cs);
            setButtons();
        }
    }
    
    
    /**
     * Refreshes indicator and buttons, starts both bandwidth monitors when a connection exists and
     * stops them otherwise, then refreshes statistics. That refresh also re-registers the listener
     * on the current statistics object.
     */
    public void connectionStateChanged() {
        setConnectionIndicator();
        setButtons();
        sp2.repaint();
        if (emsgui.ems.c != null) {
            bu.bm_start();
            bd.bm_start();
        } else {
            bu.bm_stop();
            bd.bm_stop();
        }
        connectionStatisticsUpdated();
    }
    
    /**
     * Once a profile arrives, each meter sends its setting and then recomputes its maximum.
     */
    public void receivedProfile() {
        bu.sendSetting();
        bd.sendSetting();
        bu.updateMaximumValue();
        bd.updateMaximumValue();
    }
    
    
    
    
    
    /**
     * Configuring is allowed only while disconnected and with no config window open; the
     * context_configure item, when present, mirrors the button.
     */
    void setConfButtonState() {
        if (emsgui.ems.c == null && confwindow == null) {
            b_configure.setEnabled(true);
            if (emsgui.context_configure != null)
                emsgui.context_configure.setEnabled(true);
        } else {
            b_configure.setEnabled(false);
            if (emsgui.context_configure != null)
                emsgui.context_configure.setEnabled(false);
        }
    }

    
    /**
     * Start/Stop is enabled only when no config window is open, the config is complete and
     * emsgui.tt is null. Its label follows the connection: Stop while one exists, Start otherwise.
     * Restart is enabled only while a connection exists.
     */
    void setConnButtonState() {   
        if (confwindow == null && ! configIncomplete() && emsgui.tt == null) {
            b_start.setEnabled(true);
            if (emsgui.context_connect != null)
                emsgui.context_connect.setEnabled(true);
        } else {
            b_start.setEnabled(false);
            if (emsgui.context_connect != null)
                emsgui.context_connect.setEnabled(false);
        }
        
        String text;
        if (emsgui.ems.c != null) {
            text = emsgui.xl.get("StopConnection");
            b_restart.setEnabled(true);
        } else {
            text = emsgui.xl.get("StartConnection");
            b_restart.setEnabled(false);
        }
        b_start.setText(text);
        if (emsgui.context_connect != null) 
            emsgui.context_connect.setText(text);
    }

    
    /**
     * Exit is allowed only while disconnected and with no config window open; context_exit, when
     * present, mirrors the button.
     */
    void setExitButtonState() {
        if (confwindow == null && emsgui.ems.c == null) {
            b_exit.setEnabled(true);
            if (emsgui.context_exit != null)
                emsgui.context_exit.setEnabled(true);
        } else {
            b_exit.setEnabled(false);
            if (emsgui.context_exit != null)
                emsgui.context_exit.setEnabled(false);
        }
    }

    
    /**
     * Single place that recomputes all three button groups; call it after any change to the
     * connection, confwindow or the config.
     */
    void setButtons() {
        setConfButtonState();
        setConnButtonState();
        setExitButtonState();
    }



    public int getRunqState() {return runq_state;}
    public void setRunqState(int state) {runq_state = state;}
    public void runq_setName(String name) {runq_name = name;}
    public String runq_getName() {return runq_name;}
    /**
     * Dispatches the hints fired by connectionStatisticsUpdated: 1 refreshes the table, 2 the
     * meters, 3 the profile panel; any other hint is ignored.
     */
    public void runq_run(int hint) {
        switch (hint) {
        case 1:
            _connectionStatisticsUpdated_1();
            break;
        case 2:
            _connectionStatisticsUpdated_2();
            break;
        case 3:
            _connectionStatisticsUpdated_3();
            break;
        }
    }
    
    /**
     * Passes this panel to TimeOuterFirer three times with hints 1 to 3, so each refresh reaches
     * runq_run as its own job. A nonzero count of open streams marks the ems as not idle. Each
     * call also re-adds the panel as a listener on whatever statistics object is current.
     */
    public void connectionStatisticsUpdated() {
        
        TimeOuterFirer.fire(this, 1);
        
        TimeOuterFirer.fire(this, 2);
        
        TimeOuterFirer.fire(this, 3);
        
        if (emsgui.ems.cs != null && emsgui.ems.cs.openStreams != 0) {
            emsgui.ems.not_idle();
        }

        if (emsgui.ems.cs != null)
            emsgui.ems.cs.addConnectionStatisticsListener(this);
    }
    
    private void _connectionStatisticsUpdated_1() {
        sptm2.update();
        sp2.repaint();
    }
    
    /**
     * bu and bd are still null during the first statistics refresh, which start() fires before
     * building them.
     */
    private void _connectionStatisticsUpdated_2() {
        if (emsgui.ems.cs != null && bu != null)
            bu.setCurrentBandwidth(emsgui.ems.cs.sendRate);
        if (emsgui.ems.cs != null && bd != null)
            bd.setCurrentBandwidth(emsgui.ems.cs.receiveRate);
    }

    private void _connectionStatisticsUpdated_3() {
        emsgui.updateProfilePanel();
    }
    
    
    /**
     * Opens at most one config window; while confwindow is set, further calls only mark the ems as
     * not idle. setButtons runs before the window is shown, so configure, start and exit are
     * already disabled while it is open.
     */
    public void configure(boolean fireUpWizard) {
        emsgui.ems.not_idle();
        if (confwindow == null) {
            confwindow = new ConfWindow(emsgui, this, fireUpWizard);
            setButtons();
            confwindow.setVisible(true);
        }
    }

    
    /**
     * Closing the config window clears confwindow, so configure can open a new one and the buttons
     * it blocked re-enable. Closing the wizard also refreshes the ports panel. Both cases
     * recompute buttons and reload the table values.
     */
    public void closing(Window w) {
        if (w == confwindow) {
            confwindow = null;
            setButtons();
            sptm2.update();
        } else if (w == wizard) {
            setButtons();
            sptm2.update();
            emsgui.updatePortsPanel();
        }    
    }

    
    public void serverInfoMayHaveChanged() {
        sptm2.update();
    }
    
    
    
    void exit() {
        emsgui.exit();
    }

    
    
    
    /**
     * Counts as incomplete when there is no config, when username, password or tunnel host is null
     * or empty, when tunnel port is 0, or when protocol is null. In that case setConnButtonState
     * keeps Start disabled and start() offers the wizard.
     */
    boolean configIncomplete() {
        Config c = emsgui.ems.config;
        if (c == null) return true;
        String username = c.getString("username");
        String password = c.getString("password");
        
        if (
            username == null || 
            username.equals("") ||
            password == null || 
            password.equals("") ||
            c.tunnelhost == null ||
            c.tunnelhost.equals("") ||
            c.tunnelport == 0 ||
            c.protocol == null
        ) return true;
        
        return false;
    }
    
    
    
    
    
    /**
     * Ignored until start() has created the upload meter.
     */
    public void reduceUplinkBandwidth(int bw_uplink) {
        if (bu != null)
            bu.reduceBandwidth(bw_uplink);
    }
    
    
    
}
