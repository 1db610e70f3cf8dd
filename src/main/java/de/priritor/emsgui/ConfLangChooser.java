package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** A combination box to choose from the available languages. */

public class ConfLangChooser extends JComboBox
{
    EMSGUI emsgui;
    Config config;

    String oldvalue = null;
    String paramname;
    int oldindex = -1;

    // XL codes:
    String[] shortnames;
    // Human readable (with spaces)
    String[] longnames;
    // optional alternate fonts
    String[] fonts;

    public ConfLangChooser (Config config, String what, EMSGUI emsgui)
        {
            super();
            paramname = what;
            this.config = config;
            this.emsgui = emsgui;

            ComboBoxRenderer new_renderer = new ComboBoxRenderer();
            // Every cell gets the same fixed preferred size of 200 by 15 pixels.
            new_renderer.setPreferredSize(new Dimension(200, 15));
            setRenderer(new_renderer);

            String[] langs = emsgui.xl.languages();
            shortnames = new String[langs.length];
            longnames = new String[langs.length];
            fonts = new String[langs.length];

            // Each entry is "code:name:font"; languages whose font is
            // "long" are not offered.
            for (int i = 0; i < langs.length; i++)
            {
                // x[0], x[1] and x[2] are read, so each entry needs at least three colon-separated
                // parts.
                String[] x = Misc.StringSplit(langs[i], ':');
                shortnames[i] = x[0];
                longnames[i] = x[1];
                fonts[i] = x[2];
                if ("long".equals(fonts[i]))
                    continue;
                // An empty font name is stored as null, which the renderer takes as the default
                // font.
                if ("".equals(fonts[i]))
                    fonts[i] = null;
                // Items are array indices rather than strings; the renderer turns them into names
                // and fonts.
                addItem(new Integer(i));
            }
            setEditable(false);

            _refresh();
        }

    public boolean updateConfig()
        {
            // oldindex is the combo position stored by the last refresh, or -1 if no stored code
            // has matched yet.
            int newindex = getSelectedIndex();
            if (newindex == oldindex)
                return false;

            // Set param to language code; the item is the language's array index
            config.setParam(paramname, shortnames[((Integer)getSelectedItem()).intValue()]);
            // Only the code is set here; nothing is saved, and the user is told the change takes
            // effect after a restart.
            emsgui.popupInfo(1,
                             emsgui.xl.get("LangEffectiveAfterRestart"));
            return true;
        }

    public void refresh()
        {
            _refresh();
        }

    private void _refresh()
        {
            oldvalue = config.getString(paramname);

            // If the stored code matches no language, the selection and oldindex are left as they
            // were. A language that is not offered leaves the selection, and oldindex takes it.
            for (int i = 0; i < shortnames.length; i++)
                if (shortnames[i].equals(oldvalue))
                {
                    setSelectedItem(new Integer(i));
                    oldindex = getSelectedIndex();
                    break;
                }
        }

    // Renderer class that shows each language in its own font
    
    class ComboBoxRenderer extends JLabel
        implements ListCellRenderer
        {
            public ComboBoxRenderer()
                {
                    setOpaque(true);
                    setHorizontalAlignment(LEFT);
                    setVerticalAlignment(CENTER);
                }
        
            /*
             * Sets up the label with the language name and font
             * for the given entry.
             */
            public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
                {
                    int item = ((Integer)value).intValue();

                    if (isSelected) {
                        setBackground(list.getSelectionBackground());
                        setForeground(list.getSelectionForeground());
                    } else {
                        setBackground(list.getBackground());
                        setForeground(list.getForeground());
                    }

                    //Set the font
                    if (index >= 0
                        && index < longnames.length)
                    // Text drawn by drop-down
                    {
                        // index is the list row; the item is the index into longnames and fonts.
                        setText(longnames[item]);
                        if (fonts[item] != null)
                            setFont(new Font(fonts[item], Font.PLAIN, 12));
                        else
                            setFont(EMSGUI.default_font);
                    }
                    else
                    // Text drawn in combo-box itself
                    {
                        // With index -1 the closed combo box is drawn, using the selected entry in
                        // bold.
                        int i = item;
                        setText(longnames[i]);
                        if (fonts[i] != null)
                            setFont(new Font(fonts[i], Font.BOLD, 12));
                        else
                            setFont(EMSGUI.default_font);
                    }

                    return this;
                }
        }
}
