/*
 * Pairs a checkbox with a ConfTextField for one configuration parameter: the box says whether the
 * parameter is set, and the field holds its value. setState derives an on/off state from the
 * parameter's type in Config and enables the field when the box state XOR invertActivationBehavior
 * is true. The checkbox listener keeps the field's enabled state in step and fills in the default
 * value. With immediateAction, it also parses the text as a port number, stores or clears the
 * parameter, saves and publishes, and asks EMSGUI to activate or deactivate that port.
 * updateConfig empties the text when the box counts as off and leaves the actual write to the text
 * field.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A combination of a checkbox denoting that the field is enabled or
    not, and the field that is named after it. The input fields are
    completed with their current backend values, and these are
    updated. */

public class ConfEnableTextField
{
    ConfTextField ctf;
    JCheckBox jcb;
    EMSGUI emsgui;
    Config config;

    String paramname;
    String text;
    int size;
    String defaultvalue;
    /**
     * Last known on/off state. The listener compares the box against it so that only a real
     * transition acts, not the repeated ChangeEvents that press and rollover also send.
     */
    boolean state;
    InputValidator iv;
    boolean invertActivationBehavior;
    boolean immediateAction;        // activate or deactivate the service immediately
 
    public ConfEnableTextField (EMSGUI emsgui,
                                String what, String text, int size, String defaultval,
                                InputValidator iv)
        {
            this (emsgui, what, text, size, defaultval, iv, false, false);
        }

    public ConfEnableTextField (EMSGUI parent,
                                String what, String text, int size, String defaultval,
                                InputValidator iv,
                                boolean invertActivation,
                                boolean immediate)
        {
            super();
            emsgui = parent;
            config = emsgui.ems.config;
            paramname = what;
            this.text = text;
            this.size = size;
            this.defaultvalue = defaultval;                // default value

            this.iv = iv;    // input validator that may be used with immediateAction.
            this.invertActivationBehavior = invertActivation; // wether text enabled <-> checkbox clicked means ON or OFF
            this.immediateAction = immediate; // wether to immediately react to user input
            
            // Create input field already, for _refresh and default settings
            ctf = new ConfTextField (config, what, size, iv);

            jcb = new JCheckBox(text);

            _refresh();
            // An unset parameter shows the default, e.g. defaultval "1194" with the parameter off
            // leaves the field showing "1194", disabled unless activation is inverted.
            if (!state)
                ctf.setText(defaultvalue);

            // Listen for checkbox events and enable/disable the input
            // field accordingly.
            ChangeListener listenerCheck = new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e) {
                        // Events fired while validateInput runs are ignored entirely.
                        if (validating)
                            return;

                        // With invert false, the field is enabled exactly when the box is checked;
                        // with invert true, exactly when it is unchecked.
                        ctf.setEnabled(jcb.isSelected()
                                       ^ invertActivationBehavior);

                        if (jcb.isSelected() && !state)
                        {
                            // validateInput returns true for invalid input, so a bad value
                            // unchecks the box again. That setSelected re-enters this listener,
                            // which sees the box unchecked and state false and so takes neither
                            // branch.
                            if (immediateAction
                                && validateInput(null))
                            {
                                jcb.setSelected(false);
                            }
                            else
                            {
                                // state flips only here, so later events while the box stays
                                // checked fall through both branches.
                                state = true;

                                if (!invertActivationBehavior
                                    && "".equals(ctf.getText()))
                                        ctf.setText(defaultvalue);

                                // Text that is not an integer is dropped by the catch: state stays
                                // true, but the configuration is not changed and no port is
                                // activated.
                                if (immediateAction)
                                {
                                        /* HACK */
                                        try
                                        {
                                            int port = Integer.parseInt(ctf.getText());

                                            config.setInt(paramname, port);
                                            config.saveAndPublish();

                                            emsgui.activatePort(paramname, port);
                                        } catch (NumberFormatException eee) {}
                                }
                            }
                        }
                        else if (!jcb.isSelected() && state)
                        {
                            if (invertActivationBehavior)
                            {
                                if ("".equals(ctf.getText()))
                                    ctf.setText(defaultvalue);
                            }
                            
                            // Without immediateAction, state stays true after unchecking, so
                            // checking again does not re-enter the first branch; clearing is left
                            // to updateConfig.
                            if (immediateAction)
                            {
                                state = false;
                                /* HACK */
                                try
                                {
                                    // The port is parsed before clearing. Non-numeric text skips
                                    // the clearing, the save and the deactivation, although state
                                    // has already become false.
                                    int port = Integer.parseInt(ctf.getText());
                                    config.setParam(paramname, null);
                                    config.saveAndPublish();
                                    
                                    emsgui.deactivatePort(port);
                                } catch (NumberFormatException eee) {}
                            }
                        }
                    }
                    };

            jcb.addChangeListener(listenerCheck);
        }

    void setState()
        {
            state = false;
            
            // The parameter's type decides what "on" means: an Integer is on when nonzero, a
            // Boolean when true, and anything else when non-null. For example, an int value of 0
            // gives off.
            Class c = Config.getClass(paramname);
            if (c == Integer.class)
                state = config.getInt(paramname) == 0?false:true;
            else if (c == Boolean.class)
                state = config.getBoolean(paramname);
            else
                state = config.getParam(paramname) != null;

            if (!state)
            {
                // After construction, this setSelected fires the listener, which then finds the
                // box matching state and only adjusts the field's enabled state.
                ctf.setEnabled(invertActivationBehavior);
                jcb.setSelected(false);
            }
            else
            {
                ctf.setEnabled(!invertActivationBehavior);
                jcb.setSelected(true);
            }
        }

    public JCheckBox getJCheckBox()
        {
            return jcb;
        }
    public ConfTextField getConfTextField()
        {
            return ctf;
        }
    
    public boolean updateConfig()
        {
            System.out.println("DEBUG updateConfig cetf "
                               + paramname);
            
            // A checked box with empty text also counts as off. The result reaches the
            // configuration only through the field's text, emptied here when off, and
            // ctf.updateConfig's return value is passed on.
            boolean newstate = jcb.isSelected() && !"".equals(ctf.getText());
            if (!newstate)
                ctf.setText("");

            return ctf.updateConfig();
        }

    public void refresh()
        {
            _refresh();
        }
    private void _refresh()
        {
            setState();
        }

    /**
     * Set for the duration of validateInput; the checkbox listener returns early while it is true.
     */
    boolean validating;        // lock against recursion
    /** Validate. Note that you could focus on the invalid field by
        calling requestFocusInWindow (), from-within the AWT Event
        thread only. */

    public boolean validateInput(String fieldname)
        {
            if (iv == null)
                return false;

            boolean invalid = false;
            
            // A re-entrant call returns false, meaning valid, without checking anything.
            if (validating)
                return false;
            validating = true;        // lock this

            // All three branches make the same call, so the result does not depend on the box or
            // the inversion flag.
            if (jcb.isSelected())
            {
                if (invertActivationBehavior)
                {
                    invalid = ctf.validateInput(fieldname);
                }
                else
                {
                    invalid = ctf.validateInput(fieldname);
                }
            }
            else
            {
                invalid = ctf.validateInput(fieldname);
            }


            validating = false;

            // True means the field is invalid.
            return invalid;
        }
}
