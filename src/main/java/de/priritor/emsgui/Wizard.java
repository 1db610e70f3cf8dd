/*
 * Runs a multi-page setup dialog that gathers proxy settings, connection tweaks, protocol choices,
 * a server search, a tunnel host and account details. Each page's input goes into a working
 * Config, which is copied into the live configuration only on save. Each page is an integer stage,
 * and displayStage rebuilds the whole panel for the current stage. The Next, Back, Again and
 * Cancel buttons move between stages through setStage. A page handler can redirect either by
 * changing stage directly or by setting next, which Next uses instead of stage + 1. The proxy
 * check and the server search run on worker threads that update labels and buttons when done, and
 * the search reports progress through the SearchStatus callbacks.
 */
package de.priritor.emsgui;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import de.priritor.Misc;
import de.priritor.WebConnection;
import de.priritor.emsc.Config;
import de.priritor.emsc.SearchServersParallel;
import de.priritor.emsc.SearchStatus;
import de.priritor.emsc.Server;
import de.priritor.emsc.Tweaks;
import de.priritor.emsc.WPAD;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame shows itself from the constructor, but no page appears until start is called. The
 * Closing callback is notified when the window goes away, whether by Save and Exit or by Cancel.
 */
public class Wizard extends JFrame implements SearchStatus
{
		
	/**
	 * STAGE_DONE equals the default endstage of -1, and no code here moves to that stage, so such
	 * a wizard closes only through its buttons.
	 */
	public static final int STAGE_DONE = -1;
	public static final int STAGE_WELCOME = 0;
	public static final int STAGE_PROXY = 1;
	public static final int STAGE_PROXYCHECK = 2;
	public static final int STAGE_PROXYAUTH = 3;
	public static final int STAGE_PROXYAUTHCHECK = 4;
	public static final int STAGE_TWEAKS = 5;
	public static final int STAGE_SELECT_PROTOCOLS = 6;
	public static final int STAGE_FINDSERVER = 7;
	public static final int STAGE_ACCOUNT = 8;
	public static final int STAGE_CONFIGURE_SERVER = 9;
	/**
	 * Stage numbers run consecutively up to STAGE_CONFIGURE_SERVER and then jump to 11. Next's
	 * default of stage + 1 is therefore wrong for the last pages, and the configure server and
	 * account pages set next to choose their successor.
	 */
	public static final int STAGE_FINISH = 11;
	
	/**
	 * Being false, this constant lets stage_proxy consult the Windows registry whenever no proxy
	 * host is configured yet.
	 */
	public static final boolean HAVE_DEFAULT_SERVER = false; 
    /**
     * Written into tunnelhost by the manual server page when no tunnel host is set.
     */
    public static final String DEFAULT_TUNNELHOST = "ems.tunnel-provider.example";
    public static final String WEBSITE = "http://www.tunnel-provider.example/";
    
	/**
	 * Width in pixels of the struts padding both ends of the title and content rows.
	 */
	static final int STRUT = 8;
	EMSGUI emsgui;
	Closing closing;
	Config config;
	/**
	 * Only Next records previousstage, so after Back it still names the page that Next last left.
	 * againstage is where the Again button jumps, and 0 makes Again do nothing.
	 */
	int previousstage, stage, againstage;
	JPanel panel;
	JButton b_next, b_again, b_back;
	Box northbox, centerbox;
	Insets insets;
	InputValidator iv_text, iv_pass, iv_text2, iv_num, iv_num2, iv_textuser, iv_textpass;
	ConfTextField ctf_ph, ctf_pp, ctf_pun, ctf_pdo, ctf_th, ctf_un;
	ConfPasswordField ctf_ppw, ctf_pw;
	ConfChooser cc_tweaks;
	JCheckBox cb_stopafter_tried;
	ConfTextField ctf_stopafter_tried;
	JCheckBox cb_stopafter_found;
	ConfTextField ctf_stopafter_found;
	JCheckBox[] proto;
	JCheckBox cb_https_nonstandard;
	final String[] protocols = new String[] {"HTTPS", "HTTP", "FTP", "UDP", "CGI relays"};
	/**
	 * Written by the search thread and read by cancel on the event thread, hence volatile.
	 */
	volatile SearchServersParallel search;
	/**
	 * Seeded from emsgui.servers, so a wizard opened after an earlier search reuses those results.
	 * Null tells findservers to search again.
	 */
	Server[] servers;
	JTable sl_t;
	ServerlistTableModel sltm;
	JLabel label_ss_major, label_ss_minor, label_ss_detail;
	JPanel resultpanel;
	/**
	 * Stack of stages left by Next, which Back pops. A Back button is shown only while it is
	 * non-empty.
	 */
	ArrayList<Integer> v_back;
	/**
	 * next is a one-shot override for Next's target, and the Next handler resets it to 0 after
	 * using it. When the stage displayed equals endstage, displayStage saves and closes at once.
	 */
	int next = 0, endstage = -1;
	/**
	 * Identity token for the running search thread. Back and Cancel set it to null, and
	 * findservers compares it with its own thread to drop results from a search the user has left.
	 */
	Thread t_findservers;

    /** @deprecated Use other constructor. */
    @Deprecated
    public Wizard(EMSGUI emsgui, Closing closing)
    {
    	// A null config makes the main constructor read the configuration from file instead.
    	this(emsgui, closing, null);
    }
    
    public Wizard(EMSGUI emsgui, Closing closing, Config config)
    {
    	// An end stage of -1 never matches a page, so only the buttons close this wizard.
    	this(emsgui, closing, -1, config);
    }
	
	/**
	 * Builds and shows an empty, centred frame. The input validators are created once here and
	 * shared by the fields of every page.
	 */
	public Wizard(EMSGUI emsgui, Closing closing, int endstage, Config config) 
	{
		super(emsgui.xl.get("W_TITLE"));
		this.emsgui = emsgui;
		this.closing = closing;			
		this.config = config;
		this.endstage = endstage;
		servers = emsgui.servers;
		if (this.config != null) {
			// OK
		} else {
			System.out.println("deprecated code used in Wizard class");
			// Without a supplied config, one is read from the running configuration's file. Edits
			// then stay apart from the running configuration until saveAndExit.
			this.config = Config.readConfig(emsgui.ems.config.filename);
		}
		setResizable(false);
		// true/false means allowed/not-allowed
		iv_text = new InputValidator(emsgui, true, true, true, false, true);
		iv_pass = new InputValidator(emsgui, true, true, false, false, true);
		iv_text2 = new InputValidator(emsgui, true, true, true, false, false);
		iv_num = new InputValidator(emsgui, true, true, true, true, true);
		iv_num2 = new InputValidator(emsgui, true, true, true, true, false);
		iv_textuser = new InputValidator(emsgui, true, true, false, false, false);
		iv_textpass = new InputValidator(emsgui, false, false, false, false, false);
		panel = new JPanel(new BorderLayout());
		// Preferred, minimum and maximum sizes are all 700x350, so the page area keeps one size
		// whatever a stage puts into it.
		Dimension d = new Dimension(700, 350);
		panel.setPreferredSize(d);
		panel.setMinimumSize(d);
		panel.setMaximumSize(d);
		getContentPane().add(panel);
		pack();
		// center on screen
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = getSize().width;
		int h = getSize().height;
		// Worked example: a packed frame of 710x380 on a 1920x1080 screen gives x = (1920 - 710) /
		// 2 = 605 and y = (1080 - 380) / 2 = 350.
		int x = (dim.width - w) / 2;
		int y = (dim.height - h) / 2;
    	setLocation(x, y);
		setVisible(true);
		toFront();
		insets = new Insets(3, 3, 3, 3);
		v_back = new ArrayList<Integer>();
	}
	
	/**
	 * v_back is still empty here, so the first page shown has no Back button.
	 */
	public void start(int stage)
	{
		setStage(stage);
	}
	
	public void setStage(int stage)
	{
		this.stage = stage;
        displayStage();
	}

	void northbox_start()
	{
		// Clearing the box first lets findservers reuse it to swap the page title for a results
		// message.
		northbox.removeAll();
		northbox.add(Box.createHorizontalStrut(STRUT));		
	}
	
	void northbox_end()
	{
		northbox.add(Box.createHorizontalStrut(STRUT));		
	}

	/**
	 * Throws away every component of the previous page, builds the title, content and button rows,
	 * and then runs the stage handler. Handlers recreate fields such as ctf_ph each time, so any
	 * input that update has not written to config before leaving a page is lost.
	 */
	void displayStage()
	{
		panel.removeAll();
		panel.repaint();

		northbox = new Box(BoxLayout.LINE_AXIS);
		northbox_start();
		panel.add(northbox, BorderLayout.PAGE_START);
		
		centerbox = new Box(BoxLayout.LINE_AXIS);
		centerbox.add(Box.createHorizontalStrut(STRUT));
		
		panel.add(centerbox, BorderLayout.CENTER);
		
		Box buttons = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttons, BorderLayout.PAGE_END);

		if (! v_back.isEmpty()) {
			b_back = new JButton(emsgui.xl.get("Back"));
			buttons.add(b_back);
			ActionListener backPressed = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
			    	// Nulling the token makes a running search skip updating a page that is about
			    	// to be replaced.
			    	t_findservers = null;
					// Saves the current page's fields if they are valid. Unlike Next, Back goes on
					// even when they are not.
					update();
					Integer i = null;
					synchronized (v_back) {
						if (! v_back.isEmpty())
							i = v_back.remove(v_back.size() - 1);
					}
					if (i != null) {
						setStage(i);
					}							
				}				
			};		
			b_back.addActionListener(backPressed);
		}
		
		JButton b_cancel = new JButton(emsgui.xl.get("Cancel"));
		buttons.add(b_cancel);
		ActionListener cancelPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		b_cancel.addActionListener(cancelPressed);

		if (stage == STAGE_FINDSERVER) {
			b_again = new JButton(emsgui.xl.get("Again"));
			buttons.add(b_again);
			ActionListener againPressed = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Again exists only on the findserver page. stage_findserver points it at
					// STAGE_SELECT_PROTOCOLS, and that stage clears servers anyway, so pressing
					// Again leads to a fresh search.
					if (againstage != 0) {
						int st = againstage;
						if (st == STAGE_FINDSERVER)
							servers = null;
						againstage = 0;
						setStage(st);
					}
				}
			};
			b_again.addActionListener(againPressed);
		}			
		
		if (stage != STAGE_FINISH) {			
    		b_next = new JButton(emsgui.xl.get("Next"));
    		buttons.add(b_next);
    		ActionListener nextPressed = new ActionListener() {
    			public void actionPerformed(ActionEvent e) {    				
    				// update returns true for invalid input, so Next stays on the page in that
    				// case. Otherwise the current stage is pushed for Back.
    				if (! update()) {
        				v_back.add(new Integer(stage));
        				previousstage = stage;
        				// Example: on STAGE_FINDSERVER (7) with servers found, next is 0 and Next
        				// goes to 8, STAGE_ACCOUNT. With none found, findservers has set next to
        				// STAGE_CONFIGURE_SERVER (9), which is used once and then cleared.
        				int nextstage = stage + 1;
        				if (next != 0) {
        					nextstage = next;
        					next = 0;
    					}
						setStage(nextstage);
    				}
    			}
    		};		
    		b_next.addActionListener(nextPressed);
		} else {
			// The last page replaces Next with Save and Exit.
			JButton b_sae = new JButton(emsgui.xl.get("SaveAndExit"));
			buttons.add(b_sae);
			ActionListener saePressed = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveAndExit();
			    }
			};		
			b_sae.addActionListener(saePressed);
		}

		int laststage = 0;
		// A handler may change stage itself, as stage_proxycheck does when no proxy host is set.
		// The loop then runs the new stage's handler on the same panel. It stops once a handler
		// leaves stage unchanged or stage reaches endstage.
		do
		{		
			setVisible(true);
			laststage = stage;
			switch (stage) {
			case STAGE_WELCOME:
				stage_welcome();
				break;
			case STAGE_PROXY:
				stage_proxy();
				break;
			case STAGE_PROXYCHECK:
				stage_proxycheck();
				break;
			case STAGE_PROXYAUTH:
				stage_proxyauth();
				break;
			case STAGE_PROXYAUTHCHECK:
				// Both check stages share one handler. After the auth page the check runs with the
				// newly entered proxy user, and threadCheck chooses the following page.
				stage_proxycheck();
				break;

			// let user choose tweaks
			case STAGE_TWEAKS:
				stage_tweaks();
				break;
			case STAGE_SELECT_PROTOCOLS:
				stage_select_protocols();
				break;
			case STAGE_FINDSERVER:
				stage_findserver();
				break;
			// ask user for account
			case STAGE_ACCOUNT:
				// In sesawe mode stage_account has already clicked Next, which built the finish
				// page in a nested displayStage call. Returning here keeps this outer call from
				// adding more struts and laying out that new page again.
				if (! stage_account())
					return;
				break;
			case STAGE_CONFIGURE_SERVER:
				stage_configureserver();
				break;
			case STAGE_FINISH:
				stage_finish();
				break;
			}
		}
		while (stage != laststage && stage != endstage);
		// Closing struts and orientation are applied after the last handler, so they come after
		// its components.
		northbox_end();
		centerbox.add(Box.createHorizontalStrut(STRUT));
		panel.applyComponentOrientation(emsgui.co);
		applyComponentOrientation(emsgui.co);
		getContentPane().applyComponentOrientation(emsgui.co);
		pack();
		// Whether reached through Next or given to start, the end stage's page is built and then
		// saved and closed straight away.
		if (stage == endstage) {
			saveAndExit();
		}
	}
	
	void saveAndExit()
	{
		// Edits live only in this.config until now. assume copies them into the running
		// configuration, which is then saved and published. cancel never gets here, so cancelling
		// discards the input of every page.
		emsgui.ems.config.assume(config);
		emsgui.ems.config.saveAndPublish();
		// Hands the search results back so that a later wizard starts with them.
		emsgui.servers = servers;
		dispose();
		if (closing != null)
			closing.closing(this);
	}
	
	void cancel()
	{
		// Exceptions from cancelling the search are ignored so the window closes regardless.
		if (search != null) {
			try {
				search.cancel();
			} catch (Exception x) { }
		}
		t_findservers = null;
		dispose();
		if (closing != null)
			closing.closing(this);
	}
	
	/** @return Whether there were invalid inputs. */
	boolean update()
	{
		// A page's fields reach config only if every one of them validates, so a partly valid page
		// changes nothing. Here validateInput returns true for bad input. Other stages write
		// nothing at this point; the stop-after fields, for instance, are read straight from their
		// text by findservers.
		boolean problem = false;
		switch (stage) {
		case STAGE_PROXY:
			if (! ctf_ph.validateInput())
				if (! ctf_pp.validateInput()) {
					ctf_ph.updateConfig();
					ctf_pp.updateConfig();
				} else
					problem = true;
			else
				problem = true;
			break;
		case STAGE_PROXYAUTH:
			if (! ctf_pun.validateInput())
				if (! ctf_ppw.validateInput())
					if (! ctf_pdo.validateInput()) {
						ctf_pun.updateConfig();
						ctf_ppw.updateConfig();
						ctf_pdo.updateConfig();
					} else
						problem = true;
				else
					problem = true;
			else
				problem = true;
			break;
		case STAGE_TWEAKS:
			// The tweaks choice is written without any check.
			cc_tweaks.updateConfig();
			break;
		case STAGE_ACCOUNT:
			// stage_account creates ctf_un only outside sesawe mode. While ctf_un is null, the
			// account page passes with nothing written.
			if (ctf_un != null)
				if (! ctf_un.validateInput())
					if (! ctf_pw.validateInput()) {
						ctf_un.updateConfig();
						ctf_pw.updateConfig();
					} else
						problem = true;
				else
					problem = true;
			break;
		case STAGE_CONFIGURE_SERVER:
			if (! ctf_th.validateInput())
				ctf_th.updateConfig();
			else
				problem = true;
			break;
		}			
		return problem;
	}
	
	void stage_welcome()
	{
		JLabel welcome = new JLabel(emsgui.xl.get("WizardWelcome"));
		northbox.add(welcome);
    }

	void stage_proxy()
	{
		// The registry is read only when no proxy host is configured and the OS name contains
		// "Windows". It runs before the fields are built, so they show what it found.
		if (! HAVE_DEFAULT_SERVER) {
	        if (config.getString("proxyhost") == null &&
	        	System.getProperty("os.name").indexOf("Windows") >= 0)
	        {
	        	// get proxy details from the registry.
	        	fillInProxyFromRegistry(config);
	        	fillInProxyAuthFromEnvironment(config);
	        }
		}

		JLabel proxy = new JLabel(emsgui.xl.get("WizardProxyServer"));
		northbox.add(proxy);

		GridBagLayout gbl3 = new GridBagLayout();
		JPanel proxypanel = new JPanel(gbl3);	
		
		JLabel l_ph = new JLabel(emsgui.xl.get("CP_ADDR"));
		l_ph.setHorizontalAlignment(SwingConstants.TRAILING);
		proxypanel.add(l_ph);
		gbl3.setConstraints(l_ph, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		ctf_ph = new ConfTextField(config, "proxyhost", 40, iv_text2);
		proxypanel.add(ctf_ph);
		gbl3.setConstraints(ctf_ph, new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		
		JLabel l_pp = new JLabel(emsgui.xl.get("Port"));
		l_pp.setHorizontalAlignment(SwingConstants.TRAILING);
		proxypanel.add(l_pp);
		gbl3.setConstraints(l_pp, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		// The port field gets its own validator, built with a reference to the host field.
		InputValidator iv = new InputValidator(emsgui, true, true, true, true, ctf_ph);
		ctf_pp = new ConfTextField(config, "proxyport", 5, iv);
		proxypanel.add(ctf_pp);
		gbl3.setConstraints(ctf_pp, new GridBagConstraints(1, 1, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JButton b_det = new JButton(emsgui.xl.get("W_TRY_AUTO"));
		proxypanel.add(b_det);
		ActionListener detPressed = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// WPAD detection runs synchronously inside this handler, using the configured wpad
				// server setting.
				b_next.setEnabled(false);
				WPAD wpad = new WPAD(emsgui.ems.log, emsgui.ems.dump);
				wpad.server = config.getString("wpad");
			    String p = wpad.findProxy();
			    // A "host:port" result is split at the colon. The host goes into the host field
			    // and, if a second part exists, that part goes into the port field. Only the
			    // fields change; config is updated when Next validates them.
			    String[] pp = Misc.StringSplit(p, ':');
			    if (pp != null) {
			    	ctf_ph.setText(pp[0]);
			    	if (pp.length > 1) {
			    		ctf_pp.setText(pp[1]);
			    	}
			    }
			    b_next.setEnabled(true);
			}
		};		
		b_det.addActionListener(detPressed);
		gbl3.setConstraints(b_det, new GridBagConstraints(0, 2, 2, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
            
		panel.add(proxypanel, BorderLayout.CENTER);
	}	

	void stage_proxycheck()
	{
		// With no proxy there is nothing to check. stage becomes STAGE_TWEAKS, and displayStage's
		// loop renders the tweaks page in place of this one.
		if (config.getParam("proxyhost") == null) {
			stage = STAGE_TWEAKS;
			return;
		}

		JLabel pcheck = new JLabel(emsgui.xl.get("WizardProxyCheck"));
		northbox.add(pcheck);
		pack();
 	    // Only threadCheck re-enables Next, and it does not do so when the check fails, leaving
 	    // the user Back or Cancel.
 	    b_next.setEnabled(false);	// while we check the settings
		// The network request runs off the event thread, and any exception it throws is reported
		// through emsgui.barf.
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				try {
					threadCheck();
				} catch (Exception e) {
					emsgui.barf("Wizard threadCheck", e);
				}
			}			
		});
		t.start();
		pack();
	}
	
	void stage_tweaks()
	{
		JLabel proxy = new JLabel(emsgui.xl.get("WizardTweaks"));
		northbox.add(proxy);

		GridBagLayout gbl3 = new GridBagLayout();
		JPanel tweakspanel = new JPanel(gbl3);	
		
		JLabel l_tweaks = new JLabel(emsgui.xl.get("Tweaks"));
		l_tweaks.setHorizontalAlignment(SwingConstants.TRAILING);
		tweakspanel.add(l_tweaks);
		gbl3.setConstraints(l_tweaks, 
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		// The option lists must be loaded before the chooser reads ConfConnection's static tweak
		// arrays.
		ConfConnection.loadTweakOptions(emsgui.xl);
		cc_tweaks = new ConfChooser(config, "tweaks",
				ConfConnection.tweaks_options, ConfConnection.tweaks_options_dis);		
		tweakspanel.add(cc_tweaks);
		gbl3.setConstraints(cc_tweaks, 
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		
		panel.add(tweakspanel, BorderLayout.CENTER);
		
		// Writing the tweaks to config on each change lets stage_select_protocols, which reads
		// config "tweaks", see the current choice.
		ActionListener tweaksChanged = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				update();
			}
		};
		cc_tweaks.addActionListener(tweaksChanged);
	}
	
	/**
	 * A result of 0 sends Next to STAGE_TWEAKS and 1 sends it to STAGE_PROXYAUTH; any other result
	 * leaves Next disabled. After the auth check (stage 4), Next would otherwise default to 5, so
	 * a result of 1 sends the user back to the auth page at 3.
	 */
	void threadCheck()
	{
        int w = checkProxySettings();

        if (w == 0) {
		    JLabel fine = new JLabel(emsgui.xl.get("WizardProxyCheckAllFine"));
		    centerbox.add(fine);
			// A working proxy goes straight to the tweaks page, skipping the auth
			// page.
			next = STAGE_TWEAKS;
			b_next.setEnabled(true);
		} else if (w == 1) {
			JLabel needauth = new JLabel(emsgui.xl.get("WizardProxyCheckNeedAuth"));
			centerbox.add(needauth);
			next = STAGE_PROXYAUTH;
			b_next.setEnabled(true);
		} else {
			JLabel bad = new JLabel(emsgui.xl.get("WizardProxyCheckBad"));
			centerbox.add(bad);
			b_next.setEnabled(false);
		}	

		pack();
	}	

	/**
	 * @return 0, 1 or 2 to mean "all ok", "need auth", and "something else wrong"
	 */
	int checkProxySettings()
	{
		// check whether we can get out through the proxy
		try {
			// Sends a GET for "/" through the configured proxy to a fixed public web host on port
			// 80, with 5000 as the request timeout. Proxy credentials are added only when
			// proxyuser is set. Codes 401, 403 and 407 mean auth is needed, and 200 to 399 mean
			// the proxy works; a 302 returns 0 and a 502 returns 2. Any exception returns 2.
			Thread.yield();
			WebConnection wc = new WebConnection(emsgui.ems.log, emsgui.ems.dump);
			wc.setProxy(config.getString("proxyhost"), config.getInt("proxyport"));
			if (config.getString("proxyuser") != null)
				wc.setProxyAuth(config.getString("proxyuser"), config.getString("proxypass"),
								config.getString("proxydomain"), config.getString("proxyauth"));
			wc.setProtocol("http");
			wc.setURI("/");
			wc.setTarget("www.microsoft.com", 80);
			wc.setMethod("GET");
			Map<String, String> headers = new HashMap<>();
			headers.put("Connection", "close");
			wc.setHeaders(headers);
			try {
				wc.request(5000);
			} catch (Exception x) {
				return 2;
			}
			int ec = wc.errcode();
			if (ec == 407 || ec == 401 || ec == 403)
                return 1;
			else if (ec >= 200 && ec <= 399)
                return 0;
			else
				return 2;
		} catch (Exception x) {
			return 2;
		}
	}

	/**
	 * The fields are bound to proxyuser, proxypass and proxydomain. update writes all three only
	 * if all of them validate, and Next then goes to STAGE_PROXYAUTHCHECK to test them.
	 */
	void stage_proxyauth()
	{
		JLabel proxy = new JLabel(emsgui.xl.get("WizardProxyAuth"));
		northbox.add(proxy);

		GridBagLayout gbl3 = new GridBagLayout();
		JPanel proxypanel = new JPanel(gbl3);	
		
		JLabel l_pun = new JLabel(emsgui.xl.get("CP_USER"));
		l_pun.setHorizontalAlignment(SwingConstants.TRAILING);
		proxypanel.add(l_pun);
		gbl3.setConstraints(l_pun, 
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		ctf_pun = new ConfTextField(config, "proxyuser", 40, iv_textuser);
		proxypanel.add(ctf_pun);
		gbl3.setConstraints(ctf_pun, 
							new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_ppw = new JLabel(emsgui.xl.get("CP_PASS"));
		l_ppw.setHorizontalAlignment(SwingConstants.TRAILING);
		proxypanel.add(l_ppw);
		gbl3.setConstraints(l_ppw, 
								new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		ctf_ppw = new ConfPasswordField(config, "proxypass", 40, iv_textpass);
		proxypanel.add(ctf_ppw);
		gbl3.setConstraints(ctf_ppw, 
							new GridBagConstraints(1, 1, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JLabel l_pdo = new JLabel(emsgui.xl.get("CP_DOMAIN"));
		l_pdo.setHorizontalAlignment(SwingConstants.TRAILING);
		proxypanel.add(l_pdo);
		gbl3.setConstraints(l_pdo, 
								new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));

		ctf_pdo = new ConfTextField(config, "proxydomain", 40, iv_text2);
		proxypanel.add(ctf_pdo);
		gbl3.setConstraints(ctf_pdo, 
							new GridBagConstraints(1, 2, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		centerbox.add(proxypanel);
	}	

	void stage_select_protocols()
	{
		servers = null;	// In case not first time round; we may have changed required protocols.
		
		JLabel label = new JLabel(emsgui.xl.get("WizardSelectProtocols"));
		northbox.add(label);
		
        GridBagLayout gbl3 = new GridBagLayout();
        JPanel panel3 = new JPanel(gbl3);
        centerbox.add(panel3);
        
        // By default all protocols are enabled except CGI relays;
        // the selected tweaks may override this.
        
        Tweaks tweaks = Tweaks.get(emsgui.ems, config.getString("tweaks")); 
        
        // The array is kept between visits, but every checkbox is recreated below, so earlier
        // ticks are reset to their defaults each time this page is shown.
        if (proto == null)
        	proto = new JCheckBox[protocols.length];
        
        int row = 0;
        
        for (int i=0; i<protocols.length; i++) {

        	proto[i] = new JCheckBox();
        	// The tweak enable check runs last, so it overrides both the CGI relay default and a
        	// tweak's disable.
        	boolean defaultvalue = true;
        	if ("CGI relays".equals(protocols[i]))
        		defaultvalue = false;	// NOT default
        	
        	// tweaks can disable a protocol
        	if (tweaks.protocolDisabled(protocols[i]))
        		defaultvalue = false;
        	
        	// tweaks can enable a protocol too
        	if (tweaks.protocolEnabled(protocols[i]))
        		defaultvalue = true;
        	
        	proto[i].setSelected(defaultvalue);
        	
            panel3.add(proto[i]);
            gbl3.setConstraints(proto[i],
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END,
                                       GridBagConstraints.NONE,
                                       insets, 0, 0));

            JLabel plabel = new JLabel(protocols[i]);
            panel3.add(plabel);
            gbl3.setConstraints(plabel,
                new GridBagConstraints(1, row, 2, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START,
                                       GridBagConstraints.NONE,
                                       insets, 0, 0));
            
            row++;
            
            // HTTPS gets an extra indented row for non-standard ports, ticked by default. The rows
            // are therefore HTTPS 0, its option 1, HTTP 2, FTP 3, UDP 4 and CGI relays 5, followed
            // by the stop-after rows 6 and 7.
            if ("HTTPS".equals(protocols[i])) {
            	cb_https_nonstandard = new JCheckBox();
                cb_https_nonstandard.setSelected(true);
            	panel3.add(cb_https_nonstandard);
                gbl3.setConstraints(cb_https_nonstandard,
                        new GridBagConstraints(1, row, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.LINE_END,
                                               GridBagConstraints.NONE,
                                               insets, 0, 0));

                plabel = new JLabel(emsgui.xl.get("W_TRY_NONHTTPS_PORTS"));
                panel3.add(plabel);
                gbl3.setConstraints(plabel,
                    new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.LINE_START,
                                           GridBagConstraints.NONE,
                                           insets, 0, 0));

                row++;
            }
            
        }
                
        cb_stopafter_tried = new JCheckBox();
        cb_stopafter_tried.setSelected(false);	// possibility to stop after having tried a number of servers
        panel3.add(cb_stopafter_tried);
        gbl3.setConstraints(cb_stopafter_tried,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
        
        Box b_tried = Box.createHorizontalBox();
        panel3.add(b_tried);
        gbl3.setConstraints(b_tried,
                        new GridBagConstraints(1, row, 2, 1, 0.0, 0.0,
                                               GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

        JLabel stopafter_tried_label = new JLabel(emsgui.xl.get("W_STOP_AFTER_TRIED"));
        b_tried.add(stopafter_tried_label);

        b_tried.add(Box.createHorizontalStrut(5));

        // The field is bound to stopafter_tried in config, but update writes nothing at this
        // stage; findservers reads the field's text directly.
        ctf_stopafter_tried = new ConfTextField(config, "stopafter_tried", 5, iv_num);
        b_tried.add(ctf_stopafter_tried);
        
    	ActionListener al_stopafter_tried = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			boolean is = cb_stopafter_tried.isSelected();
    			if (is) {
    				String val = ctf_stopafter_tried.getText();
    				int v = 0;
    				if (val != null)
    					v = Misc.extractInt(val);
    				// If the text parses to 0, the default of 20 is filled in. Unticking the box
    				// empties and disables the field.
    				if (v == 0) {
    					// change text field input from "" to initial value of
    					// 20 so user doesn't have to delete current contents
    		            ctf_stopafter_tried.setText("20");
    				}
    				ctf_stopafter_tried.setEnabled(true);
    			} else {
    				ctf_stopafter_tried.setText("");
    				ctf_stopafter_tried.setEnabled(false);
    			}
    		}
    	};		
    	cb_stopafter_tried.addActionListener(al_stopafter_tried);
        
    	row++;
    	
        cb_stopafter_found = new JCheckBox();
        cb_stopafter_found.setSelected(false);	// possibility to stop after having found a number of servers
        panel3.add(cb_stopafter_found);
        gbl3.setConstraints(cb_stopafter_found,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
        
        Box b_found = Box.createHorizontalBox();
        panel3.add(b_found);
        gbl3.setConstraints(b_found,
                        new GridBagConstraints(1, row, 2, 1, 0.0, 0.0,
                                               GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));

        JLabel stopafter_found_label = new JLabel(emsgui.xl.get("W_STOP_AFTER_FOUND"));
        b_found.add(stopafter_found_label);        
        b_found.add(Box.createHorizontalStrut(5));
        ctf_stopafter_found = new ConfTextField(config, "stopafter_found", 5, iv_num);
        b_found.add(ctf_stopafter_found);
        
    	// Follows the same pattern as the tried counter, with a default of 10.
    	ActionListener al_stopafter_found = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			boolean is = cb_stopafter_found.isSelected();
    			if (is) {
    				String val = ctf_stopafter_found.getText();
    				int v = 0;
    				if (val != null)
    					v = Misc.extractInt(val);
    				if (v == 0) {
    					// change text field input from "" to initial value of
    					// 10 so user doesn't have to delete current contents
    		            ctf_stopafter_found.setText("10");
    				}
    				ctf_stopafter_found.setEnabled(true);
    			} else {
    				ctf_stopafter_found.setText("");
    				ctf_stopafter_found.setEnabled(false);
    			}
    		}
    	};		
    	cb_stopafter_found.addActionListener(al_stopafter_found);    	
        
    	row++;
    	
		b_next.setEnabled(true);
	}	

	/**
	 * Builds three empty status labels that the SearchStatus callbacks fill in from the search
	 * thread. It disables Next and Again until findservers finishes and points Again at protocol
	 * selection.
	 */
	void stage_findserver()
	{
		JLabel label = new JLabel(emsgui.xl.get("WizardSearchServers"));
		northbox.add(label);
		
		GridBagLayout gbl3 = new GridBagLayout();
		resultpanel = new JPanel(gbl3);

		centerbox.add(resultpanel);
		
		label_ss_major = new JLabel("");
        resultpanel.add(label_ss_major);
        gbl3.setConstraints(label_ss_major,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												   GridBagConstraints.LINE_START,
												   GridBagConstraints.NONE,
												   insets, 0, 0));
		label_ss_minor = new JLabel("");
        resultpanel.add(label_ss_minor);
        gbl3.setConstraints(label_ss_minor,
							new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
								   GridBagConstraints.LINE_START,
								   GridBagConstraints.NONE,
								   insets, 0, 0));
		label_ss_detail = new JLabel("");
        resultpanel.add(label_ss_detail);
        gbl3.setConstraints(label_ss_detail,
							new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
								   GridBagConstraints.LINE_START,
								   GridBagConstraints.NONE,
								   insets, 0, 0));
		
		b_next.setEnabled(false);
		againstage = STAGE_SELECT_PROTOCOLS;
		if (b_again != null)
			b_again.setEnabled(false);
		t_findservers = new Thread(new Runnable() {
			public void run()
			{
				try {
					findservers();
				} catch (Exception e) {
					emsgui.barf("Wizard findservers", e);
				}
			}			
		});
		t_findservers.setName("find servers");
		t_findservers.start();
	}	
	
	void findservers()
	{
		// Earlier results are kept, for instance when Back returns here from the account page, so
		// only an emptied list starts a new search.
		if (servers == null) {
			// only search if there are no results from an earlier search
			String[] protos = null;
			if (proto != null) {
				// Each protocol keeps its index, and unticked ones stay null. For example, with
				// HTTPS and its non-standard box ticked and HTTP and CGI relays unticked, the
				// array is {"HTTPS/non-standard", null, "FTP", "UDP", null}. If the protocol page
				// was never shown, protos stays null.
				protos = new String[protocols.length];
				for (int i=0; i<protocols.length; i++)
					if (proto[i].isSelected()) {
	                	protos[i] = protocols[i];
	                    if ("HTTPS".equals(protocols[i])) {
		                    if (cb_https_nonstandard.isSelected())
			                	protos[i] = protos[i] + "/non-standard";
	                    }
					}
			}
			// The last argument is true unless Next came here directly from protocol selection.
			search = new SearchServersParallel(emsgui.ems, config, this, protos, previousstage != STAGE_SELECT_PROTOCOLS);
			int stopafter_found = 0;
			// A null field, as when the protocol page was never shown, or a parse exception leaves
			// the limit at 0.
			try {
				String s = ctf_stopafter_found.getText();
				stopafter_found = Misc.extractInt(s);
			} catch (Exception e) {}
			int stopafter_tried = 0;
			try {
				String s = ctf_stopafter_tried.getText();
				stopafter_tried = Misc.extractInt(s);
			} catch (Exception e) {}
			search.setStopAfterFound(stopafter_found);
			search.setStopAfterTried(stopafter_tried);
			// run blocks this thread for the whole search, while status text arrives through the
			// SearchStatus methods.
			search.run();
			// If Back or Cancel has nulled the token, or a newer search has replaced it, these
			// results are dropped and the page is left alone.
			if (t_findservers != Thread.currentThread())
				return;
			servers = search.getResults();
		}
		
		// The status labels give way to the results or to the error message.
		centerbox.remove(resultpanel);
		if (b_again != null)
			b_again.setEnabled(true);
			
		String problem = null;
		// a search that found nothing gives an empty array
		if (problem == null && servers != null && servers.length > 0) {
			
			if (t_findservers != Thread.currentThread())
				return;

			JLabel msg = new JLabel(emsgui.xl.get("WizardSearchServersFound"));
			northbox_start();
			northbox.add(msg);
			northbox_end();

			sltm = new ServerlistTableModel(emsgui);
			sltm.start(servers);

			sl_t = new JTable(sltm);
			sl_t.setColumnSelectionAllowed(false);
			sl_t.setRowSelectionAllowed(true);
			// Row 0 is selected first, and servsel_setButtons is then called directly, so that
			// server is written to config and Next is enabled without a click.
			sl_t.changeSelection(0, 0, true, false);
			ListSelectionListener lsl = new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e)
				{
					servsel_setButtons();
				}
			};
			sl_t.getSelectionModel().addListSelectionListener(lsl);
			servsel_setButtons();

			sltm.autofit(sl_t);

			JScrollPane jsp = new JScrollPane(sl_t);
			centerbox.add(jsp);
			pack();

		} else {
			
			if (problem == null)
				problem = emsgui.xl.get("W_NO_SERVERS_FOUND");

			JLabel err = new JLabel(emsgui.xl.get("WizardSearchServersNoneFound", problem));
			centerbox.add(err);
			pack();
			// With no servers, Next leads to manual entry of a tunnel host instead of the default
			// STAGE_ACCOUNT.
			next = STAGE_CONFIGURE_SERVER;
			b_next.setEnabled(true);
		}
	}
	
	/**
	 * Next is enabled only when exactly one row is selected. That row is mapped through the table
	 * model to an index into servers, and the server's host and best working protocol are written
	 * to config on each selection change.
	 */
	void servsel_setButtons()
	{
		if (sl_t == null)
			return;
		int rows = sl_t.getSelectedRowCount();
		if (rows == 1) {
			// enabled
			int rownum = sl_t.getSelectedRow();
			int index = sltm.getIndex(rownum);
			if (index >= 0) {
				Server s = servers[index];
				
				config.setBoolean("follow_server_recommendations", false);
				// The host defaults to "name:address", and a protocol's working address, when
				// present, replaces it.
				config.setString("tunnelhost", s.getString("name") + ":" + s.getString("address"));
				
				// pick the most preferred working protocol (state 2)
				int pref = 0;			
				
				// The checks run from most to least preferred, and each applies only while pref is
				// below its rank, so the first fair protocol wins. Example: if HTTPS is not fair
				// but FTP and HTTP are, FTP sets port 21 and pref 80, and HTTP is skipped because
				// 80 is not below 50. If none is fair, protocol and port keep their earlier
				// values.
				if (s.getInt("state_https") == Server.STATE_FAIR && pref < 99) {
					config.setString("protocol", "https");
					config.setInt("tunnelport", s.getInt("https_port"));
					if (s.getString("https_working_address") != null)
						config.setString("tunnelhost", s.getString("https_working_address"));
					pref = 99;
				}
				
				if (s.getInt("state_ftp") == Server.STATE_FAIR && pref < 80) {
					config.setString("protocol", "ftp");
					config.setInt("tunnelport", 21);
					if (s.getString("ftp_working_address") != null)
						config.setString("tunnelhost", s.getString("ftp_working_address"));
					pref = 80;
				}

				if (s.getInt("state_http") == Server.STATE_FAIR && pref < 50) {
					
					String use = "http";
					String tweaks = config.getString("tweaks");
					if (tweaks != null) {
						Tweaks t = Tweaks.get(emsgui.ems, tweaks);
						if (t != null && t.useCGIforHTTP())    // reflect client tweaks
							use = "cgi";
						// Both tweak checks run, so POST wins when a tweak asks for both CGI and
						// POST.
						if (t != null && t.usePOSTforHTTP())   // reflect client tweaks
							use = "post";
					}
					config.setString("protocol", use);
					config.setInt("tunnelport", 80);
					if (s.getString("http_working_address") != null)
						config.setString("tunnelhost", s.getString("http_working_address"));
					pref = 50;

				}

				if (s.getInt("state_udp") == Server.STATE_FAIR && pref < 30) {
					config.setString("protocol", "udp");
					config.setInt("tunnelport", s.getInt("udp_port"));
					if (s.getString("udp_working_address") != null)
						config.setString("tunnelhost", s.getString("udp_working_address"));
					pref = 30;
				}

				if (s.getInt("state_cgir") == Server.STATE_FAIR && pref < 20) {
					config.setString("protocol", "cgi");
					config.setInt("tunnelport", 80);
					// The CGI relay uses the server's name alone as the host, with no
					// working-address override.
					config.setString("tunnelhost", s.getString("name"));
					pref = 20;
				}
				
			}
			b_next.setEnabled(true);
		} else {
			// disabled
			b_next.setEnabled(false);
		}
	}
	
	void stage_configureserver()
	{
	    // Forces HTTPS on port 443 whatever protocol an earlier server selection chose, keeps any
	    // existing tunnel host, and sets againstage to 0 so Again does nothing.
	    if (b_again != null)
	    	b_again.setEnabled(false);
	    againstage = 0;
		
		JLabel cs = new JLabel(emsgui.xl.get("WizardEnterServer"));
		northbox.add(cs);

		GridBagLayout gbl = new GridBagLayout();
		JPanel serverpanel = new JPanel(gbl);
		centerbox.add(serverpanel);
		
		JLabel l_th = new JLabel(emsgui.xl.get("W_FSA"));
		l_th.setHorizontalAlignment(SwingConstants.TRAILING);
		serverpanel.add(l_th);
		gbl.setConstraints(l_th,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, 
													insets, 0, 0));

		if (config.getString("tunnelhost") == null)
			config.setString("tunnelhost", DEFAULT_TUNNELHOST);
		config.setString("protocol", "https");
		config.setInt("tunnelport", 443);
		// the account page follows
		next = STAGE_ACCOUNT;
		
		// update writes the host text back to tunnelhost only if it validates. STAGE_ACCOUNT has a
		// lower number than this stage, which is why it is reached through next.
		ctf_th = new ConfTextField(config, "tunnelhost", 40, iv_text);
		serverpanel.add(ctf_th);
		gbl.setConstraints(ctf_th, new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}	

	boolean stage_account()
	{
		// In sesawe mode no account fields are built, and the page is skipped automatically
		// further down.
		if (! emsgui.ems.sesawe) {
			JLabel ac = new JLabel(emsgui.xl.get("WizardAccount", WEBSITE));
			northbox.add(ac);
			
			GridBagLayout gbl = new GridBagLayout();
			JPanel accountpanel = new JPanel(gbl);
			centerbox.add(accountpanel);
					
			JLabel l_un = new JLabel(emsgui.xl.get("Username"));
			l_un.setHorizontalAlignment(SwingConstants.TRAILING);
			accountpanel.add(l_un);
			gbl.setConstraints(l_un, 
								new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
	
			ctf_un = new ConfTextField(config, "username", 40, iv_text);
			accountpanel.add(ctf_un);
			gbl.setConstraints(ctf_un, new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
	
			JLabel l_pw = new JLabel(emsgui.xl.get("Password"));
			l_pw.setHorizontalAlignment(SwingConstants.TRAILING);
			accountpanel.add(l_pw);
			gbl.setConstraints(l_pw, 
									new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
	
			ctf_pw = new ConfPasswordField(config, "password", 40, iv_pass);
			accountpanel.add(ctf_pw);
			gbl.setConstraints(ctf_pw, 
								new GridBagConstraints(1, 1, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		}
		
		// default local ports and connection options
		config.setInt("socks", 1080);
		// These defaults overwrite whatever the config held, every time this page is built.
		config.setInt("proxy", 8080);
		config.setBoolean("relay", false);
		config.setBoolean("redirect_dns", true);
		config.setBoolean("encryption", true);
		config.setBoolean("rekey", true);
		
		// STAGE_FINISH is 11, not this stage + 1, so next must name it.
		next = STAGE_FINISH;
		if (emsgui.ems.sesawe) {
    		// doClick runs the Next handler within this call. update passes because ctf_un is
    		// null, this stage is pushed for Back, and setStage(STAGE_FINISH) builds the finish
    		// page. Returning false then tells displayStage to stop.
    		b_next.doClick();
    		return false;
		}
		return true;
	}	

	void stage_finish()
	{
		JLabel finish = new JLabel(emsgui.xl.get("WizardFinish"));
		northbox.add(finish);
    }
	
	/**
	 * Reads the current user's Internet Settings. If ProxyEnable is above 0, ProxyServer is split
	 * at ';' into "host:port" or "scheme=host:port" entries, and the first entry whose scheme
	 * matches the configured protocol ("http" if none is set) supplies proxyhost and proxyport.
	 * Example: "http=h1:3128;https=h2:443" with no protocol gives h1 and 3128. A plain "h1:8080"
	 * counts as the configured protocol. A ProxyEnable of 0 clears both settings, and a
	 * RegistryException leaves config unchanged.
	 */
	void fillInProxyFromRegistry(Config config)
	{
		try {
			RegistryKey internet_settings = Registry.HKEY_CURRENT_USER.openSubKey("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
			RegDWordValue enabled = (RegDWordValue) internet_settings.getValue("ProxyEnable");
			int ena = enabled.getData();
			if (ena > 0) {
				RegStringValue pstring = (RegStringValue) internet_settings.getValue("ProxyServer");
				String prox = pstring.getData();
        		String[] ps = Misc.StringSplit(prox, ';');        		
        		String cfg_proto = config.getString("protocol");
        		if (cfg_proto == null)
        			cfg_proto = "http";
        		for (int i = 0; i < ps.length; i++) {
        			String t = ps[i];
					String key = null;
        			int pos = t.indexOf('=');
        			if (pos < 0) {
        				key = cfg_proto;
        				pos = 0;
					} else {
						key = t.substring(0, pos);
						pos++;
					}
        			// Spaces after '=' are skipped, and entries without a colon are ignored.
        			while (t.charAt(pos) == ' ')
        				pos++;
					int pos2 = t.indexOf(':', pos);
					if (pos2 >= 0) {
						String addr = t.substring(pos, pos2);
						String pstr = t.substring(pos2+1);
						int port = Integer.parseInt(pstr);      
						if (cfg_proto.equalsIgnoreCase(key)) {
						    config.setString("proxyhost", addr);
						    config.setInt("proxyport", port);
						    break;
						}
					}
				}				
			} else {
			    config.setParam("proxyhost", null);
			    config.setParam("proxyport", null);
			}			
		} catch (RegistryException e) {
		}			
	}
	
	void fillInProxyAuthFromEnvironment(Config config)
	{
	}

	/**
	 * Each level clears the levels below it, so a new major message blanks the minor and detail
	 * lines. Until stage_findserver has built the labels, only the clearing calls run.
	 */
	public void SearchStatus_text_major(String text) {
		if (label_ss_major != null)
			label_ss_major.setText(text);
		SearchStatus_text_minor("");
	}

	public void SearchStatus_text_minor(String text) {
		if (label_ss_minor != null) {
			label_ss_minor.setText(text);
			Thread.yield();
		}
		SearchStatus_text_detail("");
	}

	public void SearchStatus_text_detail(String text) {
		if (label_ss_detail != null) {
			label_ss_detail.setText(text);
			Thread.yield();
		}
	}

	/**
	 * Percentages are not displayed; only the text labels show progress.
	 */
	public void SearchStatus_done_major(int percentage) {
	}

	public void SearchStatus_done_minor(int percentage) {
	}

	/**
	 * Returns null before any search or preset results, and after the protocol page has cleared
	 * them.
	 */
	public Server[] getServers()
	{
	    return servers;
	}

}
