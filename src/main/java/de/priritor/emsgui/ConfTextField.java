/*
 * A validated text field bound to one named config parameter. refresh shows the parameter's string
 * form and remembers it as oldvalue. updateConfig writes back only when the text differs from
 * oldvalue, turning empty text into null and parsing Integer-typed parameters.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

public class ConfTextField extends JTextFieldValidated {
    Config config;
    String oldvalue = null;
    String paramname;
    Object o;

    public ConfTextField(Config config, String what, int size) {
        this(config, what, size, null);
    }

    public ConfTextField(Config config, String what, int size,
                         InputValidator iv) {
        super(iv);
        paramname = what;
        this.config = config;
        this.iv = iv;
        setColumns(size);
        refresh();
    }

    /**
     * Returns true whenever setParam runs. Empty text is written as null unless oldvalue was
     * already null. For an Integer-typed parameter, "8080" is stored as 8080, while "abc" throws
     * NumberFormatException and is stored as null. A parameter with no registered class is stored
     * as a plain String.
     */
    public boolean updateConfig() {
        String newvalue = getText();
        if (newvalue.equals("")) {
            if (oldvalue == null) {
                return false;
            }
            newvalue = null;
        } else if (newvalue.equals(oldvalue)) {
            return false;
        }
        if (newvalue == null || newvalue.equals("")) {
            o = null;
        } else {
            Class c;
            if ((c = Config.getClass(paramname)) == null) {
                c = String.class;
            }
            try {
                if (c == Integer.class) {
                    o = Integer.valueOf(newvalue);
                } else {
                    o = newvalue;
                }
            } catch (NumberFormatException e) {
                o = null;
            }
        }
        config.setParam(paramname, o);
        return true;
    }

    public void refresh() {
        o = config.getParam(paramname);
        if (o != null) {
            // oldvalue keeps the string form of whatever object the config holds, so a stored
            // Integer 8080 compares equal to the text "8080" in updateConfig.
            oldvalue = o.toString();
            setText(oldvalue);
        } else {
            oldvalue = null;
            setText("");
        }
    }
}
