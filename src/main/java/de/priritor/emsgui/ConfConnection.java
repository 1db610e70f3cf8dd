package de.priritor.emsgui;

import de.priritor.emsc.Tweaks;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Tab with the server connection: tunnel host, port, protocol, tweaks and whether to follow the
 * server's recommendations. Each field is bound to one config key.
 */
public class ConfConnection extends JPanel implements BringToFront {

    /** Config values of the tweaks chooser: "none", then the tweak files found. */
    static Object[] tweaks_options;
    /** Labels shown for tweaks_options, same order. */
    static Object[] tweaks_options_dis;

    EMSGUI emsgui;
    Box box;
    Insets insets;
    ConfTextField ctf_th;        // tunnelhost
    ConfTextField ctf_tp;        // tunnelport
    ConfChooser cc_proto;        // protocol
    ConfChooser cc_tweaks;       // tweaks
    ConfEnableField cef_fsr;     // follow_server_recommendations
    InputValidator iv_text;
    InputValidator iv_num;
    ConfWindow parent;

    public ConfConnection(EMSGUI emsgui, ConfWindow parent) {
        this.emsgui = emsgui;
        this.parent = parent;

        this.setLayout(new BorderLayout());
        iv_text = new InputValidator(emsgui, true, true, true, false, true);
        iv_num = new InputValidator(emsgui, true, true, true, true, 1, 65535);
        insets = new Insets(3, 3, 3, 3);

        this.box = new Box(BoxLayout.Y_AXIS);
        this.add(box, BorderLayout.PAGE_START);

        GridBagLayout gbl = new GridBagLayout();
        JPanel serverpanel = new JPanel(gbl);
        serverpanel.setBorder(new TitledBorder(
                emsgui.xl.get("CW_ServerConnection")));
        int row = 0;

        // tunnelhost
        JLabel l_th = new JLabel(emsgui.xl.get("Address"));
        l_th.setHorizontalAlignment(SwingConstants.TRAILING);
        serverpanel.add(l_th);
        gbl.setConstraints(l_th, new GridBagConstraints(0, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        ctf_th = new ConfTextField(emsgui.ems.config, "tunnelhost", 40, iv_text);
        serverpanel.add(ctf_th);
        gbl.setConstraints(ctf_th, new GridBagConstraints(1, row, 1, 1, 0.9,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, insets, 0, 0));
        row++;

        // tunnelport
        JLabel l_tp = new JLabel(emsgui.xl.get("Port"));
        l_tp.setHorizontalAlignment(SwingConstants.TRAILING);
        serverpanel.add(l_tp);
        gbl.setConstraints(l_tp, new GridBagConstraints(0, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        ctf_tp = new ConfTextField(emsgui.ems.config, "tunnelport", 5, iv_num);
        serverpanel.add(ctf_tp);
        gbl.setConstraints(ctf_tp, new GridBagConstraints(1, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, insets, 0, 0));
        row++;

        // protocol: the transports the client has, and ftp, which the Wizard may choose
        JLabel l_proto = new JLabel(emsgui.xl.get("CC_PROTOCOL"));
        l_proto.setHorizontalAlignment(SwingConstants.TRAILING);
        serverpanel.add(l_proto);
        gbl.setConstraints(l_proto, new GridBagConstraints(0, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        String[] proto_options = {"https", "http", "cgi", "post", "udp", "ftp"};
        String[] proto_options_dis = {"HTTPS", "HTTP", "CGI", "POST", "UDP", "FTP"};
        cc_proto = new ConfChooser(emsgui.ems.config, "protocol",
                                   proto_options, proto_options_dis);
        serverpanel.add(cc_proto);
        gbl.setConstraints(cc_proto, new GridBagConstraints(1, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, insets, 0, 0));
        row++;

        // tweaks
        JLabel l_tweaks = new JLabel(emsgui.xl.get("Tweaks"));
        l_tweaks.setHorizontalAlignment(SwingConstants.TRAILING);
        serverpanel.add(l_tweaks);
        gbl.setConstraints(l_tweaks, new GridBagConstraints(0, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        loadTweakOptions(emsgui.xl);
        cc_tweaks = new ConfChooser(emsgui.ems.config, "tweaks",
                                    tweaks_options, tweaks_options_dis);
        serverpanel.add(cc_tweaks);
        gbl.setConstraints(cc_tweaks, new GridBagConstraints(1, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, insets, 0, 0));
        row++;

        // follow_server_recommendations; the server selection tab depends on it
        cef_fsr = new ConfEnableField(emsgui, "follow_server_recommendations");
        serverpanel.add(cef_fsr);
        gbl.setConstraints(cef_fsr, new GridBagConstraints(0, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                insets, 0, 0));
        JLabel l_fsr = new JLabel(emsgui.xl.get("CC_FSR"));
        serverpanel.add(l_fsr);
        gbl.setConstraints(l_fsr, new GridBagConstraints(1, row, 1, 1, 0.0,
                0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, insets, 0, 0));

        box.add(serverpanel);
    }

    /**
     * Fills tweaks_options with "none" and the names of the files in the tweaks resource
     * directory beside Tweaks, sorted; tweaks_options_dis gets their labels.
     */
    static void loadTweakOptions(Xlate xl) {
        ArrayList<String> names = new ArrayList<String>();
        try {
            URL url = Tweaks.class.getResource("tweaks/");
            if (url != null && "file".equals(url.getProtocol())) {
                String[] files = new File(url.toURI()).list();
                if (files != null)
                    Collections.addAll(names, files);
            } else if (url != null && "jar".equals(url.getProtocol())) {
                JarURLConnection jc = (JarURLConnection) url.openConnection();
                String prefix = jc.getEntryName();
                Enumeration<JarEntry> en = jc.getJarFile().entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    if (n.startsWith(prefix) && n.length() > prefix.length()
                            && n.indexOf('/', prefix.length()) < 0)
                        names.add(n.substring(prefix.length()));
                }
            }
        } catch (Exception e) {
        }
        names.remove("none");
        Collections.sort(names);
        names.add(0, "none");
        tweaks_options = names.toArray();
        tweaks_options_dis = names.toArray();
        tweaks_options_dis[0] = xl.get("CC_NoTweaks");
    }

    /**
     * Returns true if any field changed; |= makes every field write back.
     */
    public boolean updateConfig() {
        boolean changed = false;
        changed |= ctf_th.updateConfig();
        changed |= ctf_tp.updateConfig();
        changed |= cc_proto.updateConfig();
        changed |= cc_tweaks.updateConfig();
        changed |= cef_fsr.updateConfig();
        return changed;
    }

    public void refresh() {
        ctf_th.refresh();
        ctf_tp.refresh();
        cc_proto.refresh();
        cc_tweaks.refresh();
        cef_fsr.refresh();
    }

    /**
     * Returns true when some input is wrong.
     */
    public boolean validateInput() {
        boolean wrong = (ctf_th.validateInput(emsgui.xl.get("Address"))
                || ctf_tp.validateInput(emsgui.xl.get("Port")));
        return wrong;
    }

    public void bringToFront() {
        parent.setSelectedPane(this);
    }
}
