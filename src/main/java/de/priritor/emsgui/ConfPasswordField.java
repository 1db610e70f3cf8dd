package de.priritor.emsgui;

import de.priritor.emsc.Config;

/** A password field that reflects a value in the backend
    configuration and writes changes back there.

    <p>
    
    If the new value is empty, and the old one is not, the backend
    value is set to null. */

public class ConfPasswordField extends JPasswordFieldValidated
{
    Config config;
    
    String oldvalue = null;
    String paramname;
    /**
     * The last value read or prepared for writing, in the parameter's class.
     */
    Object o;

    public ConfPasswordField (Config config, String what, int size) {
        this(config, what, size, null);
    }
    
    public ConfPasswordField (Config config, String what, int size, InputValidator iv)
        {
            super(iv);
            paramname = what;
            this.config = config;
            this.iv = iv;

            setColumns(size);
            
            o = config.getParam(paramname);
            if (o != null)
            {
                oldvalue = o.toString();
                setText(oldvalue);
            }
            else
                setText("");
        }


    /** See class description for what it does exactly regarding empty
        fields. */

    public boolean updateConfig()
        {
            String newvalue = new String(getPassword());

            // Clearing a field that was never set is no change; clearing a set one stores null.
            if (newvalue.equals(""))
            {
                if (oldvalue == null)
                    return false;
                else
                    newvalue = null;
            }
            else
            {
                if (newvalue.equals(oldvalue))
                    return false;
            }

            if (newvalue != null
                && !newvalue.equals(""))
            {
                // Parameters with no registered class are treated as strings.
                Class c = Config.getClass(paramname);
                // Standard is String
                if (c == null)
                    c = String.class;

                try
                {
                    if (c == Integer.class)
                    {
                        // For Integer parameters, "8080" becomes Integer 8080, while "80a" fails
                        // to parse and is stored as null. It still counts as a change.
                        o = Integer.valueOf(newvalue);
                    }
                    else
                        o = newvalue;
                }
                catch (NumberFormatException e)
                {
                    o = null;
                }
            }
            else
                o = null;

            // Returns true after setting the value; saving and publishing are left to the caller.
            config.setParam(paramname, o);
            oldvalue = (o != null) ? o.toString() : null;
            return true;
        }

    public void refresh()
        {
            o = config.getParam(paramname);
            if (o != null)
            {
                oldvalue = o.toString();
                setText(oldvalue);
            }
            else
            {
                oldvalue = null;
                setText("");
            }
        }
}
