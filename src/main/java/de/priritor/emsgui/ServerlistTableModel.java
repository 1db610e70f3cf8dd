package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Server;
import de.priritor.emsc.ServerCriterion;

import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of servers ordered by computed preference, highest first. Every row holds eight display
 * strings, and index maps table rows back to the array given to update.
 */
public class ServerlistTableModel extends AbstractTableModel {
	
	
	/* extra width added to each table column */
	final static int WIDTHMARGIN = 10;
	
	EMSGUI emsgui;
	
	/* contents */
	java.util.ArrayList<ArrayList> rows;
	
	/* sort order: maps each table row to its position in the server
	 * array given to update(). Can be obtained by getIndex(i).
	 */
	int[] index;
	/* translations */
	String yes, no, maybe;
	
	public ServerlistTableModel( EMSGUI emsgui) {
		this.emsgui = emsgui;
		initNames();
	}

	public void start( Server[] s) {
		update( s);
	}

	/**
	 * Rebuilds all rows from s, which must be non-null. An empty array gives an empty table.
	 */
	public synchronized void update( Server[] s) {
		rows = new ArrayList<ArrayList>();
		/* calculate preferences for each server in s[] */
		int[] pref = new int[s.length];
		boolean sort_alphabetically = false; // set to true in case of error
		int i;
		int pref_min = Integer.MAX_VALUE; // minimum nonzero preference
		int pref_max = 0; 
		
		try {
			/* get criteria list */
			AbstractList sca
				= emsgui.ems.config.getArrayList( "server_criterion");

			/* weights per protocol and delay influence */
			final double httpW = 0.5;
			final double httpGW = 0.7;
			final double httpsW = 1.0;
			final double httpsGW = 0.6;
			final double ftpW = 0.95;
			final double ftpGW = 0.62;
			final double udpW = 0.3;
			final double udpGW = 0.9;
			final double cgirW = 0.1;
			final double cgirGW = 1;
			
			/* find maximum ping times; start at 1 to prevent division by zero */
			long https_max = 1, http_max = 1, ftp_max = 1, udp_max = 1,
				cgir_max = 1;
			// Only servers in state 2 count toward the per-protocol maximum. Since delay/max is
			// then at most 1, each factor w stays within [1 - GW, 1].
			for( i = 0; i < s.length; i++) {
				Server ss = s[i];
				if( ss.getInt( "state_https") == Server.STATE_FAIR) {
					long https_delay = ss.getLong( "https_delay");
					if( https_max < https_delay) { https_max = https_delay; }
				}
				if( ss.getInt( "state_http") == Server.STATE_FAIR) {
					long http_delay = ss.getLong( "http_delay");
					if( http_max < http_delay) { http_max = http_delay; }
				}
				if( ss.getInt( "state_ftp") == Server.STATE_FAIR) {
					long ftp_delay = ss.getLong( "ftp_delay");
					if( ftp_max < ftp_delay) { ftp_max = ftp_delay; }
				}
				if( ss.getInt( "state_udp") == Server.STATE_FAIR) {
					long udp_delay = ss.getLong( "udp_delay");
					if( udp_max < udp_delay) { udp_max = udp_delay; }
				}
				if( ss.getInt( "state_cgir") == Server.STATE_FAIR) {
					long cgir_delay = ss.getLong( "cgir_delay");
					if( cgir_max < cgir_delay) { cgir_max = cgir_delay; }
				}
			}
			
			// A server's weight is the best over its live protocols of W * (1 - GW * delay / max).
			// Example: https delay 50 with max 100 gives 1.0 * (1 - 0.6 * 0.5) = 0.7, passed on as
			// 700.
			for( i = 0; i < s.length; i++) {
				Server ss = s[i];
				
				/* calculate weight */
				double weight = 0;
				
				/* try http */
				if( ss.getInt( "state_http") == Server.STATE_FAIR) {
					double w = 1;
					long http_delay = ss.getLong( "http_delay");
					if( http_delay > 0) {
						w = 1 - httpGW * http_delay/http_max;
					}
					weight = Math.max( httpW * w, weight);
				}
				/* try https */
				if( ss.getInt( "state_https") == Server.STATE_FAIR) {
					double w = 1;
					long https_delay = ss.getLong( "https_delay");
					if( https_delay > 0) {
						w = 1 - httpsGW * https_delay/https_max;
					}
					weight = Math.max( httpsW * w, weight);
				}
				/* ftp */
				if( ss.getInt( "state_ftp") == Server.STATE_FAIR) {
					double w = 1;
					long ftp_delay = ss.getLong( "ftp_delay");
					if( ftp_delay > 0) {
						w = 1 - ftpGW * ftp_delay/ftp_max;
					}
					weight = Math.max( ftpW * w, weight);
				}
				/* UDP */
				if( ss.getInt( "state_udp") == Server.STATE_FAIR) {
					double w = 1;
					long udp_delay = ss.getLong( "udp_delay");
					if( udp_delay > 0) {
						w = 1 - udpGW * udp_delay/udp_max;
					}
					weight = Math.max( udpW * w, weight);
				}
				/* CGI+ip */
				if( ss.getInt( "state_cgir") == Server.STATE_FAIR) {
					double w = 1;
					long cgir_delay = ss.getLong( "cgir_delay");
					if( cgir_delay > 0) {
						w = 1 - cgirGW * cgir_delay/cgir_max;
					}
					weight = Math.max( cgirW * w, weight);
				}
				pref[i] =
					ServerCriterion.applyCriteria( sca,
						(String[]) ss.getObject( "servergroup"),
						(int) (1000*weight),
						ss.getInt( "load"));
				// Zero preferences do not count toward pref_min.
				if( pref[i] != 0 && pref[i] < pref_min) {
					pref_min = pref[i];
				}
				if( pref[i] > pref_max) {
					pref_max = pref[i];
				}
			} // end for i
		} catch( Exception e) {
			// can't calculate preferences
			e.printStackTrace();
			// sort_alphabetically turns off preference ordering below. Names are then compared
			// only where the preferences are equal.
			sort_alphabetically = true;
		}
		
		/* sort alphabetically. Even if sorting by preference, use secondary
		 * alphabetical sort. */
		index = new int[s.length];
		for( i = 0; i < index.length; i++) {
			index[i] = i;
		}
		
		// Exchange sort over positions in s: higher preference first, with equal preferences
		// ordered by name ascending.
		for( i = 0; i < index.length-1; i++) {
			for( int j = i+1; j < index.length; j++) {
				int _i = index[i];
				int _j = index[j];
				if( !sort_alphabetically && pref[_i] < pref[_j]) {
					index[i] = _j;
					index[j] = _i;
				} else if( pref[_i] == pref[_j]
					&& s[_i].getString( "name").compareTo( s[_j].getString( "name"))
					> 0) {
					index[i] = _j;
					index[j] = _i;
				}
			}
		}
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits( 1);
		nf.setMinimumFractionDigits( 1);

		/** illegal preferences have the pref value of 0, e.g. servers with
		 * `ignore' setting. The others have a value between 1 and 10, scaled
		 * by pref_min and pref_max.
		 */
		if( pref_max - pref_min < 100000) {
			// Widens the range to at least 100000 so that small spreads are not stretched over the
			// whole 1..10 scale, and so the divisor is never zero. Example: prefs 700 and 650 give
			// pref_min -99300, and both show as 10.0. If every pref was 0, pref_min is still
			// MAX_VALUE here and becomes -100000.
			pref_min = pref_max - 100000;
		}
		
		for( int j = 0; j < s.length; j++) {
			i = index[j];
			
			/* one row */
			ArrayList row = new ArrayList();
			
			/* servername */
			row.add( s[i].getString( "name"));

			/* address: don't take all of them */
			String[] addrs = Misc.StringSplit( s[i].getString( "address"),
				';');
			// Only the first entry of the semicolon-separated address is shown.
			row.add( addrs[0]);
			
			/* country as obtained from the server */
			row.add( s[i].getString( "country"));
			
			/* preference, if available, scaled to 1..10 */
			double pref_scaled = 0;
			// Servers with preference 0 or below show 0.0.
			if( pref[i] > 0) {
				pref_scaled = ((double) (pref[i] - pref_min)) / (pref_max - pref_min) * 9
					+ 1;
			}
			row.add( nf.format( pref_scaled));
			
			/* https */
			String https = no;
			/* if alive: */
			if( s[i].getInt( "state_https") == Server.STATE_FAIR) {
				/* set to `yes' */
				https = yes;
				/* if port != 443: */
				if( s[i].getInt( "https_port") != 443) {
					/* write port number */
					https = "" + s[i].getInt( "https_port");
				}
			} else if( s[i].getInt( "state_https") == Server.STATE_NOT_TRIED) {
				/* may be `unknown' */
				https = maybe;
			} // else may be `not available'
			
			// https shows yes on port 443, the port number on any other port, maybe for state 0,
			// and no otherwise.
			row.add( https);
			
			/* http */
			String http = no;
			if( s[i].getInt( "state_http") == Server.STATE_FAIR) {
				http = yes;
			} else if( s[i].getInt( "state_http") == Server.STATE_NOT_TRIED) {
				http = maybe;
			}
			
			/* cgi */
			if( s[i].getInt( "state_http") != Server.STATE_FAIR
				&& s[i].getInt( "state_cgir") == Server.STATE_FAIR) {
				// cgi is shown only when plain HTTP is not live but CGI is; it replaces maybe or
				// no.
				http = "cgi";
			}
			
			
			row.add( http);
			
			/* ftp */
			String ftp = no;
			if( s[i].getInt( "state_ftp") == Server.STATE_FAIR) {
				ftp = yes;
			} else if( s[i].getInt( "state_ftp") == Server.STATE_NOT_TRIED) {
				ftp = maybe;
			}
			row.add( ftp);
			
			String udp = no;
			if( s[i].getInt( "state_udp") == Server.STATE_FAIR) {
				// A live UDP server shows its port instead of yes.
				udp = "" + s[i].getInt( "udp_port");
			} else if( s[i].getInt( "state_udp") == Server.STATE_NOT_TRIED) {
				udp = maybe;
			}
			row.add( udp);
			
			rows.add( row);
		}
		
		fireTableDataChanged();
	}

	
	/*******************************************************
	 * AbstractTableModel Overrides
	 ******************************************************/
	
	protected Class[] columnClasses = new Class[] {
		String.class, String.class, String.class, String.class,
			String.class, String.class, String.class, String.class
	};
	
	protected String[] columnNames;
	
	/**
	 * getColumnCount reads columnClasses, which the field initializers set before the constructor
	 * runs. Adding a column means changing both arrays.
	 */
	private void initNames() {
		columnNames = new String[ getColumnCount()];
		columnNames[0] = emsgui.xl.get( "SLTM_COL_NAME");
		columnNames[1] = emsgui.xl.get( "SLTM_COL_ADDR");
		columnNames[2] = emsgui.xl.get( "SLTM_COL_COUNTRY");
		columnNames[3] = emsgui.xl.get( "SLTM_COL_PREF");
		columnNames[4] = emsgui.xl.get( "SLTM_COL_HTTPS");
		columnNames[5] = emsgui.xl.get( "SLTM_COL_HTTP");
		columnNames[6] = emsgui.xl.get( "SLTM_COL_FTP");
		columnNames[7] = emsgui.xl.get( "SLTM_COL_UDP");
		yes    = emsgui.xl.get( "yes");
		no     = emsgui.xl.get( "no");
		maybe  = emsgui.xl.get( "QUESTION_MARK");
	}
	
	public int getColumnCount() { return columnClasses.length; }
	
	public synchronized int getRowCount() { return rows.size(); }
	
	public String getColumnName(int col) { return columnNames[col]; }
	
	public Class getColumnClass(int col) { return columnClasses[col]; }
	
	public synchronized Object getValueAt(int row, int col) {
		synchronized (rows) {
			int s = rows.size();
			// With no rows at all, the result is an empty string rather than null.
			if( s == 0)
				return "";
			if( row >= rows.size())
				return null;
			ArrayList r = rows.get( row);
			if( r != null) {
				if( col >= r.size())
					return null;
				return r.get( col);
			} else {
				return null;
			}
		}
	}
	
	/**
	 *  Sets the preferred column widths to fit the cell contents.
	 */
	public synchronized void autofit( JTable jt) {
		// Measures every cell with the default renderer for its column class. The model lock is
		// held throughout; getValueAt takes the same lock again, which Java allows.
		int cols = getColumnCount();
		int[] width = new int[cols]; // pixel width of each column
		
		/* obtain preferred width of each cell */
		int rownum = getRowCount();
		for( int c = 0; c < cols; c++) {
			TableCellRenderer tcr
				= jt.getDefaultRenderer( getColumnClass( c));
			
			for( int r = 0; r < rownum; r++) {
				Object o = getValueAt( r, c);
				Component comp = tcr.getTableCellRendererComponent( jt, o, false,
					false, r, c);
				Dimension d = comp.getPreferredSize();
				if( d.width > width[c]) {
					width[c] = d.width;
				}
			}
			/* give other threads a chance to run */
			Thread.yield();
		}
		
		TableColumn column = null;
		for (int i = 0; i < cols; i++)
		{
			column = jt.getColumnModel().getColumn(i);
			
			// WIDTHMARGIN pixels of extra width keep text from touching the column edges.
			column.setPreferredWidth( width[i] + WIDTHMARGIN);
		}
	}

	/**
	 * Returns i unchanged before the first update and -1 after an update with no servers.
	 */
	public synchronized int getIndex( int i) {
		if( index == null) return i;
		if( index.length == 0) { return -1; }
		return index[i];
	}
}
