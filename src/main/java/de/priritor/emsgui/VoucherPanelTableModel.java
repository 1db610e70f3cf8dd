/*
 * Shows the voucher codes stored in the configuration under "vm_code" as a five-column table of
 * translated text: code, type, duration, valid-until and status. update() rebuilds every row from
 * the configuration and fires a data-changed event. getRowCount and getValueAt read those rows,
 * and autofit measures them to set column widths. Column titles are looked up once through
 * emsgui.xl, while cell text goes through emsgui.ems.xl. start() or update() must run before the
 * table asks for its row count, because rows stays null until then.
 */
package de.priritor.emsgui;

import de.priritor.ems.VoucherCode;

import java.awt.Component;
import java.awt.Dimension;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class VoucherPanelTableModel extends AbstractTableModel
   {	
	   /**
	    * Extra pixels added to each measured column width in autofit.
	    */
	   static final int WIDTHMARGIN=10;
	   EMSGUI emsgui;
	   /**
	    * One inner list per voucher, holding the five cell strings in column order; update
	    * replaces the whole list rather than editing it.
	    */
	   ArrayList <ArrayList> rows;

        public VoucherPanelTableModel(EMSGUI emsgui)
        {
        	this.emsgui=emsgui;
        	// getColumnCount reads columnClasses, which is already set here because field
        	// initializers run before the constructor body.
        	initNames();
        }
        
        public void start()
        {
        	update();
        }
        
        /**
         * Synchronized with getRowCount, getValueAt and autofit, so a reader never sees a
         * half-built rows list.
         */
        public synchronized void update()
        {
        	// The new list is assigned before the null check, so a missing "vm_code" entry gives
        	// an empty table instead of stale rows.
        	rows=new ArrayList<ArrayList>();
        	AbstractList vc=emsgui.ems.config.getArrayList("vm_code");
        	if (vc==null) 
        	{
        		fireTableDataChanged();
        		return;
        	}
        	int lines=vc.size();
        	for (int i=0;i<lines;i++)
        	{
        		ArrayList row=new ArrayList(getColumnCount());
        		// column 0 : code
        		VoucherCode v=(VoucherCode)vc.get(i);
        		row.add(v.getCode());
        		// column 1: type
        		String type=null;
        		// Only 'B', 'E' and 'T' have their own keys; any other type character falls back
        		// to the "UNKNOWN" key, which is translated below like the rest.
        		switch (v.getType())
        		{
                case 'B': 
                	type="VPTM_TYPE_BASIC";
                	break;
                case 'E':
                	type="VPTM_TYPE_ENHANCED";
                	break;
                case 'T':
                	type="VPTM_TYPE_TOTAL";
                	break;
                default:
                	type="UNKNOWN";
                	break;
        		}
        		type=emsgui.ems.xl.get(type);
        		row.add(type);
        		// column 2: duration
        		String duration=null;
        		int dur=v.getDuration();
        		// The duration is taken as seconds; zero shows as unknown. For example, 7200 shows
        		// as 2.0 hours and 86400 still shows as 24.0 hours, because the limit is
        		// inclusive, while 172800 shows as 2.0 days.
        		if (dur==0) duration=emsgui.ems.xl.get("UNKNOWN");
        		else
        		{
        			if (dur<=86400)
        			{
        				duration=emsgui.ems.xl.get("VPTM_DURATION_HOURS"
        						,new Float(dur/3600.0));
        			} else
        			{
        			    duration=emsgui.ems.xl.get("VPTM_DURATION_DAYS"
        			    		,new Float(dur/86400.0));
        			}
        		}
        		row.add(duration);
        		// column 3: valid until
        		long valid_until=v.getDate();
        		String valid=null;
        		if (valid_until==0) 
        		{
        			valid=emsgui.ems.xl.get("UNKNOWN");
        		} else
        		{
        			// new Date(long) reads valid_until as milliseconds since the epoch; zero is
        			// treated as "no date".
        			valid=emsgui.ems.xl.get("VPTM_VALIDUNTIL",new Date(valid_until));
        		}
        		row.add(valid);
        		// column 4: status
        		String status=null;
        		// Status codes 1 to 5 map to the five keys; any other value shows the translated
        		// "UNKNOWN".
        		switch(v.getStatus())
        		{
                case 1:
                    status="VPTM_CTL_VALID";
                    break;
                case 2:
                    status="VPTM_CTL_USED";
                    break;
                case 3:
                    status="VPTM_CTL_INVALID";
                    break;
                case 4:
                    status="VPTM_CTL_INVALIDATED";
                    break;
                case 5:
                    status="VPTM_CTL_EXPIRED";
                    break;
                default:
                	status="UNKNOWN";
                	break;
        		}
        		row.add(emsgui.ems.xl.get(status));
        		
        		rows.add(row);
        	}
        	
        	fireTableDataChanged();
        }
        
        /**
         * The length of this array fixes the column count. Adding a column needs a class here, a
         * title in initNames and a cell in update.
         */
        protected Class[] columnClasses = {
                String.class, String.class, String.class, String.class,String.class

         };

         protected String[] columnNames;
         
         private void initNames()
         {
        	 // Exactly five titles are filled in below, which matches the five entries in
        	 // columnClasses.
        	 columnNames=new String[getColumnCount()];
        	 columnNames[0]=emsgui.xl.get("VPTM_COL_CODE");
        	 columnNames[1]=emsgui.xl.get("VPTM_COL_TYPE");
        	 columnNames[2]=emsgui.xl.get("VPTM_COL_DURATION");
        	 columnNames[3]=emsgui.xl.get("VPTM_COL_VALIDUNTIL");
        	 columnNames[4]=emsgui.xl.get("VPTM_COL_STATUS");
         }

         public int getColumnCount() { return columnClasses.length; }

         public synchronized int getRowCount()
         {
                 return rows.size();
         }

         public String getColumnName(int col) { return columnNames[col]; }

         public Class getColumnClass(int col) { return columnClasses[col]; }

         /**
          * An empty table returns "" for any cell. A row or column past the end returns null
          * instead of throwing.
          */
         public synchronized Object getValueAt(int row, int col)
         {
        	 int s=rows.size();
        	 if (s==0) return "";
             if (row>=rows.size()) return null;
             ArrayList r=rows.get(row);
             if (r!=null)
             {
            	if (col>=r.size()) return null;
            	return r.get(col);
             }
             return null;
         }
         
         /**
          * Each column's width becomes the widest preferred width of any of its rendered cells,
          * plus WIDTHMARGIN. For example, if the widest cell is 85 px, the preferred width is 95.
          * With no rows, every column gets just the margin, 10. The calls to getValueAt re-enter
          * this object's lock, which Java allows.
          */
         public synchronized void autofit(JTable  jt)
         {
             int cols=getColumnCount();
             int[] width=new int[cols];
             int num_rows = getRowCount();
             for (int c=0;c<cols;c++)
             {
                 TableCellRenderer tcr=jt.getDefaultRenderer(this.getColumnClass(c));
                 for (int r=0;r<num_rows;r++)
                 {
                     Object o=this.getValueAt(r,c);
                     Component comp=tcr.getTableCellRendererComponent(jt,o,false,false,r,c);
                     Dimension d=comp.getPreferredSize();
                     if (d.width>width[c]) width[c]=d.width;
                 }
                 // Yields to other threads after each column, since measuring every cell of a
                 // large table can take a while.
                 Thread.yield();
             }
             TableColumn column=null;
            for (int i=0;i<cols;i++) 
            {
                // Assumes the view's columns are still in model order, because index i here sets
                // the width measured for model column i.
                column=jt.getColumnModel().getColumn(i);
                column.setPreferredWidth(width[i]+WIDTHMARGIN);
            }
         }

        
   }
