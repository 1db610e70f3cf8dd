/*
 * Shows an editor window for one PortForward entry: local port, remote host and remote port. The
 * constructor fills three validated text fields from the entry, showing a port of 0 as empty.
 * Accept runs saveAndExit, which validates the fields, parses the ports and writes the results
 * back into the same PortForward object, while Cancel and the close box only call exit. exit
 * disposes the window first and then calls the Closing callback, where the caller can read
 * accepted and pf.
 */
package de.priritor.emsgui;

import de.priritor.emsc.PortForward;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditPortForward extends JFrame {
    EMSGUI emsgui;
    Closing closing;

    public boolean accepted=false;

    /**
     * The caller's object; saveAndExit changes its fields directly.
     */
    public PortForward pf;

    Insets insets;
    JPanel panel;

    JButton accept, cancel;

    JTextFieldValidated tf_lp, tf_rh, tf_rp;

    InputValidator iv_text2, iv_num, iv_num2;

    public ConfEditPortForward(PortForward pf, Closing closing, EMSGUI emsgui) {
	super(emsgui.xl.get("CEPF_TITLE"));
	this.emsgui=emsgui;
	this.closing=closing;
	this.pf=pf;

	iv_text2=new InputValidator(emsgui,true,true,true, false,false);
	iv_num=new InputValidator(emsgui,true,true,true,true, 1,65535); // don't allow empty!
	iv_num2=new InputValidator(emsgui,true,true,true,false, 0,65535); // allow empty (=derive from localport)

	GridBagLayout gbl=new GridBagLayout();
	panel=new JPanel(gbl);
	setContentPane(panel);

	insets=new Insets(3,3,3,3);

	// Local Port
	JLabel l_lp=new JLabel(emsgui.xl.get("CEPF_LPORT"));
	panel.add(l_lp);
	gbl.setConstraints(l_lp, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        // A stored 0 is shown as an empty field rather than as the text "0".
        String lpt="";
        if(pf.localport!=0)
           lpt=""+pf.localport;
	tf_lp=new JTextFieldValidated(""+lpt, 5, iv_num);
	panel.add(tf_lp);
	gbl.setConstraints(tf_lp, new GridBagConstraints(1,0,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// Remote Host
	JLabel l_rh=new JLabel(emsgui.xl.get("CEPF_REMOTE"));
	panel.add(l_rh);
	gbl.setConstraints(l_rh, new GridBagConstraints(0,1,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	tf_rh=new JTextFieldValidated(pf.remotehost, 40, iv_text2);
	panel.add(tf_rh);
	gbl.setConstraints(tf_rh, new GridBagConstraints(1,1,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0,0));

	// Remote Port
	JLabel l_rp=new JLabel(emsgui.xl.get("CEPF_RPORT"));
	panel.add(l_rp);
	gbl.setConstraints(l_rp, new GridBagConstraints(0,2,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        // The remote port uses the same rule, so a blank remote field on reopening may mean a
        // stored 0.
        String rpt="";
        if(pf.remoteport!=0)
           rpt=""+pf.remoteport;

        tf_rp=new JTextFieldValidated(""+rpt, 5, iv_num2);
	panel.add(tf_rp);
	gbl.setConstraints(tf_rp, new GridBagConstraints(1,2,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// buttons
	Box buttonbox=new Box(BoxLayout.LINE_AXIS);
	panel.add(buttonbox);
	gbl.setConstraints(buttonbox, new GridBagConstraints(0,3,2,1,0d,0d,GridBagConstraints.CENTER,0, insets, 0,0));

	accept=new JButton(emsgui.xl.get("Accept"));
	buttonbox.add(accept);
	ActionListener acceptPressed =new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		saveAndExit();
	    }
	};
	accept.addActionListener(acceptPressed);

	cancel=new JButton(emsgui.xl.get("Cancel"));
	buttonbox.add(cancel);
	ActionListener cancelPressed =new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		exit();
	    }
	};
	cancel.addActionListener(cancelPressed);

	pack();
	setLocationRelativeTo(emsgui.window);
        setVisible(true);
        toFront();


	addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

    }

    void saveAndExit() {
	// A true result from any validateInput call stops the save and keeps the window open; the ||
	// skips the checks after the first rejected field.
	if(tf_lp.validateInput() || tf_rh.validateInput() || tf_rp.validateInput())
	    return;

	accepted=true;

       // The local port is parsed first because the remote port fallback below copies the value
       // stored here.
       try {
           pf.localport=Integer.parseInt(tf_lp.getText());
       }
       catch(NumberFormatException e) {
           pf.localport=0;
       }
       // Empty remote port text throws NumberFormatException and takes the local port, e.g. local
       // 8080 with an empty remote field stores remoteport 8080; a number that parses is kept as
       // it is.
       try {
           pf.remoteport=Integer.parseInt(tf_rp.getText());
       }
       catch(NumberFormatException e) {
           pf.remoteport=pf.localport;
       }

       pf.remotehost=tf_rh.getText();

       exit();

       return;

    }

    /**
     * Dispose comes before the callback, so the caller is notified only after the window is closed
     * and pf is final.
     */
    void exit() {
	dispose();
	if(closing!=null)
		closing.closing(this);
    }
}
