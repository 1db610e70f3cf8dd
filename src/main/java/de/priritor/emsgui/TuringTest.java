/*
 * Shows a fixed-size window that asks the user to type a random five-digit number and reports the
 * result to a TuringTestListener. The constructor builds and shows the window; of four buttons,
 * one picked at random is OK and the others are Cancel. OK compares the typed number with the
 * stored one and calls TuringTest_successful or TuringTest_failed. Any Cancel calls
 * TuringTest_failed. Either way the window then disposes itself.
 */
package de.priritor.emsgui;

import de.priritor.Misc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TuringTest extends JFrame
{
    /**
     * Number of buttons in the bottom row; exactly one of them is OK.
     */
    static final int BUTTONS = 4;

    EMSGUI emsgui;
    TuringTestListener ttl;
    Box bbox;
    JTextFieldValidated jtfv_num;
    InputValidator iv_num;
    /**
     * The value the user must type; set once in the constructor and compared in okPressed.
     */
    int number;

    public TuringTest( EMSGUI emsgui, String text, TuringTestListener ttl)
    {
        this.emsgui = emsgui;
        this.ttl = ttl;

        // The close box does nothing, so the listener only hears back through a button press.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE);

        Random r = Misc.getRandom();
        setLocation( r.nextInt( 400), r.nextInt( 300));
        setResizable( false);

        JPanel jp = new JPanel( new BorderLayout());
        setContentPane( jp);
        Dimension d = new Dimension( 400, 300);
        jp.setPreferredSize( d);
        jp.setMinimumSize( d);
        jp.setMaximumSize( d);

        iv_num = new InputValidator( emsgui, true, true, true, true, true);

        // nextInt(90000) yields 0..89999, so number lies in 10000..99999 and always has five
        // digits, matching the five-column field.
        number = r.nextInt( 90000) + 10000;

        {
            JLabel l = new JLabel( emsgui.xl.get( "PESTER_FREERIDERS", "" + number));
            jp.add( l, BorderLayout.PAGE_START);
        }

        {
            jtfv_num = new JTextFieldValidated( "", 5, iv_num);
            jtfv_num.setHorizontalAlignment( JTextField.CENTER);
            Font font = new Font( "Times New Roman", Font.PLAIN, 36);
            jtfv_num.setFont( font);
            jp.add( jtfv_num, BorderLayout.CENTER);
        }

        bbox = new Box( BoxLayout.LINE_AXIS);
        jp.add( bbox, BorderLayout.PAGE_END);

        // Random slot 0..3 for OK; e.g. pos 2 gives Cancel, Cancel, OK, Cancel.
        int pos = r.nextInt( BUTTONS);

        for( int i = 0; i < BUTTONS; i++)
        {
            if( i == pos)
            {
                JButton b_ok = new JButton( emsgui.xl.get( "OK"));
                bbox.add( b_ok);
                ActionListener okPressed = new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        okPressed();
                    }
                };
                b_ok.addActionListener( okPressed);
            }
            else
            {
                JButton b_cancel = new JButton( emsgui.xl.get( "Cancel"));
                bbox.add( b_cancel);
                ActionListener cancelPressed = new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        cancelPressed();
                    }
                };
                b_cancel.addActionListener( cancelPressed);
            }
        }

        pack();
        setVisible( true);
    }

    void okPressed()
    {
        String text = jtfv_num.getText();
        // The value Misc.extractInt gives for the typed text is compared with number, and any
        // mismatch is reported as failure.
        int num = Misc.extractInt( text);

        if( num == number)
            ttl.TuringTest_successful();
        else
            ttl.TuringTest_failed();
        dispose();
    }

    void cancelPressed()
    {
        ttl.TuringTest_failed();
        dispose();
    }
}
