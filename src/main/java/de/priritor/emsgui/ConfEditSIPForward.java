/*
 * Shows an editor window for one SIPForward entry: local SIP port, SIP server host and remote
 * port. The constructor fills three validated text fields from the entry, showing a local port of
 * 0 as empty and a remote port of 0 as 5060. Accept runs saveAndExit, which validates, parses and
 * writes the values back into the same SIPForward object, while Cancel and the close box only call
 * exit. exit disposes the window and then calls the Closing callback, where the caller can read
 * accepted and sf.
 */
package de.priritor.emsgui;

import de.priritor.emsc.SIPForward;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditSIPForward extends JFrame {
    EMSGUI emsgui;
    Closing closing;

    public boolean accepted=false;
    /**
     * The caller's object, updated in place by saveAndExit.
     */
    public SIPForward sf;

    Insets insets;
    JPanel panel;
    JButton accept, cancel;

    JTextFieldValidated tf_lp, tf_rh, tf_rp;

    InputValidator iv_text2, iv_num, iv_num2;

    public ConfEditSIPForward(SIPForward sf, Closing closing, EMSGUI emsgui) {
	super(emsgui.xl.get("CESF_TITLE"));
	this.emsgui=emsgui;
	this.closing=closing;
	this.sf=sf;

	iv_text2=new InputValidator(emsgui,true,true,true,false, true);
	iv_num=new InputValidator(emsgui,true,true,true, true, 1024,65535); // local port
	iv_num2=new InputValidator(emsgui,true,true,true, false, 1,65535); // remote port

	GridBagLayout gbl=new GridBagLayout();
	panel=new JPanel(gbl);
	setContentPane(panel);

	insets=new Insets(3,3,3,3);

	// SIP Port
	JLabel l_lp=new JLabel(emsgui.xl.get("CESF_LPORT"));
	panel.add(l_lp);
	gbl.setConstraints(l_lp, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        String lpt="";
        if(sf.localport!=0)
           lpt=""+sf.localport;
        tf_lp=new JTextFieldValidated(""+lpt, 5, iv_num);
	panel.add(tf_lp);
	gbl.setConstraints(tf_lp, new GridBagConstraints(1,0,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// SIP Server
	JLabel l_rh=new JLabel(emsgui.xl.get("CESF_RSP"));
	panel.add(l_rh);
	gbl.setConstraints(l_rh, new GridBagConstraints(0,1,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	tf_rh=new JTextFieldValidated(sf.remotehost, 40, iv_text2);
	panel.add(tf_rh);
	gbl.setConstraints(tf_rh, new GridBagConstraints(1,1,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0,0));

	// Remote Port
	JLabel l_rp=new JLabel(emsgui.xl.get("CESF_RPORT"));
	panel.add(l_rp);
	gbl.setConstraints(l_rp, new GridBagConstraints(0,2,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        // Prefilled with 5060 when no remote port is stored, so a new entry starts with that value
        // instead of an empty field.
        String rpt="5060";
        if(sf.remoteport!=0)
           rpt=""+sf.remoteport;
        tf_rp=new JTextFieldValidated(""+rpt, 5, iv_num2);
	panel.add(tf_rp);
	gbl.setConstraints(tf_rp, new GridBagConstraints(1,2,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// buttons
	Box buttonbox=Box.createHorizontalBox();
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

	// With no setLocationRelativeTo call, this window keeps the default frame location rather than
	// being placed next to another window.
	pack();
	setVisible(true);
	toFront();

	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		exit();
	    }
	});

    }

    void saveAndExit() {
	if(tf_lp.validateInput() || tf_rh.validateInput() || tf_rp.validateInput())
	    return;

	accepted=true;

        // Text that does not parse becomes 0, and any value below 1024 is also reset to 0; e.g. 80
        // is stored as 0 while 5070 is kept.
        try {
            sf.localport=Integer.parseInt(tf_lp.getText());
        }
        catch(NumberFormatException e) {
            sf.localport=0;
        }
        // in case we get a bogus value
        if(sf.localport<1024)
            sf.localport=0;

        // Parsed after the local port is final, because a remote port that does not parse copies
        // it. Local 5070 with an empty remote field stores 5070, but local 80 was already reset to
        // 0, so the remote port becomes 0 as well.
        try {
            sf.remoteport=Integer.parseInt(tf_rp.getText());
        }
        catch(NumberFormatException e) {
            sf.remoteport=sf.localport;
        }

       sf.remotehost=tf_rh.getText();

       exit();

       return;

    }

    /**
     * Disposing before the callback means the caller is notified with the window closed and sf in
     * its final state.
     */
    void exit() {
	dispose();
	if(closing!=null)
		closing.closing(this);
    }

}
