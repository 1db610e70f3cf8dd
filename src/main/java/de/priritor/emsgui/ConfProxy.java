/*
 * Builds a configuration tab with two titled groups of fields. The first covers a general proxy:
 * host, port, user, password, domain, type, authentication scheme and user agent. The second
 * covers an FTP proxy host and port. Every field is constructed with the shared config and a
 * parameter name, and the owning ConfWindow drives the tab through validateInput, updateConfig and
 * refresh. The wizard button disables this tab's button and the parent's wizard, save and cancel
 * buttons while a Wizard runs. The closing callback for that wizard window re-reads every field
 * from the config and enables the buttons again.
 */
package de.priritor.emsgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class ConfProxy extends JPanel implements Closing, BringToFront {

    /**
     * Source of translated label text through xl and of the shared config through ems.config,
     * which every field below reads and writes.
     */
    EMSGUI emsgui;
    Box box;
    Insets insets;
    ConfTextField ctf_ph;        // proxy host
    ConfTextField ctf_pp;        // proxyport
    ConfTextField ctf_pun;        // proxyuser
    ConfPasswordField ctf_ppw;        // proxypass
    ConfTextField ctf_pdo;        // proxydomain
    ConfTextField ctf_bt;        // useragent
    ConfChooser ctf_pt;        // proxytype
    ConfChooser ctf_pa;        // proxyauth
    ConfTextField ctf_fph;        // ftpproxy
    ConfTextField ctf_fpp;       // ftpproxyport
    JButton b_help2;
    /**
     * The Wizard most recently started from this tab; closing compares against it so that other
     * windows closing leave the buttons disabled.
     */
    Wizard wizardwindow;
    /**
     * Seven validators built with different flag combinations; several fields share one, e.g.
     * iv_text2 serves proxy host, proxy domain and FTP host, and iv_num2 serves both port fields.
     */
    InputValidator iv_text;
    InputValidator iv_text2;
    InputValidator iv_bt;
    InputValidator iv_textuser;
    InputValidator iv_textpass;
    InputValidator iv_num;
    InputValidator iv_num2;
    /**
     * Owning window whose wizard, sae and cancel buttons setButtons toggles and whose
     * setSelectedPane brings this tab forward.
     */
    ConfWindow parent;

    public ConfProxy(final EMSGUI emsgui, ConfWindow parent) {
        this.emsgui = emsgui;
        this.parent = parent;

        this.setLayout(new BorderLayout());
        iv_text = new InputValidator(emsgui, true, true, true, false, true);
        iv_text2 = new InputValidator(emsgui, true, true, true,
                false, false);
        iv_bt = new InputValidator(emsgui, true, true, false, false,
                false);
        iv_textuser = new InputValidator(emsgui, true, true, false,
                false, false);
        iv_textpass = new InputValidator(emsgui, false, false,
                false, false, false);
        iv_num = new InputValidator(emsgui, true, true, true, true, true);
        iv_num2 = new InputValidator(emsgui, true, true, true, true, false);
        // One shared 3-pixel padding object used for every cell of both grids.
        insets = new Insets(3, 3, 3, 3);

        // A vertical Box at PAGE_START keeps the two groups stacked at their preferred height at
        // the top of the tab instead of stretching to fill it.
        this.box = new Box(BoxLayout.Y_AXIS);
        this.add(box, BorderLayout.PAGE_START);

        GridBagLayout gbl3 = new GridBagLayout();
        JPanel proxypanel = new JPanel(gbl3);
        proxypanel.setBorder(new TitledBorder(
                emsgui.xl.get("CP_TITLE")));

        // proxyhost
        JLabel l_ph = new JLabel(emsgui.xl.get("CP_ADDR"));
        l_ph.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_ph);
        // Each setting takes one grid row: its label in column 0, right-aligned at LINE_END with
        // no fill, and its field in column 1 at LINE_START filling horizontally.
        gbl3.setConstraints(l_ph, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        ctf_ph = new ConfTextField(emsgui.ems.config, "proxyhost", 40,
                                   iv_text2);
        proxypanel.add(ctf_ph);
        // Only the host row gives column 1 a horizontal weight (0.8). GridBagLayout sizes a column
        // by its largest weight, so this one value lets every field in the column widen with the
        // panel.
        gbl3.setConstraints(ctf_ph, new GridBagConstraints(1, 0, 1, 1, 0.8,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, insets, 0, 0));

        // proxyport
        JLabel l_pp = new JLabel(emsgui.xl.get("CP_PORT"));
        l_pp.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_pp);
        gbl3.setConstraints(l_pp,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        // Five columns wide and checked by iv_num2, the same validator as the FTP port field.
        ctf_pp = new ConfTextField(emsgui.ems.config, "proxyport", 5, iv_num2);
        proxypanel.add(ctf_pp);
        gbl3.setConstraints(ctf_pp,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // proxyuser
        JLabel l_pun = new JLabel(emsgui.xl.get("CP_USER"));
        l_pun.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_pun);
        gbl3.setConstraints(l_pun,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        ctf_pun = new ConfTextField(emsgui.ems.config, "proxyuser", 20,
                iv_textuser);
        proxypanel.add(ctf_pun);
        gbl3.setConstraints(ctf_pun,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // proxypass
        JLabel l_ppw = new JLabel(emsgui.xl.get("CP_PASS"));
        l_ppw.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_ppw);
        gbl3.setConstraints(l_ppw,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        // A password field rather than a text field, bound to proxypass and checked by
        // iv_textpass, which is built with all five flags false.
        ctf_ppw = new ConfPasswordField(emsgui.ems.config, "proxypass",
                                        20, iv_textpass);
        proxypanel.add(ctf_ppw);
        gbl3.setConstraints(ctf_ppw,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // proxydomain
        JLabel l_pdo = new JLabel(emsgui.xl.get("CP_DOMAIN"));
        l_pdo.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_pdo);
        gbl3.setConstraints(l_pdo,
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        ctf_pdo = new ConfTextField(emsgui.ems.config, "proxydomain", 20,
                                    iv_text2);
        proxypanel.add(ctf_pdo);
        gbl3.setConstraints(ctf_pdo,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // proxytype
        JLabel l_pt = new JLabel(emsgui.xl.get("CP_TYPE"));
        l_pt.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_pt);
        gbl3.setConstraints(l_pt,
                new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        // The first array holds the literal strings handed to the chooser for the proxytype
        // parameter, and the second holds translated labels. Both list three entries in the same
        // order: HTTP/HTTPS, SOCKSv4, SOCKSv5.
        String[] proxy_options = {"HTTP/HTTPS", "SOCKSv4", "SOCKSv5"};
        String[] proxy_options_dis = {emsgui.xl.get("CP_TYPE_HTTP"),
                emsgui.xl.get("CP_TYPE_S4"),
                emsgui.xl.get("CP_TYPE_S5")};
        ctf_pt =
                new ConfChooser(emsgui.ems.config, "proxytype", proxy_options,
                                proxy_options_dis);
        proxypanel.add(ctf_pt);
        gbl3.setConstraints(ctf_pt,
                new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL,
                                       insets, 0, 0));

        // proxyauth
        JLabel l_pa = new JLabel(emsgui.xl.get("CP_AUTH"));
        l_pa.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_pa);
        gbl3.setConstraints(l_pa,
                new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        // Same pairing as the proxy type: three literal keys for the proxyauth parameter alongside
        // three translated labels in matching order.
        String[] keys = {"any or none", "basic or none", "NTLM or none"};
        String[] proxy_auths = {emsgui.xl.get("CP_AUTH_1"),
                               emsgui.xl.get("CP_AUTH_2"),
                               emsgui.xl.get("CP_AUTH_3")};
        ctf_pa =
                new ConfChooser(emsgui.ems.config, "proxyauth", keys,
                                proxy_auths);
        proxypanel.add(ctf_pa);
        gbl3.setConstraints(ctf_pa,
                new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                           GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                           insets, 0, 0));


        // useragent
        JLabel l_bt = new JLabel(emsgui.xl.get("CP_UA"));
        l_bt.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel.add(l_bt);
        gbl3.setConstraints(l_bt,
                new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        ctf_bt = new ConfTextField(emsgui.ems.config, "useragent", 20, iv_bt);
        proxypanel.add(ctf_bt);
        gbl3.setConstraints(ctf_bt,
                new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // The wizard button sits in column 2 of the same grid rather than in a row of its own.
        b_help2 = new JButton(emsgui.xl.get("CP_WIZARD"));
        proxypanel.add(b_help2);
        ActionListener help2Pressed = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clicking the button starts the wizard flow, which first disables the buttons.
                runServerWizard2();
            }
        };
        b_help2.addActionListener(help2Pressed);
        // gridheight 4 makes the button span rows 0 to 3, centred beside host, port, user and
        // password. Its weightx of 0.1 gives column 2 a small share of the extra width next to
        // column 1's 0.8.
        gbl3.setConstraints(b_help2,
                new GridBagConstraints(2, 0, 1, 4, 0.1, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE, insets, 0, 0));

        box.add(proxypanel);

        // The FTP proxy group is built the same way with its own GridBagLayout and reuses the
        // CP_ADDR and CP_PORT labels. As in the first grid, only its host row carries a weight
        // (0.8).
        GridBagLayout gbl4 = new GridBagLayout();
        JPanel proxypanel4 = new JPanel(gbl4);
        proxypanel4.setBorder(new TitledBorder(
                emsgui.xl.get("CP_FTPP")));
        // ftpproxy
        JLabel l_fph = new JLabel(emsgui.xl.get("CP_ADDR"));
        l_fph.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel4.add(l_fph);
        gbl4.setConstraints(l_fph,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        // Forty columns and iv_text2, matching the proxy host field above.
        ctf_fph = new ConfTextField(emsgui.ems.config, "ftpproxy", 40,
                                    iv_text2);
        proxypanel4.add(ctf_fph);
        gbl4.setConstraints(ctf_fph,
                new GridBagConstraints(1, 0, 1, 1, 0.8, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        // ftpproxyport
        JLabel l_fpp = new JLabel(emsgui.xl.get("CP_PORT"));
        l_fpp.setHorizontalAlignment(SwingConstants.TRAILING);
        proxypanel4.add(l_fpp);
        gbl4.setConstraints(l_fpp,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE, insets, 0, 0));
        ctf_fpp = new ConfTextField(emsgui.ems.config, "ftpproxyport", 5,
                                    iv_num2);
        proxypanel4.add(ctf_fpp);
        gbl4.setConstraints(ctf_fpp,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.HORIZONTAL, insets,
                                       0, 0));

        box.add(proxypanel4);
    }

    /**
     * Buttons are disabled before the Wizard is created, so save, cancel and a second wizard
     * cannot be triggered while it runs. The Wizard receives this panel and the live config
     * object, and it is started at STAGE_PROXY although it is constructed with STAGE_FINDSERVER.
     */
    void runServerWizard2() {
        setButtons(false);
        wizardwindow = new Wizard(emsgui, this, Wizard.STAGE_FINDSERVER, emsgui.ems.config);
        wizardwindow.start(Wizard.STAGE_PROXY);
    }

    /**
     * Toggles the four buttons together, so the disabling at wizard start and the enabling in
     * closing always cover the same set.
     */
    void setButtons(boolean state) {
        b_help2.setEnabled(state);

        parent.wizard.setEnabled(state);
        parent.sae.setEnabled(state);
        parent.cancel.setEnabled(state);
    }

    /**
     * Only the tracked wizard window causes any work. refresh runs before the buttons come back,
     * so the fields show whatever the wizard left in the shared config before the user can save.
     */
    public void closing(Window window) {
        if (window == wizardwindow) {
            refresh();
            setButtons(true);
        }
    }

    /**
     * |= instead of || makes every field's updateConfig run even after an earlier one reports a
     * change. With short-circuiting, later fields would never be written. The result is true if at
     * least one field reported a change.
     */
    public boolean updateConfig() {
        boolean changed = false;
        changed |= ctf_ph.updateConfig();
        changed |= ctf_pp.updateConfig();
        changed |= ctf_pun.updateConfig();
        changed |= ctf_ppw.updateConfig();
        changed |= ctf_pdo.updateConfig();
        changed |= ctf_bt.updateConfig();
        changed |= ctf_pt.updateConfig();
        changed |= ctf_pa.updateConfig();
        changed |= ctf_fph.updateConfig();
        changed |= ctf_fpp.updateConfig();

        return changed;
    }

    /**
     * Reloads all ten fields from the config, discarding any unsaved edits.
     */
    public void refresh() {
        ctf_ph.refresh();
        ctf_pp.refresh();
        ctf_pun.refresh();
        ctf_ppw.refresh();
        ctf_pdo.refresh();
        ctf_bt.refresh();
        ctf_pt.refresh();
        ctf_pa.refresh();
        ctf_fph.refresh();
        ctf_fpp.refresh();
    }

    /**
     * The short-circuiting || stops at the first field whose validateInput returns true, checking
     * in the order host, port, user, password, domain, user agent, FTP host, FTP port. Each field
     * gets its translated label, and the FTP fields reuse the proxy labels. The proxy type and
     * authentication choosers are not part of this check.
     */
    public boolean validateInput() {
        boolean wrong = (ctf_ph.validateInput(emsgui.xl.get("CP_ADDR"))
                || ctf_pp.validateInput(emsgui.xl.get("CP_PORT"))
                || ctf_pun.validateInput(emsgui.xl.get("CP_USER"))
                || ctf_ppw.validateInput(emsgui.xl.get("CP_PASS"))
                || ctf_pdo.validateInput(emsgui.xl.get("CP_DOMAIN"))
                || ctf_bt.validateInput(emsgui.xl.get("CP_UA"))
                || ctf_fph.validateInput(emsgui.xl.get("CP_ADDR"))
                || ctf_fpp.validateInput(emsgui.xl.get("CP_PORT")));
        return wrong;
    }

    /**
     * Selects this tab in the parent window.
     */
    public void bringToFront() {
        parent.setSelectedPane(this);
    }
}
