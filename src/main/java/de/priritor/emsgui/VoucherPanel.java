/*
 * Swing panel that manages a list of voucher codes stored in the config under "vm_code" and
 * exchanges text commands about them over the connection. Button presses only hand an action
 * constant to TimeOuterFirer. runq_run later maps that constant back to a work method, which
 * builds a LIST, INFO or USE command, sends it through sendVoucherDialog and starts a shared
 * communication timeout. Replies come in through receive_reply and are moved to the Swing event
 * thread, where they cancel the timeout and update the list and its table model. The constructor
 * builds the panel; start must then be called to set the button states and register the panel as
 * VoucherMgr.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.VoucherCode;
import de.priritor.emsc.VoucherMgr;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VoucherPanel extends JPanel implements	VoucherMgr,
                                                    Runq_Runnable,
                                                    TimeOutable
{
    /**
     * Hint values handed to TimeOuterFirer.fire and switched on again in runq_run; each must be
     * distinct and have a case there.
     */
    private final static int ACTION_ADD_PRESSED             = 1;
    private final static int ACTION_UPDATE_PRESSED          = 2;
    private final static int ACTION_CLEANUP_PRESSED         = 3;
    private final static int ACTION_SENDSEL_PRESSED         = 4;
    private final static int ACTION_SEND_PRESSED            = 5;

    /**
     * Value passed to TimeOuter.reschedule whenever a command is sent; if no reply cancels it
     * first, timeout() shows VP_S_Timeout.
     */
    private final static int TIMEOUT = 10*1000;

    EMSGUI e;
    InputValidator iv;
    Insets insets;

    JPanel np;
    JPanel sp;

    GridBagLayout npl;
    GridBagLayout spl;

    JTextFieldValidated voc;

    JButton b_add;
    JButton b_update;
    JButton b_clean_up;
    JButton b_send_sel;
    JTextFieldValidated vc;
    JButton b_send;

    JLabel status;

    JScrollPane jsp;
    VoucherPanelTableModel vptm;
    JTable table;

    /**
     * Backing fields for the Runq_Runnable accessors; this class only stores and returns them.
     */
    int runq_state;
    String runq_name;
    TimeOuter to_timeout;  // Kommunikations-Timeout

    /**
     * Builds the north, south and center areas in that order, because the table's selection
     * listener created in centerPanel calls voucherSelection_setButtons, which needs b_send_sel
     * from northPanel. Nothing is sent and the panel is not registered for replies until start
     * runs.
     */
    public VoucherPanel( EMSGUI e)
    {
        super( new BorderLayout());

        this.e = e;
        setComponentOrientation( e.co);

        insets = new Insets( 3, 3, 3, 3);			// oben, links, unten, rechts
        iv = new InputValidator( e,
                                 true,
                                 true,
                                 true,
                                 false,
                                 true);

        northPanel();
        southPanel();
        centerPanel();
    }

    public void start()
    {
        // Buttons and status text are brought in line with the current connection state before the
        // panel registers for replies.
        connectionStateChanged();

        e.ems.setVoucherMgr( this);
    }

    /**
     * Top row: label in grid column 0, the code field in column 1, then Add, Update, Clean Up and
     * Send Selected in columns 2 to 5. Only the text field has weightx 1.0 and fill BOTH, so it
     * alone takes extra width.
     */
    private void northPanel()
    {
        npl = new GridBagLayout();
        np = new JPanel( npl);
        np.setComponentOrientation( e.co);
        np.setBorder( new javax.swing.border.TitledBorder( e.ems.xl.get( "VP_Manage")));
        add( np, BorderLayout.PAGE_START);

        {
            JLabel text = new JLabel( e.ems.xl.get( "VP_VoC"));
            np.add( text);
            npl.setConstraints( text,
                new GridBagConstraints(
                    0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
        }

        {
            voc = new JTextFieldValidated( "", 35, iv);
            np.add( voc);
            npl.setConstraints( voc,
                new GridBagConstraints(
                    1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
        }

        {
            b_add = new JButton( e.ems.xl.get( "VP_B_Add"));
            np.add( b_add);
            npl.setConstraints( b_add,
                new GridBagConstraints(
                    2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        }

        {
            b_update = new JButton( e.ems.xl.get( "VP_B_Update"));
            np.add( b_update);
            npl.setConstraints( b_update,
                new GridBagConstraints(
                    3, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        }

        {
            b_clean_up = new JButton( e.ems.xl.get( "VP_B_Clean_Up"));
            np.add( b_clean_up);
            npl.setConstraints( b_clean_up,
                new GridBagConstraints(
                    4, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        }

        {
            b_send_sel = new JButton( e.ems.xl.get( "VP_B_Send_Sel"));
            np.add( b_send_sel);
            npl.setConstraints( b_send_sel,
                new GridBagConstraints(
                    5, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        }
        
        // action listeners

        {
            // Each listener only forwards to the matching _xxxPressed method, so the actual work
            // is queued rather than done inside the listener.
            ActionListener addPressed = new ActionListener()
            {
                public void actionPerformed( ActionEvent e)
                {
                    _addPressed();
                }
            };
            b_add.addActionListener( addPressed);
        }

        {
            ActionListener updatePressed = new ActionListener()
            {
                public void actionPerformed( ActionEvent e)
                {
                    _updatePressed();
                }
            };
            b_update.addActionListener( updatePressed);
        }

        {
            ActionListener cleanupPressed = new ActionListener()
            {
                public void actionPerformed( ActionEvent e)
                {
                    _cleanupPressed();
                }
            };
            b_clean_up.addActionListener( cleanupPressed);
        }

        {
            ActionListener sendselPressed = new ActionListener()
            {
                public void actionPerformed( ActionEvent e)
                {
                    _sendselPressed();
                }
            };
            b_send_sel.addActionListener( sendselPressed);
        }
    }

    /**
     * Bottom area: a wrapper panel holds the direct-send box (code field plus Send) in column 0
     * and the status box in column 1, which has weight 1.0 in both directions and takes the spare
     * space.
     */
    private void southPanel()
    {
        {
            GridBagLayout sbl = new GridBagLayout();
            JPanel sb = new JPanel( sbl);
            sb.setComponentOrientation( e.co);
            add( sb, BorderLayout.PAGE_END);

            spl = new GridBagLayout();
            sp = new JPanel( spl);
            sp.setComponentOrientation( e.co);
            sp.setBorder( new javax.swing.border.TitledBorder( e.ems.xl.get( "VP_Direct")));
            sb.add( sp);
            sbl.setConstraints( sb,
                new GridBagConstraints(
                    0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
        
            {
                JLabel text = new JLabel( e.ems.xl.get( "VP_Vc"));
                sp.add( text);
                spl.setConstraints( text,
                    new GridBagConstraints(
                        0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
            }
        
            {
                vc = new JTextFieldValidated( "", 10, iv);
                sp.add( vc);
                spl.setConstraints( vc,
                    new GridBagConstraints(
                        1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
            }
        
            {
                b_send = new JButton( e.ems.xl.get( "VP_B_Send"));
                sp.add( b_send);
                spl.setConstraints( b_send,
                    new GridBagConstraints(
                        2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
            }

            {
                ActionListener sendPressed = new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        _sendPressed();
                    }
                };
                b_send.addActionListener( sendPressed); 
            }

            GridBagLayout mepal = new GridBagLayout();
            JPanel mepa = new JPanel( mepal);
            mepa.setComponentOrientation( e.co);
            mepa.setBorder( new javax.swing.border.TitledBorder( e.ems.xl.get( "VP_Status")));
            sb.add( mepa);
            sbl.setConstraints( mepa,
                new GridBagConstraints(
                    1, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));

            status = new JLabel( "");
            mepa.add( status);
            mepal.setConstraints( status,
                new GridBagConstraints(
                    0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
        }
    }

    /**
     * The model is started before the JTable is built on it; every later change of row selection
     * re-evaluates whether Send Selected is enabled.
     */
    private void centerPanel()
    {
        vptm = new VoucherPanelTableModel( e);
        vptm.start();
        table = new JTable( vptm);

        table.setComponentOrientation( e.co);
        table.setColumnSelectionAllowed( false);
        table.setRowSelectionAllowed( true);

        {
            ListSelectionListener lsl = new ListSelectionListener()
            {
                public void valueChanged( ListSelectionEvent e)
                {
                    voucherSelection_setButtons();
                }
            };
            table.getSelectionModel().addListSelectionListener( lsl);
        }

        jsp = new JScrollPane( table);
        jsp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jsp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setBorder( new javax.swing.border.TitledBorder( e.ems.xl.get( "VP_Managed_vouchers")));
        add( jsp, BorderLayout.CENTER);

        vptm.autofit( table);  // setzt zumindest die breiten
    }

    /**
     * A missing connection object counts as inactive. Update and Send follow the connection state
     * and the status shows not-connected or ready; Add and Clean Up are not touched here.
     */
    public void connectionStateChanged()
    {
        Connection c = e.ems.c;
        boolean conn_active = false;

        if( c != null)
            conn_active = c.isActive();

        b_update.setEnabled( conn_active);
        b_send.setEnabled( conn_active);

        if( !conn_active)
            status.setText( e.ems.xl.get( "VP_S_NotConnected"));
        else
            status.setText( e.ems.xl.get( "VP_S_Ready"));

        voucherSelection_setButtons();
    }

    /**
     * Send Selected needs both an active connection and at least one selected row; e.g. connected
     * with 0 rows selected leaves it disabled.
     */
    protected void voucherSelection_setButtons()
    {
        Connection c = e.ems.c;
        boolean conn_active = false;

        if( c != null)
            conn_active = c.isActive();

        int rows = table.getSelectedRowCount();

        if( !conn_active || rows == 0)
            b_send_sel.setEnabled( false);
        else
            b_send_sel.setEnabled( true);
    }

    /**
     * The five _xxxPressed methods only queue work by hint; runq_run later calls the matching
     * private method.
     */
    protected void _addPressed()
    {
        TimeOuterFirer.fire( this, ACTION_ADD_PRESSED);
    }

    protected void _updatePressed()
    {
        TimeOuterFirer.fire( this, ACTION_UPDATE_PRESSED);
    }

    protected void _cleanupPressed()
    {
        TimeOuterFirer.fire( this, ACTION_CLEANUP_PRESSED);
    }

    protected void _sendselPressed()
    {
        TimeOuterFirer.fire( this, ACTION_SENDSEL_PRESSED);
    }

    protected void _sendPressed()
    {
        TimeOuterFirer.fire( this, ACTION_SEND_PRESSED);
    }

    /**
     * The code is upper-cased first and its length picks the request: 12 characters request a
     * carnet via LIST, 10 characters add one voucher, and any other length (e.g. 11) only shows
     * VP_S_InvalidCode.
     */
    private void addPressed()
    {
        String voctext = voc.getText().toUpperCase();
        int len = voctext.length();

        if( len == 12)
            getCarnet( voctext);
        else if( len == 10)
            addVoucher( voctext);
        else
            status.setText( e.ems.xl.get( "VP_S_InvalidCode"));
    }

    /**
     * Collects codes for INFO requests: the selected rows if there are any, else every stored
     * code. Table row i is read as list index i, so the table must show the list in its stored
     * order. A missing list returns without sending.
     */
    private void updatePressed()
    {
        int rows = table.getSelectedRowCount();
        String[] codes;

        if( rows > 0)
        {
            // selected rows

            int[] row = table.getSelectedRows();
            codes = new String[ row.length];

            AbstractList v = e.ems.config.getArrayList( "vm_code");
            if( v == null)
                return;

            // Codes are copied out under the lock, and update is called only after the
            // synchronized block ends, so the list is not held while commands are sent.
            synchronized( v)
            {
                for( int i = 0; i < row.length; i++)
                {
                    int index = row[ i];
                    VoucherCode code = (VoucherCode) v.get( index);
                    codes[ i] = code.getCode();
                }
            }
        }
        else
        {
            // complete list

            AbstractList v = e.ems.config.getArrayList( "vm_code");
            if( v == null)
                return;

            synchronized( v)
            {
                int l = v.size();
                codes = new String[ l];
    
                for( int i = 0; i < l; i++)
                {
                    VoucherCode code = (VoucherCode) v.get( i);
                    codes[ i] = code.getCode();
                }
            }
        }

        update( codes);
    }

    /**
     * With no selection cleanupAll runs instead; otherwise only selected entries with status 0, 2,
     * 3, 4 or 5 are removed.
     */
    private void cleanupPressed()
    {
        int rows = table.getSelectedRowCount();

        if( rows == 0)
        {
            // no selection => clean up the whole list

            cleanupAll();
            return;
        }
        
        int[] row = table.getSelectedRows();

        AbstractList v = e.ems.config.getArrayList( "vm_code");
        if( v == null)
            return;

        synchronized( v)
        {
            for( int i = 0; i < rows; i++)
            {
                VoucherCode code = (VoucherCode) v.get( row[ i]);
                int stat = code.getStatus();

                // statuses 2..5 and 0 may be removed
                if( stat == 2
                 || stat == 3
                 || stat == 4
                 || stat == 5
                 || stat == 0)
                {
                    // Entries are nulled rather than removed so that the remaining selected
                    // indices still point at the right elements; e.g. removing row 1 at once would
                    // shift the entry from row 3 to index 2.
                    v.set( row[ i], null);
                }
            }

            // remove nulls

            for( int i = 0; i < v.size(); )
            {
                // The index only advances when nothing was removed, because remove shifts the next
                // element into slot i.
                if( v.get( i) == null)
                    v.remove( i);
                else
                    i++;
            }
        }

        // updateTable hands the model refresh to the event thread, since this method runs as a
        // queued job.
        updateTable();
    }

    /**
     * Unlike cleanupPressed, status 0 is kept here; only statuses 2 to 5 are dropped, across the
     * whole list.
     */
    private void cleanupAll()
    {
        AbstractList v = e.ems.config.getArrayList( "vm_code");
        if( v == null)
            return;

        synchronized( v)
        {
            // Example: statuses [2, 1, 3]. Index 0 is removed, the 1 moves to index 0 and is kept
            // (i becomes 1), then the 3 at index 1 is removed, leaving [1].
            for( int i = 0; i < v.size(); )  
            {
                {
                    VoucherCode code = (VoucherCode) v.get( i);
                    int stat = code.getStatus();

                    // statuses 2..5 are removed
                    if( stat == 2
                     || stat == 3
                     || stat == 4
                     || stat == 5)
                    {
                        v.remove( i);
                        continue;
                    }
                }
                i++;
            }
        }

        updateTable();
    }

    /**
     * Sends one USE command per selected row, each made of the lines USE, the lower-cased username
     * and the code.
     */
    private void sendselPressed()
    {
        int rows = table.getSelectedRowCount();

        if( rows == 0)
            return;
        
        int[] row = table.getSelectedRows();

        AbstractList v = e.ems.config.getArrayList( "vm_code");
        if( v == null)
            return;

        synchronized( v)
        {
            // The timeout is started once for the whole batch, and the first reply of any kind
            // cancels it in _receive_reply.
            scheduleTimeout();

            // Between consecutive sends the thread sleeps 500 ms, e.g. twice for 3 rows and never
            // after the last, and the list lock stays held during the pauses.
            for( int i = 0; i < rows; i++)
            {
                StringBuilder sb = new StringBuilder();

                sb.append( "USE\n");
                sb.append( e.ems.config.getString( "username").toLowerCase());
                sb.append( '\n');

                VoucherCode code = (VoucherCode) v.get( row[ i]);
                String codestring = code.getCode();
                sb.append( codestring);
                sb.append( '\n');

                status.setText( e.ems.xl.get( "VP_S_Sending", codestring));
                send_command( sb.toString());

                // short pause between consecutive sends

                if( i + 1 < rows)
                    try { Thread.sleep( 500); } catch( Exception ex) {}
            }
        }
    }

    /**
     * Sends one USE command for the code typed in the direct field. Unlike addPressed, the length
     * is not checked and the code is not added to the managed list.
     */
    private void sendPressed()
    {
        String code = vc.getText();
        if( code == null)
            return;
        code = code.toUpperCase();

        StringBuilder sb = new StringBuilder();

        sb.append( "USE\n");
        sb.append( e.ems.config.getString( "username").toLowerCase());
        sb.append( '\n');
        sb.append( code);
        sb.append( '\n');

        status.setText( e.ems.xl.get( "VP_S_Sending", code));

        scheduleTimeout();
        send_command( sb.toString());
    }

    /**
     * Creates the TimeOuter on first use; later calls reschedule that same instance, so all
     * outgoing requests share one timeout.
     */
    private void scheduleTimeout()
    {
        if( to_timeout == null)
            to_timeout = new TimeOuter( this, "VoucherPanel Timeout");

        to_timeout.reschedule( TIMEOUT);
    }

    /**
     * Does nothing when no request has been sent yet, since to_timeout is only created by
     * scheduleTimeout.
     */
    private void cancelTimeout()
    {
        if( to_timeout == null)
            return;

        to_timeout.cancel();
    }

    /**
     * The button jobs run on the TimeOuterFirer; like the replies, they leave the table to the
     * Swing event thread.
     */
    private void updateTable()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                vptm.update();
                vptm.autofit( table);
            }
        } );
    }

    // Runq_Runnable

    public int getRunqState()
    {
        return runq_state;
    }

    public void setRunqState( int state)
    {
        runq_state = state;
    }

    public void runq_setName( String name)
    {
        runq_name = name;
    }

    public String runq_getName()
    {
        return runq_name;
    }

    /**
     * Receives the hint that the _xxxPressed methods passed to TimeOuterFirer.fire; an unknown
     * hint does nothing.
     */
    public void runq_run( int hint)
    {
        switch( hint)
        {
            case ACTION_ADD_PRESSED:
                addPressed();
                break;

            case ACTION_UPDATE_PRESSED:
                updatePressed();
                break;

            case ACTION_CLEANUP_PRESSED:
                cleanupPressed();
                break;

            case ACTION_SENDSEL_PRESSED:
                sendselPressed();
                break;

            case ACTION_SEND_PRESSED:
                sendPressed();
                break;
        }
    }

    // TimeOutable

    public void timeout( TimeOuter to)
    {
        // Only the panel's own TimeOuter is acted on; any other TimeOuter passed in is ignored.
        if( to == to_timeout)
        {
            status.setText( e.ems.xl.get( "VP_S_Timeout"));
        }
    }

    // Voucher

    private void addVoucher( String code)
    {
        // Only the part before the first ';' is stored here, while the whole string is sent in the
        // INFO request; when no active connection exists, no request is sent.
        status.setText( e.ems.xl.get( "VP_S_VoucherAdded"));
        String[] x = Misc.StringSplit( code, ';');

        addVoucherNoMessage( x[ 0]);
        updateTable();

        Connection c = e.ems.c;
        boolean conn_active = false;

        if( c != null)
            conn_active = c.isActive();

        if( conn_active)
            update( code);
    }

    /**
     * The list is created and stored under vm_code on first use, so later lookups in this class
     * find it.
     */
    private void addVoucherNoMessage( String data)
    {
        AbstractList v = e.ems.config.getArrayList( "vm_code");
        if( v == null)
        {
            v = new ArrayList();
            e.ems.config.setParam( "vm_code", v);
        }

        // Matching uses only the first ';'-separated field, the code. A record whose code is
        // already listed overwrites that entry through setAll; otherwise a new VoucherCode is
        // appended, so this method never adds a duplicate code.
        String[] d = Misc.StringSplit( data, ';');

        synchronized( v)
        {
            int l = v.size();

            for( int i = 0; i < l; i++)
            {
                VoucherCode code = (VoucherCode) v.get( i);
    
                if( d[ 0].equals( code.getCode()))
                {
                    // code data aktualisieren

                    code.setAll( data);
                    return;
                }
            }

            // code in liste nicht gefunden => neu hinzu

            v.add( new VoucherCode( data));
        }
    }

    /**
     * Sends LIST with the 12-character code; reply_list merges the voucher lines of the reply into
     * the list.
     */
    private void getCarnet( String code)
    {
        status.setText( e.ems.xl.get( "VP_S_RequestingCarnet"));

        StringBuilder sb = new StringBuilder();

        sb.append( "LIST\n");
        sb.append( code);
        sb.append( '\n');

        scheduleTimeout();
        send_command( sb.toString());
    }

    /**
     * Splits the codes into INFO commands of at most ten; e.g. 23 codes go out as batches of 10,
     * 10 and 3 at offsets 0, 10 and 20. Null or empty input sends nothing and starts no timeout.
     */
    private void update( String[] codes)
    {
        // codes are requested in batches of at most 10 per INFO command

        if( codes == null || codes.length == 0)
            return;

        scheduleTimeout();

        for( int offset = 0; offset < codes.length;)
        {
            int num = codes.length - offset;

            if( num > 10)
                num = 10;

            StringBuilder sb = new StringBuilder();

            sb.append( "INFO\n");

            for( int i = offset; i < offset + num; i++)
            {
                sb.append( codes[ i]);
                sb.append( '\n');
            }

            send_command( sb.toString());

            offset += num;
        }
    }

    /**
     * Single-code INFO request used after adding a voucher; unlike the batch version it also sets
     * the status text.
     */
    private void update( String code)
    {
        status.setText( e.ems.xl.get( "VP_S_RequestingVoucherInfo"));

        StringBuilder sb = new StringBuilder();

        sb.append( "INFO\n");
        sb.append( code);
        sb.append( '\n');

        scheduleTimeout();
        send_command( sb.toString());
    }

    /**
     * Every command goes out through sendVoucherDialog as newline-separated text whose first line
     * names the command.
     */
    private void send_command( String data)
    {
        e.ems.sendVoucherDialog( data);
    }

    // VoucherMgr

    public void receive_reply( String data)
    {
        // The reply is handed to the event thread, so parsing, list changes and Swing updates for
        // replies all run there; the final copy lets the anonymous Runnable read it.
        final String d = data;

            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    _receive_reply( d);
                }
            } );
        }

    private void _receive_reply( String data)
    {
        cancelTimeout();

        String[] line = Misc.StringSplit( data, '\n');
        int len = line.length;

        if( "REPLY LIST".equals( line[ 0]))
        {
            // A LIST reply needs at least the header and label lines; e.g. 4 lines give a label
            // and 2 data lines.
            if( len < 2)
                return;

            String label = line[ 1];
            String[] d = new String[ len - 2];
            System.arraycopy( line, 2, d, 0, len - 2);

            reply_list( label, d);
        }
        else
        if( "REPLY INFO".equals( line[ 0]))
        {
            String[] d = new String[ len - 1];
            System.arraycopy( line, 1, d, 0, len - 1);

            reply_info( d);
        }
        else
        if( "REPLY USE".equals( line[ 0]))
        {
            String[] d = new String[ len - 1];
            System.arraycopy( line, 1, d, 0, len - 1);

            reply_use( d);
        }
    }

    /**
     * Same as the two-argument form with no extra data for the message.
     */
    public boolean parseReply( String line)
    {
        return parseReply( line, null);
    }

    /**
     * Splits the line on whitespace; a first token of OK shows VP_S_OK and returns true. Otherwise
     * the second token selects the message key, a line with a single token gives VP_S_ERROR, and
     * info is passed to the lookup together with the key. Callers stop processing when this
     * returns false.
     */
    public boolean parseReply( String line, String info)
    {
        String[] r = Misc.StringSplitWhitespace( line);

        if( "OK".equals( r[ 0]))
        {
            status.setText( e.ems.xl.get( "VP_S_OK"));
            return true;
        }

        String ec = null;

        if( r.length < 2)
        {
            // kein OK, aber auch kein Fehlercode: allgemeiner Fehler
            ec = "VP_S_ERROR";
        } else
        if( "NO_SUCH_TRANSACTION".equals( r[ 1]))
        {
            ec = "VP_S_NO_SUCH_TRANSACTION";
        } else
        if( "NO_SUCH_USER".equals( r[ 1]))
        {
            ec = "VP_S_NO_SUCH_USER";
        } else
        if( "NO_SUCH_VOUCHER".equals( r[ 1]))
        {
            ec = "VP_S_NO_SUCH_VOUCHER";
        } else
        if( "VOUCHER_ALREADY_USED".equals( r[ 1]))
        {
            ec = "VP_S_VOUCHER_ALREADY_USED";
        } else
        if( "VOUCHER_NOT_YET_VALID".equals( r[ 1]))
        {
            ec = "VOUCHER_NOT_YET_VALID";
        } else
        if( "VOUCHER_NO_LONGER_VALID".equals( r[ 1]))
        {
            ec = "VOUCHER_NO_LONGER_VALID";
        }

        status.setText( e.ems.xl.get( ec, info));
        return false;  
    }

    /**
     * data[0] is the status line, and only if it parses as OK are the following lines merged in as
     * voucher records. An empty reply does nothing.
     */
    private void reply_list( String label, String[] data)
    {
        if( data.length < 1)
            return;

        if( parseReply( data[ 0]) == false)
            return;

        for( int i = 1; i < data.length; i++)
            addVoucherNoMessage( data[ i]);

        // The model is refreshed directly because this code runs on the event thread by way of
        // receive_reply.
        vptm.update();
        vptm.autofit( table);
    }

    /**
     * Every line after the header is treated as a voucher record, with no status line to check.
     */
    private void reply_info( String[] data)
    {
        for( int i = 0; i < data.length; i++)
            addVoucherNoMessage( data[ i]);

        vptm.update();
        vptm.autofit( table);
    }

    /**
     * Expects the used code in data[0] and the status line in data[1]. On OK, every list entry
     * with that code gets status 2, which both cleanup paths later remove.
     */
    private void reply_use( String[] data)
    {
        if( data.length < 2)
            return;

        String codestring = data[ 0];

        if( parseReply( data[ 1], codestring) == false)
            return;

        AbstractList v = e.ems.config.getArrayList( "vm_code");
        if( v == null)
            return;

        synchronized( v)
        {
            int len = v.size();
 
            for( int i = 0; i < len; i++)
            {
                VoucherCode code = (VoucherCode) v.get( i);

                if( codestring.equals( code.getCode()))
                    code.setStatus( 2);
            }
        }

        vptm.update();
        vptm.autofit( table);
    }
}
