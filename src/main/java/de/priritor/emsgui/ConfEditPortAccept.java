/*
 * Shows an editor window for one PortAccept entry: remote port, local host and local port. The
 * constructor copies the entry's fields into three validated text fields, showing a port of 0 as
 * an empty field. Accept runs saveAndExit, which validates all three fields, parses the ports and
 * writes the values straight back into the same PortAccept object, while Cancel and the close box
 * only call exit. exit disposes the window and then calls the Closing callback, which can read
 * accepted and pa.
 */
package de.priritor.emsgui;

import de.priritor.emsc.PortAccept;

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

public class ConfEditPortAccept extends JFrame {
    EMSGUI emsgui;
    Closing closing;

    public boolean accepted=false;

    /**
     * The caller's object, edited in place on Accept, so nothing has to be copied back after the
     * window closes.
     */
    public PortAccept pa;

    Insets insets;
    JPanel panel;
     
    JButton accept, cancel;

    JTextFieldValidated tf_rp, tf_lh, tf_lp;

    InputValidator iv_text2, iv_num, iv_num2;

    public ConfEditPortAccept(PortAccept pa, Closing closing, EMSGUI emsgui) {
	super(emsgui.xl.get("CEPA_TITLE"));
	this.closing=closing;
	this.pa=pa;

	iv_text2=new InputValidator(emsgui,true,true,true, false,false);
	iv_num=new InputValidator(emsgui,true,true,true,true,true); // allow empty!
        iv_num2=new InputValidator(emsgui,true,true,true,true,false); // don't allow empty!

	GridBagLayout gbl=new GridBagLayout();
	panel=new JPanel(gbl);
	setContentPane(panel);

	insets=new Insets(3,3,3,3);

	// Remote Port
	JLabel l_rp=new JLabel(emsgui.xl.get("CEPA_RPORT"));
	panel.add(l_rp);
	gbl.setConstraints(l_rp, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        // A stored 0 means no remote port and is shown as an empty field; any other value is shown
        // as its decimal text, e.g. 2222 gives "2222".
        String rpt="";
        if(pa.remoteport!=0)
           rpt=""+pa.remoteport;
        tf_rp=new JTextFieldValidated(""+rpt, 5, iv_num);
	panel.add(tf_rp);
	gbl.setConstraints(tf_rp, new GridBagConstraints(1,0,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// Local Host
	JLabel l_lh=new JLabel(emsgui.xl.get("CEPA_LOCAL"));
	panel.add(l_lh);
	gbl.setConstraints(l_lh, new GridBagConstraints(0,1,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	tf_lh=new JTextFieldValidated(pa.localhost, 40, iv_text2);
	panel.add(tf_lh);
	gbl.setConstraints(tf_lh, new GridBagConstraints(1,1,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0,0));

	// Local Port
	JLabel l_lp=new JLabel(emsgui.xl.get("CEPA_LPORT"));
	panel.add(l_lp);
	gbl.setConstraints(l_lp, new GridBagConstraints(0,2,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
        // The local port follows the same rule, so a new entry with both ports at 0 opens with
        // both fields empty.
        String lpt="";
        if(pa.localport!=0)
           lpt=""+pa.localport;
	tf_lp=new JTextFieldValidated(""+lpt, 5, iv_num2);
	panel.add(tf_lp);
	gbl.setConstraints(tf_lp, new GridBagConstraints(1,2,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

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
	// The || stops at the first field whose validateInput returns true, so the later fields are
	// not checked in that call, and nothing is written until all three pass.
	if(tf_rp.validateInput() || tf_lh.validateInput() || tf_lp.validateInput())
	    return;

	accepted=true;

        // Empty or non-numeric text maps back to 0, the same value that was shown as an empty
        // field, so an empty remote port survives a round trip as 0.
        try {
            pa.remoteport=Integer.parseInt(tf_rp.getText());
        }
        catch(NumberFormatException e) {
            pa.remoteport=0;
        }

        // The local port is parsed the same way and falls back to 0 on text that is not a number.
        try {
            pa.localport=Integer.parseInt(tf_lp.getText());
        }
        catch(NumberFormatException e) {
            pa.localport=0;
        }

        pa.localhost=tf_lh.getText();

	exit();

	return;
    }

    /**
     * Disposes before notifying, so the callback sees the final values of accepted and pa.
     */
    void exit() {
	dispose();
	if(closing!=null)
		closing.closing(this);
    }

}
