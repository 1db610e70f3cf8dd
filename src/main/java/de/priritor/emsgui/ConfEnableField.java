/*
 * Binds a checkbox to one boolean entry of emsgui.ems.config. Construction and refresh read the
 * value into the box and remember it in oldvalue, and updateConfig writes the box back only when
 * it differs from that remembered value. When built with immediate set, a change listener writes
 * every state change straight into the configuration and saves and publishes it. Both
 * validateInput variants return false, reporting no error.
 */
package de.priritor.emsgui;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A checkbox that reflects a boolean value in the backend
    configuration and writes it back there. */

public class ConfEnableField extends JCheckBox
{
    EMSGUI emsgui;

    String paramname;
    /**
     * Baseline taken at the last refresh; updateConfig compares against it but does not move it,
     * so only refresh resets the baseline.
     */
    boolean oldvalue;   
    InputValidator iv;

    boolean immediateAction;

    public ConfEnableField (EMSGUI parent, String what)
        {
            this (parent, what, null, false);
        }

    public ConfEnableField (EMSGUI parent, String what,
                            boolean immediate)
        {
            this (parent, what, null, immediate);
        }

    public ConfEnableField (EMSGUI parent, String what,
                            InputValidator iv,
                            boolean immediate)
        {
            super();
            emsgui = parent;
            paramname = what;
            this.iv = iv;
            this.immediateAction = immediate;            

            // The box is loaded before the listener is attached, so the setSelected inside
            // _refresh does not write the value back or publish it.
            _refresh();
            
            if (immediateAction)
            {
                // Immediately react to user changes.
                ChangeListener listenerCheck = new ChangeListener()
                    {
                        public void stateChanged(ChangeEvent e) {
                            // A JCheckBox sends ChangeEvents for press and rollover as well as
                            // selection, so this write and publish can run more than once per
                            // click.
                            emsgui.ems.config.setBoolean(paramname, isSelected());
                            emsgui.ems.config.saveAndPublish();
                        }
                    };
                
                addChangeListener(listenerCheck);
            }
        }

    public boolean updateConfig()
        {
            boolean newstate = isSelected();
            
            // False tells the caller nothing changed; this method never saves, so the caller
            // decides whether to call saveAndPublish.
            if (newstate == oldvalue)
                return false;

            emsgui.ems.config.setBoolean(paramname, newstate);
            return true;
        }

    public void refresh()
        {
            _refresh();
        }

    private void _refresh()
        {
            // Obtain initial state of the checkbox.
            oldvalue = emsgui.ems.config.getBoolean(paramname);
            setSelected(oldvalue);
        }

    public boolean validateInput() { return false; }
    public boolean validateInput(String fieldname) { return false; }
}
