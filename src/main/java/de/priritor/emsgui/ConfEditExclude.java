/*
 * Shows a small editor window for one excluded address range held in a two-element string array,
 * with the IP address in ex[0] and the netmask in ex[1]. The constructor builds the form from that
 * array and shows it. Accept runs saveAndExit, which checks the input and writes back into the
 * same array, while Cancel and the close box only run exit. Either way exit disposes the window
 * and then calls the Closing callback, which can read accepted and ex.
 */
package de.priritor.emsgui;

import de.priritor.Misc;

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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditExclude extends JFrame {
    EMSGUI emsgui;
    Closing closing;

    /**
     * Set to true only by a successful save, so a caller reading it from the Closing callback can
     * tell Accept apart from Cancel or a closed window.
     */
    public boolean accepted=false;
    
    /**
     * The caller's array, edited in place; index 0 must exist because the text field is filled
     * from it, and index 1 must exist because the mask choice is read from it.
     */
    public String[] ex;

    // netmask choices, from /32 down to /0
    static String[] options;

    Insets insets;
    JPanel panel;
    JButton accept, cancel;
    JTextFieldValidated tf_ip;
    JComboBox jcb_mask;

    InputValidator iv_text2;
    
    public ConfEditExclude(String[] ex, Closing closing, EMSGUI emsgui) {
	super(emsgui.xl.get("CEE_TITLE"));
	this.emsgui=emsgui;
	this.closing=closing;
	this.ex=ex;

	iv_text2=new InputValidator(emsgui,true,true,true, false,false);

	GridBagLayout gbl=new GridBagLayout();
	panel=new JPanel(gbl);
	setContentPane(panel);

	insets=new Insets(3,3,3,3);

	// IP
	JLabel l_ip=new JLabel(emsgui.xl.get("CEE_IPADDR"));
	panel.add(l_ip);
	gbl.setConstraints(l_ip, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	tf_ip=new JTextFieldValidated(ex[0], 15, iv_text2);
	panel.add(tf_ip);
	gbl.setConstraints(tf_ip, new GridBagConstraints(1,0,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0,0));

	// Netmask
	JLabel l_ma=new JLabel(emsgui.xl.get("CEE_NETMASK"));
	panel.add(l_ma);
	gbl.setConstraints(l_ma, new GridBagConstraints(0,1,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	// Built once and then shared by all instances; entry i stands for prefix length 32-i.
	if(options==null)
		generateOptions();
	jcb_mask=new JComboBox(options);
	jcb_mask.setEditable(false);
	// Preselects the entry whose mask text equals ex[1]. A null ex[1] skips the loop, and a value
	// matching no entry leaves the combo box on its first entry, /32.
	for(int i=0; ex[1]!=null && i<options.length; i++)
	    if(ex[1].equals(Misc.VLSMToMask(32-i)))
		jcb_mask.setSelectedIndex(i);
	panel.add(jcb_mask);
	gbl.setConstraints(jcb_mask, new GridBagConstraints(1,1,1,1,0d,0d,GridBagConstraints.LINE_START,0, insets, 0,0));

	// buttons
	Box buttonbox=new Box(BoxLayout.LINE_AXIS);
	panel.add(buttonbox);
	gbl.setConstraints(buttonbox, new GridBagConstraints(0,2,2,1,0d,0d,GridBagConstraints.CENTER,0, insets, 0,0));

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
	setLocationRelativeTo(emsgui.sp.confwindow);
	setVisible(true);
	toFront();

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    exit();
		}
	    });
    }

    // ************************************************************
    void saveAndExit() {
	// A true result from validateInput means the text was rejected, so nothing is saved and the
	// window stays open; the same happens when looksLikeIP refuses the text.
	if(tf_ip.validateInput())
	    return;
	String value=tf_ip.getText();
	if(!Misc.looksLikeIP(value))
	    return;

	accepted=true;
	
	ex[0]=value;
	int row=jcb_mask.getSelectedIndex();
	// The index maps back to a prefix length, e.g. index 8 gives 32-8 = 24. A /32 entry is stored
	// as an empty mask rather than as a mask string.
	int vlsm=32-row;
	if(vlsm==32)
	    ex[1]="";
	else
	    ex[1]=Misc.VLSMToMask(vlsm);

	exit();

	return;
    }

    // ************************************************************
    void exit() {
	// Disposes before notifying, so the callback sees the window already closed and the fields in
	// their final state.
	dispose();
	if(closing!=null)
	    closing.closing(this);
    }
    

    // ************************************************************
    private static void generateOptions() {
	// The 33 entries cover /32 down to /0; for i=8, j is 24 and the label is "/24 (" followed by
	// the text from VLSMToMask(24) and ")".
	options=new String[33];
	for(int i=0; i<33; i++) {
	    int j=32-i;
	    options[i]="/"+j+" ("+Misc.VLSMToMask(j)+")";
	}
    }


}
