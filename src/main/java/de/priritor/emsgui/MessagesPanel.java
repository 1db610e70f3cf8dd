package de.priritor.emsgui;

import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/** A JPanel for log messages.
 * Appends messages to a JScrollPane. Can filter according to
 * the minimum level chosen in a combo box. Offers clear and save to file buttons.
 *
 */
public class MessagesPanel extends JPanel implements LogFacility, TimeOutable, Runq_Runnable
{

	/**
	 * Labels are drawn on this color; setBackground alone does not paint a JLabel unless it is
	 * made opaque.
	 */
	static final Color bgcolor = Color.black;
	/**
	 * Upper bound on stored entries; adding entry 2001 drops the oldest one.
	 */
	static final int MAXMESSAGES = 2000;
	/**
	 * Hint passed to TimeOuterFirer and matched in runq_run.
	 */
	static final int TOF_ADD = 1;
	static final String CONFIG_LEVEL = "level_messages";
	static final String CONFIG_AUTO = "autoscroll_messages";

	EMSGUI parent;
	JCheckBox cb_as;
	JComboBox jcb_dl;
	JPanel controls;
	JPanel mp;
	Box mpbox;
	JScrollPane jsp;
	ArrayList messages;
	Insets insets;
	TimeOuter to_autoscroll;
	TimeOuter to_save;
	/**
	 * Read and written under the lock of add; true from the first queued entry until addToLog
	 * finds the queue empty.
	 */
	volatile boolean addIsRunning;
	ArrayList<LogEntry> add;
	volatile String runq_name;

	/** Constructor. */
	public MessagesPanel(EMSGUI p) {
		super(new BorderLayout());
		parent=p;
		setComponentOrientation(parent.co);
		to_autoscroll = new TimeOuter(this, "MessagePanel AutoScroll");
		to_autoscroll.setPrecision(100);
		insets = new Insets(3,3,3,3);
		GridBagLayout gbl = new GridBagLayout();

		/* Control panel on top, with TitledBorder */
		controls = new JPanel(gbl);
		controls.setComponentOrientation(parent.co);
		controls.setBorder(new TitledBorder(parent.xl.get("MP_Controls")));
		add(controls, BorderLayout.PAGE_START);

		/* Autoscroll Checkbox */
		cb_as = new JCheckBox(parent.xl.get("MP_Autoscroll"));
		ChangeListener listenerCheck = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				parent.ems.config.setBoolean(MessagesPanel.CONFIG_AUTO, cb_as.isSelected());
				save();
				if(cb_as.isSelected()) scrollDown();
			}
		};
		cb_as.addChangeListener(listenerCheck);
		/* The listener is already installed, so it reacts when the stored value selects the box. */
		cb_as.setSelected(parent.ems.config.getBoolean(MessagesPanel.CONFIG_AUTO));
		cb_as.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		controls.add(cb_as);
		gbl.setConstraints(cb_as, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));

		/* Minimum Level Combo */
		JLabel info = new JLabel(parent.xl.get("MP_MinimumLevel"));
		controls.add(info);
		gbl.setConstraints(info, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
		jcb_dl=new JComboBox(Log.lstr);
		jcb_dl.setEditable(false);
		// Default is combo index 1 when no level is stored. Indices of Log.lstr are compared
		// directly with entry levels.
		int lev = 1;
		if(parent.ems.config.getParam(CONFIG_LEVEL) != null) {
			lev = parent.ems.config.getInt(CONFIG_LEVEL);
		}
		// Selected before the ItemListener is added, so restoring the stored level neither saves
		// the config nor repaints.
		jcb_dl.setSelectedIndex(lev);
		ItemListener listenerCombo = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				repaintLogWindow();
				if(cb_as.isSelected()) scrollDown();
				parent.ems.config.setInt(CONFIG_LEVEL, jcb_dl.getSelectedIndex());
				save();
			}
		};
		jcb_dl.addItemListener(listenerCombo);
		controls.add(jcb_dl);
		gbl.setConstraints(jcb_dl, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

		/* Clear button. */
		JButton b_clear = new JButton(parent.xl.get("MP_Clear"));
		b_clear.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		controls.add(b_clear);
		gbl.setConstraints(b_clear, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		ActionListener clearButtonPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearList();
			}
		};
		b_clear.addActionListener(clearButtonPressed);

		/* Save to file button. */
		JButton b_save = new JButton(parent.xl.get("MP_SaveToFile"));
		b_save.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
		controls.add(b_save);
		gbl.setConstraints(b_save, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0));
		ActionListener saveButtonPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveToFile();
			}
		};
		b_save.addActionListener(saveButtonPressed);

		/* Message Panel, with TitledBorder. */
		jsp = new JScrollPane();
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setBorder(new TitledBorder(parent.xl.get("MP_Messages")));
		add(jsp, BorderLayout.CENTER);

		messages=new ArrayList();
		add=new ArrayList<LogEntry>();
	}

	/** Finalize setup, display the messages, add ourselves to the list
	 * of Log-"listeners".
	 */
	public void start() {
		// Builds mpbox before registering with the log, since _log adds labels to mpbox.
		repaintLogWindow();
		parent.ems.log.add(this);
	}

	/** Make sure the configuration is saved soon.
	 * Uses a TimeOuter with one second delay to avoid unnecessary writes.
	 */
	void save() {
		if(to_save == null) {
			to_save = new TimeOuter(this, "MessagesPanel save");
			to_save.setPrecision(100);
		}
		// Each call pushes the write back, so a burst of changes ends in a single save one second
		// after the last one.
		to_save.reschedule(1000);
	}

	/* LogFacility Interface */
	/** Minimum level of messages we want to receive: all of them. */
	public int getMinLevel() { return Log.LEVEL_DEBUG; }

	/** Convert a log message into a JLabel. Set Tooltip to contain the time (received).
	 */
	JLabel renderLogEntry(LogEntry le) {
		JLabel m = new JLabel();
		m.setBackground(bgcolor);
		Color fgcolor = Color.gray;
		// Level 4 and above is red; level 0 or below stays gray.
		if(le.level >= Log.LEVEL_ERROR) fgcolor=Color.red;
		else if(le.level == Log.LEVEL_WARN) fgcolor=Color.orange;
		else if(le.level == Log.LEVEL_NOTICE) fgcolor=Color.yellow;
		else if(le.level == Log.LEVEL_INFO) fgcolor=Color.white;
		m.setForeground(fgcolor);
		m.setText(le.message);
		// The time shown is when the entry was obtained in log(), not when it was displayed.
		String time = parent.ems.xl.get("MP_TIME", le.date);
		m.setToolTipText(time);
		return m;
	}


	/** The log method called by the logger pipeline. Queues the message;
	 * it is added to the display asynchronously.
	 */
	public void log(int level, String message) {
		/* Queue the new entry and have it added via TimeOuterFirer. */
		LogEntry msg = LogEntry.getInstance();
		// The entry may come from the cache, so level and message are always overwritten;
		// getInstance has already reset date, and recycle cleared label.
		msg.level=level;
		msg.message=message;
		boolean start = false;
		// The queue and addIsRunning change together under one lock, so addToLog can clear the
		// flag without missing a new entry.
		synchronized(add) {
			add.add(msg);
			if(addIsRunning == false) {
				addIsRunning = true;
				start = true;
			}
		}
		TimeOuterFirer.fire(this, TOF_ADD);
	}

	/** Called with the hints sent to TimeOuterFirer. Currently only used for asynchronously
	 * adding messages, so logging callers are not blocked by a busy GUI.
	 */
	public void runq_run(int hint) {
		if(hint == TOF_ADD) {
			runq_setName("MessagesPanel add");
			addToLog();
		}
	}

	/** Adds pending LogEntry objects to display/list. */
	private void addToLog() {
		// Takes one entry per lock, so log() callers wait only for a list removal and never for
		// rendering.
		while(true) {
			LogEntry le;
			synchronized(add) {
				if(add.isEmpty()) break;
				le = add.remove(0);
			}
			try {
				_log(le);
			} catch (Exception e) {
				parent.barf("MessagesPanel.log", e);
			}
		}
		boolean start = false;
		// Entries queued after the loop's last empty check are caught here and trigger another
		// pass; otherwise the flag is cleared.
		synchronized(add) {
			if(add.isEmpty()) {
				addIsRunning = false;
			} else
				start = true;
		}
		if(start) {
			TimeOuterFirer.fire(this, TOF_ADD);
		}
	}

	/** Adds a single entry to the list and the display. */
	void _log(LogEntry le) {
		// Rendered once per entry; repaintLogWindow reuses this label.
		if(le.label == null) le.label = renderLogEntry(le);
		synchronized(messages) {
			messages.add(le);
			/* Only add to scroll window if level is ok. */
			int value = jcb_dl.getSelectedIndex();
			// Combo index is the minimum level: index 2 shows levels 2, 3, 4 and up.
			if(value <= le.level) mpbox.add(le.label);
			/* Remove oldest if max size reached. */
			if(messages.size() > MAXMESSAGES) {
				LogEntry old = (LogEntry) messages.get(0);
				// Removed from the box only if it passed the same filter when it was added.
				if(old.level >= value)
					mpbox.remove(old.label);
				messages.remove(0);
				// Recycled only after leaving both the list and the box, because recycle nulls the
				// label.
				old.recycle();
			}
			if(cb_as.isSelected()) {
				scrollDown();
				jsp.revalidate();
				/* Schedule another scroll unless one is already due in 200 to 500 ms. */
				int delay = to_autoscroll.scheduledIn();
				if(delay > 500 || delay < 200)
					to_autoscroll.reschedule(500);
			}
		}
	}

	/** Update scrollbar (viewport). */
	void scrollDown() {
		if(jsp != null) {
			JScrollBar sb = jsp.getVerticalScrollBar();
			try {
				sb.setValue(sb.getMaximum());
			}	catch (java.lang.ClassCastException e) {}
		}
	}


	/** Scroll down or save the configuration, depending on which timer fired. */
	public void timeout(TimeOuter timeouter) {
		if(timeouter == to_autoscroll)
			scrollDown();
		else if(timeouter == to_save) {
			parent.ems.config.saveAndPublish();
			// Cleared so the next save() creates a fresh timer.
			to_save = null;
		}
	}


	/** Repaint mp, set to min level chosen in filter combo. */
	void repaintLogWindow() {
		// Replaces box and panel entirely; _log adds to whichever mpbox is current.
		mpbox = Box.createVerticalBox();
		mp = new JPanel(new BorderLayout());
		mp.setComponentOrientation(parent.co);
		mp.setBackground(bgcolor);
		mp.setAlignmentX(Component.LEFT_ALIGNMENT);
		mp.setAlignmentY(Component.TOP_ALIGNMENT);
		mpbox.setAlignmentX(Component.LEFT_ALIGNMENT);
		mpbox.setAlignmentY(Component.TOP_ALIGNMENT);
		mp.add(mpbox, BorderLayout.LINE_START);
		synchronized(messages) {
			// Read under the messages lock, with the same filter rule as _log.
			int minlevel = jcb_dl.getSelectedIndex();
			for(int i=0; i<messages.size(); i++) {
				LogEntry le = (LogEntry) messages.get(i);
				if(le.level >= minlevel)
					mpbox.add(le.label);
			}
		}
		jsp.setViewportView(mp);
	}

	/** Erase all messages; automatically reflected in the GUI. */
	void clearList() {
		synchronized(messages) {
			messages.clear();
		}
		repaintLogWindow();
	}

	/** Save the messages to a file.
	 * Get the filename via JFileChooser. Append .txt if not present.
	 */
	void saveToFile() {
		/* Ask for filename. */
		JFileChooser jfc = new JFileChooser();
		jfc.setComponentOrientation(parent.co);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter ff = new ShowOnlyTXTFiles();
		jfc.setFileFilter(ff);
		int result = jfc.showSaveDialog(null);
		if(result != JFileChooser.APPROVE_OPTION)
			return;
		File f = jfc.getSelectedFile();
		String name = f.getAbsolutePath();
		// Tested against the whole path, case-insensitive: "log.TXT" is kept, "log" becomes
		// "log.txt" and "log.txt.bak" becomes "log.txt.bak.txt".
		if(!name.matches(".*\\.[tT][xX][tT]"))
			f = new File(name+".txt");
		/* Open file and print messages. */
		try {
			f.createNewFile();
			PrintWriter pw = new PrintWriter(new FileOutputStream(f));
			synchronized(messages) {
				// One builder is reused for every line and emptied after each println.
				StringBuilder sb = new StringBuilder(256);
				for(int i=0; i<messages.size(); i++) {
					LogEntry le = (LogEntry) messages.get(i);
					String time = parent.ems.xl.get("MP_TIME", le.date);
					sb.append(time); sb.append(' ');
					// Writes the numeric level, not its name.
					sb.append(le.level); sb.append(": ");
					sb.append(le.message);
					String text = sb.toString();
					pw.println(text);
					sb.setLength(0);
				}
			}
			pw.close();
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null,
					parent.xl.get("MP_CouldNotWrite", f.getAbsolutePath()),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void runq_setName(String name) {
		runq_name = name;
	}

	public String runq_getName() {
		return runq_name;
	}

	/** Lists .txt files and directories when saving the log. */
	static class ShowOnlyTXTFiles extends FileFilter
	{
		public boolean accept(File f) {
			/* Always show directories. */
			if(f.isDirectory()) return true;
			/* Don't show other 'special' file objects. */
			if(!f.isFile()) return false;
			/* Show if there is a suffix and it is .txt! */
			String name = f.getName();
			/* Find last dot in name. */
			int pos = 0; int npos = -1;
			// Ends with pos at the last dot; "notes.log.txt" gives 5, then 9, so the suffix is
			// "txt".
			do {
				npos = name.indexOf('.', pos+1);
				if(npos > 0) pos = npos;
			} while(npos >= 0);
			String suffix = name.substring(pos+1);
			/* Compare case-insensitive. */
			if(suffix.equalsIgnoreCase("txt")) return true;
			return false;
		}
		public String getDescription() { return Xlate.last.get("MP_FILETYPE", ".txt"); }
	}

	/** A single log message with its rendered label and time of receipt.
	 * Instances are cached and reused.
	 */
	static class LogEntry
	{
		public int level;
		public String message;
		public JLabel label;
		public Date date;

		public LogEntry() {
			date = new Date(System.currentTimeMillis());
		}

		/**
		 * 2100 slots: room for a full list of 2000 plus 100 more.
		 */
		static final int CACHESIZE = MAXMESSAGES+100;
		static LogEntry[] cache;
		static int cacheptr;

		/** Check the cache for a previously used instance. */
		public static synchronized LogEntry getInstance() {
			// An empty or not yet created cache yields a new instance.
			if(cache == null || cacheptr == 0)
				return new LogEntry();
			// Last in, first out; the slot is nulled so the cache holds no reference to an entry
			// in use.
			LogEntry l = cache[--cacheptr];
			cache[cacheptr] = null;
			l.date.setTime(System.currentTimeMillis());
			return l;
		}

		/** Release the message members and put this instance into the cache. The Date will be reused. */
		public void recycle() {
			// Same monitor as the static synchronized getInstance while the class is LogEntry
			// itself.
			synchronized (getClass()) {
				if(cache == null) {
					cache = new LogEntry[CACHESIZE];
					cacheptr = 0;
				}
				// When the cache is full the instance is not stored and is left to the garbage
				// collector.
				if(cacheptr < CACHESIZE) {
					level = 0;
					message = null;
					label = null;
					cache[cacheptr++] = this;
				} // else this instance must be garbage collected now.
			}
		}
	}

}
