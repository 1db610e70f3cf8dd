/*
 * Builds a general-settings tab: a titled, vertically scrolling grid holding enable fields for
 * start minimized, no popups and, when remote control and a system tray are both present, hide
 * tray icon, plus a bandwidth-unit chooser placed to the right of them. updateConfig writes each
 * field back and ORs their change flags, and the hide-tray-icon branch also applies tray
 * visibility at once. refresh reloads the same fields; validateInput and closing have nothing to
 * do.
 */
package de.priritor.emsgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

public class ConfSettings extends JPanel implements Closing, BringToFront {

    EMSGUI emsgui;
    GridBagLayout gbl;
    JPanel serverpanel;
    JPanel connoptspanel;
    Insets insets;
    ConfEnableField cef_rm;
    ConfEnableField cef_np;
    /**
     * Stays null unless remote control and a system tray exist at construction; updateConfig and
     * refresh test it before use.
     */
    ConfEnableField cef_hti;
    ConfChooser cc_unit;    // bandwidth_unit
    ConfWindow parent;

    public ConfSettings(EMSGUI emsgui, ConfWindow parent) {
        this.emsgui = emsgui;
        this.parent = parent;

        gbl = new GridBagLayout();
        this.setLayout(gbl);
        // One-pixel padding shared by the outer cell and every inner cell.
        insets = new Insets(1, 1, 1, 1);

        GridBagLayout gbl2 = new GridBagLayout();
        connoptspanel = new JPanel(gbl2);
        // Horizontal scrolling is disabled, so the inner grid is squeezed to the viewport width
        // and only scrolls vertically.
        JScrollPane jsp = new JScrollPane();
        jsp.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        jsp.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setBorder(
                new TitledBorder(emsgui.xl.get("Settings")));
        jsp.setViewportView(connoptspanel);
        this.add(jsp);
        // Weights of 1.0 both ways with BOTH fill make the scroll pane take the whole tab.
        gbl.setConstraints(jsp,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.BOTH, insets, 0, 0));
        // Row counter for the left pair of columns (checkbox in column 0, label in column 1).
        int row = 0;
        cef_rm = new ConfEnableField(emsgui, "start_minimized");
        JLabel cef_rm_text = new JLabel(emsgui.xl.get("CS_SM"));
        cef_rm_text.setToolTipText(emsgui.xl.get("StartMinimizedToolTip"));
        connoptspanel.add(cef_rm);
        connoptspanel.add(cef_rm_text);
        // Without a system tray, both the start-minimized field and its label are greyed out, but
        // the field is still written back in updateConfig.
        if (!emsgui.hasSystray()) {
            cef_rm.setEnabled(false);
            cef_rm_text.setEnabled(false);
        }
        gbl2.setConstraints(cef_rm,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        gbl2.setConstraints(cef_rm_text,
                new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets, 0,
                                       0));
        ++row;

        cef_np = new ConfEnableField(emsgui, "dont_show_popups");
        JLabel cef_np_text = new JLabel(emsgui.xl.get("CS_NP"));
        cef_np_text.setToolTipText(emsgui.xl.get("NoPopUpsToolTip"));
        connoptspanel.add(cef_np);
        connoptspanel.add(cef_np_text);
        gbl2.setConstraints(cef_np,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        gbl2.setConstraints(cef_np_text,
                new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets, 0,
                                       0));
        row++;

        // The hide-tray-icon row exists only with both remote control and a tray. Otherwise
        // nothing is added here and row is not advanced.
        if (emsgui.remotecontrol != null && emsgui.hasSystray()) {
            cef_hti = new ConfEnableField(emsgui, "hide_tray_icon");
            JLabel cef_hti_text = new JLabel(emsgui.xl.get("CS_HTI"));
            cef_hti_text.setToolTipText(emsgui.xl.get("NoSystemTrayIcon"));
            connoptspanel.add(cef_hti);
            connoptspanel.add(cef_hti_text);
            gbl2.setConstraints(cef_hti,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.LINE_END,
                                           GridBagConstraints.NONE, insets, 0,
                                           0));
            gbl2.setConstraints(cef_hti_text,
                    new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.LINE_START,
                                           GridBagConstraints.HORIZONTAL,
                                           insets, 0, 0));
            row++;
        }

        // An empty label in column 2 of row 0, with weightx 1.0 and 5 pixels of internal padding,
        // takes all extra width. This keeps the checkbox columns at their natural width on the
        // left and the bandwidth columns on the right.
        JLabel spacer1 = new JLabel("");
        connoptspanel.add(spacer1);
        gbl2.setConstraints(spacer1,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL,
                                       insets, 5, 0));

        // row restarts at 0 because the bandwidth unit goes beside the checkboxes in columns 3 and
        // 4, not below them.
        row = 0;

        // bandwidth_unit
        String[] unit_options = {"bit/s", "Bytes/s"};
        String[] display = {emsgui.xl.get("CS_BWU_1"),
                            emsgui.xl.get("CS_BWU_2")};
        cc_unit = new ConfChooser(emsgui.ems.config, "bandwidth_unit",
                                  unit_options, display);
        JLabel cc_bwunit_text = new JLabel(emsgui.xl.get("CS_BWU"));
        cc_bwunit_text.setToolTipText(emsgui.xl.get("BandwidthUnitToolTip"));
        connoptspanel.add(cc_bwunit_text);
        connoptspanel.add(cc_unit);
        gbl2.setConstraints(cc_bwunit_text,
                new GridBagConstraints(3, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        gbl2.setConstraints(cc_unit,
                new GridBagConstraints(4, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.NONE, insets, 0, 0));
        row++;

        // Lays out the scroll pane again now that all rows have been added.
        jsp.revalidate();
    }

    public void closing(Window window) {
    }

    public boolean updateConfig() {
        boolean changed = false;
        changed |= cef_rm.updateConfig();
        changed |= cef_np.updateConfig();
        if (cef_hti != null) {
            changed |= cef_hti.updateConfig();
            // Tray visibility is applied from the value read back from the config rather than from
            // the field. It runs on every updateConfig call when the field exists, even if nothing
            // changed.
            emsgui.setSystemTrayIconVisible(!(emsgui.ems.config.getBoolean(
                    "hide_tray_icon")));
        }

        changed |= cc_unit.updateConfig();

        return changed;
    }

    public void refresh() {
        cef_rm.refresh();
        cef_np.refresh();
        if (cef_hti != null) {
            cef_hti.refresh();
        }
        cc_unit.refresh();
    }

    /**
     * Always returns false.
     */
    public boolean validateInput() {
        boolean wrong = false;
        // not needed in here
        return wrong;
    }

    public void bringToFront() {
        parent.setSelectedPane(this);
    }
}
