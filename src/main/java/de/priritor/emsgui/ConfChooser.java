/*
 * Non-editable combo box bound to one config parameter: it shows the display list, while the
 * parallel options list holds the values stored. _refresh selects the entry equal to the current
 * parameter and remembers its index. updateConfig writes the option at the selected index only
 * when that index differs from the remembered one.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import javax.swing.JComboBox;

public class ConfChooser extends JComboBox
    {
    Config config;
    Object oldvalue = null;
    Object[] options;
    String paramname;
    int oldindex = -1;

    public ConfChooser(Config config, String what, Object[] options)
	{
	this(config, what, options, options);
	}

    public ConfChooser(Config config, String what, Object[] options, Object[] display)
	{
	super(display);
	paramname = what;
	this.config = config;
	this.options = options;
	setEditable(false);
	_refresh();
	}

    public boolean updateConfig()
	{
	int i;
	int newindex;

	i=getSelectedIndex();
	newindex=i;

	if( newindex!=oldindex )
	    {
	    config.setParam(paramname,options[i]);
	    return true;
	    }
	else
	    {
	    return false;
	    }
	}

    public void refresh()
	{
	_refresh();
	}

    private void _refresh()
	{
	int i;

	oldvalue = config.getParam(paramname);

	// If no option matches, the selection and oldindex keep their previous values; oldindex starts
	// at -1.
	for(i=0;i<options.length;i++)
	    {
	    if(options[i].equals(oldvalue))
		{
		setSelectedIndex(i);
		oldindex=i;
		break;
		}
	    }
	}

    } //ConfChooser
