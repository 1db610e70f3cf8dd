/*
 * Shows an editor window for one interface name held at a given index of a caller's list. The
 * constructor reads that entry, which must be a String at a valid index, into a text field. Accept
 * runs saveAndExit, which validates the text and then replaces or removes that list entry, while
 * Cancel and the close box go straight to exit. exit disposes the window and then calls the
 * Closing callback, where the caller can check accepted and the changed list.
 */
package de.priritor.emsgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.AbstractList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfEditInterface extends JFrame {
    EMSGUI emsgui;
    Closing closing;

    public boolean accepted=false;

    /**
     * Shared with the caller and changed in place; removing an entry shifts every later entry down
     * by one index.
     */
    public AbstractList ints;
    public int index;

    Insets insets;

    JPanel panel;
    JButton accept, cancel;
    JTextFieldValidated tf_name;

    InputValidator iv_text2;
    
    public ConfEditInterface(AbstractList ints, int index, Closing closing, EMSGUI emsgui) {
	super(emsgui.xl.get("CEI_TITLE"));
	this.emsgui=emsgui;
	this.closing=closing;
	this.ints=ints;
	this.index=index;

        iv_text2=new InputValidator(emsgui,true,true,false, false,false);

	GridBagLayout gbl=new GridBagLayout();
	panel=new JPanel(gbl);
	setContentPane(panel);

	insets=new Insets(3,3,3,3);

	// Interface Name
	JLabel l_name=new JLabel(emsgui.xl.get("CEI_IFNAME"));
	panel.add(l_name);
	gbl.setConstraints(l_name, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, insets, 0,0));
	// The cast throws ClassCastException if the entry at index is not a String.
	String x=(String)ints.get(index);
	tf_name=new JTextFieldValidated(x, 40, iv_text2);
	panel.add(tf_name);
	gbl.setConstraints(tf_name, new GridBagConstraints(1,0,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, insets, 0,0));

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

    void saveAndExit() {
	// A true result means the text was rejected, so the method returns with the list untouched and
	// the window still open.
	if(tf_name.validateInput())
	    return;

	String value=tf_name.getText();
	accepted=true;
	// Nothing is written to the list until validation passes, and accepted is set even when the
	// change is a removal.
	if(value.equals("")) // this will remove the given item
	    ints.remove(index);
	else
	    ints.set(index, value);

	exit();

	return;
    }

    /**
     * Disposes first, so the callback runs only once the window is gone and the list holds its
     * final contents.
     */
    void exit() {
	dispose();
	if(closing!=null)
	    closing.closing(this);
    }
}
