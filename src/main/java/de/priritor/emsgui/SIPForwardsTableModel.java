/*
 * Keeps a sortable Swing table of SIP forwards and moves them between the table and a Config list
 * stored under "sipforward". Each row holds a local port, a remote host and a remote port.
 * updateFromConfig, reached through start or refresh, rebuilds the rows from the config. The add,
 * update and remove methods edit rows and notify listeners, and updateConfig writes the table back
 * into the config. Every row edit except removal re-sorts the rows by sortColumn before
 * fireTableDataChanged.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.SIPForward;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class SIPForwardsTableModel extends AbstractTableModel {

   /**
    * Used only to look up the three column headers in initColumnNames.
    */
   EMSGUI emsgui;

   /**
    * Last config passed to updateFromConfig. refresh reloads from it and updateConfig writes into
    * it, so updateConfig needs an earlier start or update with a non-null config.
    */
   Config config;

   /* contents */
   java.util.ArrayList<Object[]> rows;

   /* which column to sort by */
   int sortColumn = 0;

   /**
    * Headers are built here, so emsgui must already be usable. The table stays empty until start
    * is called.
    */
   public SIPForwardsTableModel( EMSGUI emsgui)
   {
      this.emsgui = emsgui;
      initColumnNames();
      rows = new ArrayList<Object[]>();
   }

   public void start( Config c)
   {
      updateFromConfig( c);
   }

   public void updateFromConfig( Config c)
   {
      // A fresh list replaces the old one, so a null config leaves an empty table rather than
      // stale rows.
      rows = new ArrayList<Object[]>( 0);
      config = c;
      if( c == null)
         return;

      AbstractList<SIPForward> sfs = config.getArrayList( "sipforward");
      if( sfs != null)
      {
         for( int i = 0; i < sfs.size(); i++)
         {
            SIPForward sf = sfs.get( i);
            addSIPForward( sf);
         }
      }

   }

   void addSIPForward( SIPForward sf)
   {
      // The columns are local port, remote host and remote port. Boxing the ports as Integer
      // matches columnClasses and the casts in compareRowToSF and getSIPForward.
      Object[] o = new Object[3];
      o[0] = new Integer( sf.localport);
      o[1] = sf.remotehost;
      o[2] = new Integer( sf.remoteport);
       synchronized ( rows) {
           rows.add( o);
           // Re-sorting after each insert keeps rows ordered, so indices given to updateSIPForward
           // and removeSIPForward are positions in the sorted list, not insertion order.
           sortRowsByColumn( sortColumn);
       }
      fireTableDataChanged();
   }

   void updateSIPForward( SIPForward sf, int index)
   {
       synchronized ( rows) {
           // The stored array is changed in place and then re-sorted, because the edited key may
           // move the row.
           Object[] o = rows.get( index);
           o[0] = new Integer( sf.localport);
           o[1] = sf.remotehost;
           o[2] = new Integer( sf.remoteport);
           sortRowsByColumn( sortColumn);
       }
      fireTableDataChanged();
   }

   void removeSIPForward( int index)
   {
       synchronized ( rows) {
           rows.remove( index);
       }
      fireTableDataChanged();
   }

   public void removeRows( int[] remove)
   {
       synchronized ( rows) {
           for( int i = 0; i < remove.length; i++)
           {
               // Marking slots with null first keeps the remaining indices in remove pointing at
               // the right rows, since deleting right away would shift later rows. A duplicate
               // index just marks the same slot twice.
               rows.set( remove[i], null);
           }
           while( rows.contains( null))
               rows.remove( null);
       }
      fireTableDataChanged();
   }

   /**
    * Makes the config list match the table in two passes and reports whether anything changed. For
    * example, take a table with local ports 5060 and 5070 and a config with 5060 and 5080, all
    * with the same host and remote port. The first pass appends 5070, the second drops 5080, and
    * the method returns true.
    */
   public boolean updateConfig()
   {
      boolean changed = false;
      ArrayList<SIPForward> remove = new ArrayList<SIPForward>();

      AbstractList<SIPForward> inConfig = config.getArrayList( "sipforward");

       synchronized ( rows) {

           for( int i = 0; i < rows.size(); i++)
           {
               Object[] o = rows.get( i);

               /* check whether this forward is already in config */
               boolean isIn = false;
               if( inConfig != null)
               {
                   for( int j = 0; j < inConfig.size(); j++)
                   {
                       SIPForward csf = inConfig.get( j);
                       if( compareRowToSF( o, csf))
                       {
                           isIn = true;
                           break;
                       }
                   }
               }
               if( !isIn)
               {
                   // A config without the list gets a new one registered under "sipforward" before
                   // the first add.
                   if( inConfig == null)
                   {
                       inConfig = new ArrayList<SIPForward>();
                       config.setParam( "sipforward", inConfig);
                   }
                   SIPForward sf = new SIPForward( ((Integer)o[0]).intValue(), (String)o[1], ((Integer)o[2]).intValue());

                   inConfig.add( sf);
                   changed = true;
               }
           } // end for( i)

           remove = new ArrayList<SIPForward>();

           if( inConfig != null)
           {
               for( int i = 0; i < inConfig.size(); i++)
               {
                   SIPForward csf = inConfig.get( i);
                   boolean isIn = false;
                   for( int j = 0; j < rows.size(); j++)
                   {
                       Object[] o = rows.get( j);
                       if( compareRowToSF( o, csf))
                       {
                           isIn = true;
                           break;
                       }
                   }

                   /* if forward not in table, add for removal from config */
                   if( !isIn)
                   {
                       // Removals are collected and applied after the loop, so the config list is
                       // not shrunk while it is being indexed.
                       remove.add( csf);
                       changed = true;
                   }
               }
           }

           /** remove forwards from config */
           for( int i = 0; i < remove.size(); i++)
           {
               Object o = remove.get( i);
               inConfig.remove( o);
           }
       }
      return changed;
   }

   /**
    * Two entries are equal only when the local port, the remote port and the remote host all
    * match. The ports are compared first.
    */
   private static boolean compareRowToSF( Object[] row, SIPForward sf)
   {
      if( sf.localport != ((Integer)row[0]).intValue())
         return false;
      if( sf.remoteport != ((Integer)row[2]).intValue())
         return false;
      String rh = (String) row[1];
      String rh2 = sf.remotehost;
      if( !rh2.equals( rh))
         return false;
      return true;
   }

   public void refresh()
   {
      updateFromConfig( config);
   }

   private void sortRowsByColumn( int col)
   {
      // This is an exchange sort: each position i is compared with every later row and swapped
      // when its value is larger, leaving ascending order. For 5070, 5060, 5080, pass i=0 swaps
      // the first two to give 5060, 5070, 5080, and no further swaps follow.
      int s = rows.size();
      for( int i = 0; i < s-1; i++)
      {
         for( int j = i+1; j < s; j++)
         {
            if( compareRows( i, j, col) > 0)
               swapRows( i, j);
         }
      }
   }

   private void swapRows( int row1, int row2)
   {
      Object[] buffer = rows.get( row1);
      rows.set( row1, rows.get( row2));
      rows.set( row2, buffer);
   }

   /**
    * Compares the cells of two rows with regard to the column
    * given. The row numbers are indices into the ArrayList `rows'.
    * <p>
    * Returns a negative value if row1's cell in column <CODE>col</CODE>
    * is 'smaller than' row2's cell, a positive value if it is 'larger', and 0
    * if the cells are equal.
    * <p>
    * The values must support a method <CODE>compareTo()</CODE>.
    */
   private int compareRows( int row1, int row2, int col)
   {
      // getValueAt locks rows again. Java monitors are reentrant, so this works while the sorting
      // caller already holds that lock.
      Comparable o1 = (Comparable) getValueAt( row1, col);
      Comparable o2 = (Comparable) getValueAt( row2, col);
      return o1.compareTo( o2);
   }

            /***  AbstractTableModel interface */

   protected Class[] columnClasses = new Class[] {
      Integer.class, String.class, Integer.class
   };

   protected String[] columnNames = null;

   private void initColumnNames()
   {
      // Only the first call fills the array.
      if( columnNames != null)
         return;

      columnNames = new String[3];
      columnNames[0] = emsgui.xl.get( "LocalPort");
      columnNames[1] = emsgui.xl.get( "RemoteSIPProxy");
      columnNames[2] = emsgui.xl.get( "RemotePort");
   }

   public int getColumnCount()
   {
      return columnNames.length;
   }

   public int getRowCount()
   {
       synchronized ( rows) {
           return rows.size();
       }
   }

   public String getColumnName( int col)
   {
      return columnNames[col];
   }

   public Class getColumnClass( int col)
   {
      return columnClasses[col];
   }

   public Object getValueAt( int row, int col)
   {
       synchronized ( rows) {
           // A row index out of range yields null instead of throwing.
           if( row < 0 || row >= rows.size())
               return null;

           Object[] r = rows.get( row);
           Object x = r[col];
           return x;
       }
   }

   public SIPForward getSIPForward( int row)
   {
       synchronized ( rows) {
           if( row < 0 || row >= rows.size())
               return null;

           Object[] o = rows.get( row);
           // A new SIPForward is built from the row on each call, so editing it does not change
           // the table unless it is passed to updateSIPForward.
           SIPForward sf = new SIPForward(
                   ((Integer) o[0]).intValue(),
                   (String) o[1],
                   ((Integer) o[2]).intValue());
           return sf;
       }
   }
}
