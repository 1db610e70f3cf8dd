/*
 * Builds the OpenVPN settings panel as stacked GridBagLayout rows. The first row holds a text
 * field for the executable path, the next an excludes table with add, remove and edit buttons, and
 * on Windows a NAT interface table with add and remove buttons. Add and edit open a
 * ConfEditExclude or ConfEditInterface window that reports back through closing(Window). While eex
 * or eint is set, the matching buttons are disabled, so at most one editor of each kind is open.
 * Removals and closed editors write through the table models and save and publish the
 * configuration at once, while updateConfig, refresh and validateInput let the enclosing
 * ConfWindow drive the path field and both tables together.
 */
package de.priritor.emsgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/** Configuration panel for OpenVPN, nested within ConfWindow: path
    to the executable, excludes, and (on Windows) NAT interfaces. */

public class ConfOpenVPN
    extends JPanel
    implements Closing
{
    EMSGUI emsgui;             // parent
    GridBagLayout gbl;
    Insets insets;

    ConfTextField ctf_op; // openvpn_path

    ExcludesTableModel ex_tm;
    JTable ex_t;
    JButton ex_add, ex_remove, ex_edit;
    /**
     * Open exclude editor, or null; while non-null, ex_setButtons disables every exclude button.
     */
    ConfEditExclude eex;
    /**
     * Model row being edited, or -1 for a new exclude, which closing then appends to the model.
     */
    int cee_index;
    /**
     * Exclude handed to the editor; addExclude creates it as an empty two-element array.
     */
    String[] ex;

    InterfaceTableModel int_tm;
    JTable int_t;
    JButton int_add, int_remove;
    /**
     * Index into ints being edited; -1 asks _editInterface to append a new entry.
     */
    int cei_index;
    /**
     * List read from openvpn_nat_interface at construction. The interface editor receives it with
     * cei_index, and closing prunes empty entries from it.
     */
    AbstractList ints;
    /**
     * Open interface editor, or null; while non-null, add and remove are disabled.
     */
    ConfEditInterface eint;

    InputValidator iv_text3;

    
    ConfWindow parent;
    
    public ConfOpenVPN (EMSGUI emsgui, ConfWindow parent)
        {
            this.emsgui = emsgui;
            this.parent = parent;

            // NAT interfaces configured for OpenVPN:
            ints = emsgui.ems.config.getArrayList("openvpn_nat_interface");

            iv_text3 = new InputValidator(emsgui,
                                          true,
                                          true,
                                          false,
                                          false,
                                          false);
            
            // One Insets object is shared by every constraint on this panel and its sub-panels.
            insets = new Insets(3, 3, 3, 3);
            gbl = new GridBagLayout();
            setLayout(gbl);
            
            GridBagLayout gbl5 = new GridBagLayout();
            JPanel optionspanel = new JPanel(gbl5);
            optionspanel.setBorder(new TitledBorder
                                   (emsgui.xl.get("COVPN_TITLE")));
            
            // Here now all text field entries
            
            JLabel l_op = new JLabel(emsgui.xl.get("COVPN_EXEC"));
            l_op.setHorizontalAlignment(SwingConstants.TRAILING);
            
            optionspanel.add(l_op);
            // The label sits right-aligned in column 0, while the field in column 1 takes
            // horizontal weight 0.8, so extra width goes to the field.
            gbl5.setConstraints(l_op,
                                new GridBagConstraints
                                (0, 0,       // x, y
                                 1, 1, // relative dx, dy
                                 0.0, 0.0,
                                 GridBagConstraints.LINE_END,
                                 GridBagConstraints.NONE,
                                 insets, 0, 0));

            ctf_op = new ConfTextField(emsgui.ems.config, "openvpn_path", 50, iv_text3);
            
            optionspanel.add(ctf_op);
            gbl5.setConstraints(ctf_op,
                                new GridBagConstraints
                                (1, 0, // x, y
                                 1, 1, // relative dx, dy
                                 0.8, 0.0,
                                 GridBagConstraints.LINE_START,
                                 GridBagConstraints.HORIZONTAL,
                                 insets, 0, 0));

            // And add it:

            add(optionspanel);
            // Row 0 has vertical weight 0.0, so extra height goes to the excludes and interface
            // panels, which use weight 1.0.
            gbl.setConstraints(optionspanel,
                               new GridBagConstraints
                               (0, 0,      // x, y
                                1, 1, // relative dx, dy
                                1.0, 0.0,
                                GridBagConstraints.LINE_END,
                                GridBagConstraints.HORIZONTAL,
                                insets, 0, 0));
            
            // Rows are handed out in order. The interfaces panel is built only on Windows, so
            // elsewhere int_tm and int_t stay null, which updateConfig and refresh check for.
            int row = 1;
            
            // excludes panel
            excludes(row++);

            if (emsgui.ems.windows)
                // interfaces panel
                interfaces(row++);
        }

    // Exclusions
    
    private void excludes(int row)
        {
            GridBagLayout gbl2 = new GridBagLayout();
            JPanel excludespanel = new JPanel(gbl2);
            excludespanel.setBorder(new TitledBorder(emsgui.xl.get("COVPN_EXCL")));

            add(excludespanel); // GridBagConstraints
            gbl.setConstraints
                (excludespanel,
                 new GridBagConstraints
                 (0, row, // x, y
                  1, 1,     // relative dx, dy
                  1.0, 1.0, // weights
                  GridBagConstraints.LINE_END,
                  GridBagConstraints.BOTH,
                  insets, 0, 0));

            Box buttonbox = Box.createVerticalBox();
            excludespanel.add(buttonbox);
            // The button column sits to the right of the table in column 1, anchored to the
            // top-right corner and never stretched.
            gbl2.setConstraints(buttonbox,
                                new GridBagConstraints
                                (1,0,1,1,  // x, y, relative dx, dy
                                 0.0, 0.0,     // weights
                                 GridBagConstraints.FIRST_LINE_END,
                                 GridBagConstraints.NONE,
                                 insets, 0, 0));

            ex_add = new JButton(emsgui.xl.get("BUTTON_ADD"));
            buttonbox.add(ex_add);

            ActionListener addexPressed = new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                        {
                            addExclude();
                        }
                };
            ex_add.addActionListener(addexPressed);

            ex_remove = new JButton(emsgui.xl.get("BUTTON_REMOVE"));
            buttonbox.add(ex_remove);

            ActionListener removeexPressed = new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                        {
                            removeExclude();
                        }
                };
            ex_remove.addActionListener(removeexPressed);
            
            ex_edit = new JButton(emsgui.xl.get("BUTTON_EDIT"));
            buttonbox.add(ex_edit);

            ActionListener editexPressed = new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                        {
                            editExclude();
                        }};
            ex_edit.addActionListener(editexPressed);            

            ex_tm = new ExcludesTableModel(emsgui);
            ex_tm.start();
            ex_t = new JTable(ex_tm);

            ex_t.setColumnSelectionAllowed(false);
            ex_t.setRowSelectionAllowed(true);

            // The model must report at least two columns here, or getColumn(1) fails.
            TableColumn column = ex_t.getColumnModel().getColumn (0);
            column.setPreferredWidth(150);
            column = ex_t.getColumnModel().getColumn (1);
            column.setPreferredWidth(150);

            JScrollPane ex_jsp = new JScrollPane(ex_t);
            ex_jsp.setVerticalScrollBarPolicy
                (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            ex_jsp.setHorizontalScrollBarPolicy
                (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            excludespanel.add(ex_jsp);
            gbl2.setConstraints
                (ex_jsp,
                 new GridBagConstraints
                 (0, 0, 1, 1, // x, y, relative dx, dy
                  1.0, 1.0,
                  GridBagConstraints.LINE_END,
                  GridBagConstraints.BOTH,
                  insets, 0, 0));

            ListSelectionListener lsl = new ListSelectionListener()
            {
            public void valueChanged (ListSelectionEvent e)
                {
                    ex_setButtons();
                }
            };
            // Every selection change re-evaluates the buttons. The direct call sets the initial
            // state with nothing selected: add enabled, edit and remove disabled.
            ex_t.getSelectionModel().addListSelectionListener(lsl);
            ex_setButtons();
        }            

    void ex_setButtons()
        {
            // Edit needs exactly one selected row and remove at least one, and all three are off
            // while an editor is open. For example, three rows selected with no editor gives edit
            // off, remove on and add on.
            int rows = ex_t.getSelectedRowCount();
            if (rows == 1 && eex == null)
                ex_edit.setEnabled(true);
            else
                ex_edit.setEnabled(false);
            if (rows > 0 && eex == null)
                ex_remove.setEnabled(true);
            else
                ex_remove.setEnabled(false);
            if (eex == null)
                ex_add.setEnabled(true);
            else
                ex_add.setEnabled(false);
        }
    
    void addExclude()
        {
            // A fresh pair with index -1 marks a new exclude, so closing appends it instead of
            // treating it as an edit of an existing row.
            ex = new String[2];
            cee_index = -1;
            _editExclude();
        }
    void removeExclude()
        {
            // All selected rows go at once, and the configuration is saved only if the model
            // reports a change.
            int[] rows = ex_t.getSelectedRows();
            ex_tm.removeRows (rows);
            if (ex_tm.updateConfig())
                emsgui.ems.config.saveAndPublish();
        }
    void editExclude()
        {
            // Edit is enabled only with exactly one selected row, so this index refers to a real
            // row.
            cee_index = ex_t.getSelectedRow();
            ex = ex_tm.getExclude(cee_index);
            _editExclude();
        }
    void _editExclude()
        {
            // A null exclude from the model opens no editor.
            if (ex == null)
                return;
            
            // The editor gets this panel as its Closing callback. eex is assigned before
            // ex_setButtons, so the buttons are already disabled when the window appears.
            eex = new ConfEditExclude(ex, this, emsgui);
            ex_setButtons();
            eex.setVisible(true);
        }            

    // Interface

    private void interfaces(int row)
        {
            GridBagLayout gbl2 = new GridBagLayout();
            JPanel interfacepanel = new JPanel(gbl2);
            interfacepanel.setBorder(new TitledBorder(emsgui.xl.get("COVPN_NATIF")));

            add(interfacepanel); // GridBagConstraints
            gbl.setConstraints
                (interfacepanel,
                 new GridBagConstraints
                 (0, row, // x, y
                  1, 1,     // relative dx, dy
                  1.0, 1.0,             // weights
                  GridBagConstraints.LINE_END,
                  GridBagConstraints.BOTH,
                  insets, 0, 0));

            Box buttonbox = Box.createVerticalBox();
            interfacepanel.add(buttonbox);
            gbl2.setConstraints(buttonbox,
                                new GridBagConstraints
                                (1,0,1,1,  // x, y, relative dx, dy
                                 0.0, 0.0,     // weight
                                 GridBagConstraints.FIRST_LINE_END,
                                 GridBagConstraints.NONE,
                                 insets, 0, 0));

            int_add = new JButton(emsgui.xl.get("BUTTON_ADD"));
            buttonbox.add(int_add);

            ActionListener addintPressed = new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                        {
                            addInterface();
                        }
                };
            int_add.addActionListener(addintPressed);

            int_remove = new JButton(emsgui.xl.get("BUTTON_REMOVE"));
            buttonbox.add(int_remove);

            ActionListener removeintPressed = new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                        {
                            removeInterface();
                        }
                };
            int_remove.addActionListener(removeintPressed);

            int_tm = new InterfaceTableModel(emsgui);
            // Unlike the excludes model, this model is started from the configuration object
            // directly.
            int_tm.start(emsgui.ems.config);
            int_t = new JTable(int_tm);

            int_t.setColumnSelectionAllowed(false);
            int_t.setRowSelectionAllowed(true);

            TableColumn column = int_t.getColumnModel().getColumn (0);
            // Only column 0 gets a preferred width.
            column.setPreferredWidth(200);

            JScrollPane int_jsp = new JScrollPane(int_t);
            int_jsp.setVerticalScrollBarPolicy
                (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            int_jsp.setHorizontalScrollBarPolicy
                (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            interfacepanel.add(int_jsp);
            gbl2.setConstraints
                (int_jsp,
                 new GridBagConstraints
                 (0, 0, 1, 1, // x, y, relative dx, dy
                  1.0, 1.0,
                  GridBagConstraints.LINE_END,
                  GridBagConstraints.BOTH,
                  insets, 0, 0));

            ListSelectionListener lsl = new ListSelectionListener()
            {
            public void valueChanged (ListSelectionEvent e)
                {
                    int_setButtons();
                }
            };
            int_t.getSelectionModel().addListSelectionListener(lsl);
            int_setButtons();
        }            

    void int_setButtons()
        {
            // There is no edit button for interfaces; a value is entered only through add, which
            // opens the editor on a new slot.
            int rows = int_t.getSelectedRowCount();
            if (rows > 0 && eint == null)
                int_remove.setEnabled(true);
            else
                int_remove.setEnabled(false);
            if (eint == null)
                int_add.setEnabled(true);
            else
                int_add.setEnabled(false);
        }
    
    void addInterface()
        {
            // -1 tells _editInterface to append a new slot before opening the editor.
            cei_index = -1;
            _editInterface();
        }

    void removeInterface()
        {
            int[] rows = int_t.getSelectedRows();
            int_tm.removeRows (rows);
            if (int_tm.updateConfig())
                emsgui.ems.config.saveAndPublish();
        }

    void _editInterface()
        {
            // A new interface starts as an empty string at the end of ints, and the editor works
            // on that index. If it is still empty when the editor closes, closing removes it
            // again.
            if (cei_index == -1)
            {
                ints.add("");
                cei_index = ints.size() - 1;
            }
            
            eint = new ConfEditInterface(ints, cei_index, this, emsgui);
            int_setButtons();
            eint.setVisible(true);
        }
    
    /** Callback for the exclude and interface editors when they
        close; stores accepted changes in the configuration and
        publishes it. */

    public void closing(Window closing)
        {
            // Identity comparison picks which editor closed; any other window is ignored.
            if (closing == eex)
            {
                // A cancelled exclude editor leaves the model untouched, and nothing is saved.
                if (eex.accepted)
                {
                    // Accepted
                    if (cee_index < 0)
                    {
                        // For a new entry, the exclude is taken from the editor's own field, not
                        // from the array passed to it.
                        ex = eex.ex;
                        ex_tm.addExclude(ex);
                    }

                    // For an edit of an existing row nothing is added, and the model's
                    // updateConfig alone decides whether anything changed and so whether to save.
                    if (ex_tm.updateConfig())
                        emsgui.ems.config.saveAndPublish();
                }
                // Clearing eex before ex_setButtons re-enables the exclude buttons.
                eex = null;
                ex_setButtons();
            }
            else if (closing == eint)
            {
                // Remove empty or null strings
                for (int i = 0; i < ints.size(); )
                {
                    String x = (String)ints.get(i);
                    if (x == null
                        || x.equals(""))
                        ints.remove(i);
                    else
                        i ++;
                }
                // The model reloads from the configuration after pruning. The save runs whether or
                // not the interface editor was accepted.
                int_tm.updateFromConfig(emsgui.ems.config);
                emsgui.ems.config.saveAndPublish();
                eint = null;
                int_setButtons();
            }
        }

    public boolean updateConfig()
        {
            boolean changed = false;

            // |= rather than || means every component writes its value even after an earlier one
            // reported a change.
            changed |= ctf_op.updateConfig();
            changed |= ex_tm.updateConfig();
            // int_tm is null when the interfaces panel was not built.
            if (int_tm != null)
                changed |= int_tm.updateConfig();
                
            return changed;
        }

    public void refresh()
        {
            ctf_op.refresh();
            ex_tm.refresh();
            if (int_tm != null)
                int_tm.refresh();
        }

    public boolean validateInput()
        {
            boolean wrong = false;
            // Only the path field is validated; true means wrong, and the translated label text is
            // passed as the field name.
            wrong = ctf_op.validateInput
                (emsgui.xl.get("COVPN_EXEC"));
            
            return wrong;
        }
}
