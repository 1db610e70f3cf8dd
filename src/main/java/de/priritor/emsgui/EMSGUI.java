/*
 * Swing front end for the EMS client, which it passes to the EMS engine as that engine's frontend.
 * The constructor sets the look and feel and fonts, then creates and initializes EMS, builds the
 * tray icon when one is allowed, builds the main window, and starts a RemoteControl. The main
 * window is a tabbed pane whose panels are created once and kept in fields. Tray menu items send
 * tag strings to mouseReleased, which shows the window, opens configuration, toggles the
 * connection or exits. EMS calls back through the received* methods, which refresh the status
 * panel and show non-modal dialogs on their own threads. startConnection may ask for a TuringTest
 * first while a pester deadline set by pester() is still running.
 */
package de.priritor.emsgui;

import de.priritor.Barfer;
import de.priritor.LogFacilityStdOut;
import de.priritor.Misc;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EMS_Frontend;
import de.priritor.emsc.PortForward;
import de.priritor.emsc.SIPForward;
import de.priritor.emsc.Server;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.wizard.LinWizardPanel;
import de.priritor.emsgui.wizard.WizardPanel;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public final class EMSGUI implements EMS_Frontend, TuringTestListener, MenuEventHandler, Barfer {
    final static boolean FORCE_WIZARD_PANEL = false;
    final static boolean SHOW_WIZARD_PANEL = true;
    /**
     * Five minutes in milliseconds; pester() adds it to the current time to get the deadline
     * stored in pesterIfBefore.
     */
    final static int PESTER_TIME = 300000;
    /**
     * Size limits read by getScreenSize; the MARGIN values are subtracted from the screen size to
     * leave room for window decorations and the taskbar.
     */
    private final int DEFAULT_WIDTH = 630;
    private final int MAX_WIDTH = 800;
    private final int DEFAULT_HEIGHT = 470;
    private final int MAX_HEIGHT = 470;
    private final int MARGIN_WIDTH = 8;
    private final int MARGIN_HEIGHT = 65;

    /**
     * Filled by getScreenSize the first time the tab pane is built; WIDTH is also compared with
     * 630 to decide whether Linux gets the applications wizard tab.
     */
    public int WIDTH;
    public int HEIGHT;
    EMS ems;
    Map clargs;
    public ComponentOrientation co;
    public Server servers[];
    /**
     * Non-null only while a pester TuringTest is pending; both TuringTest callbacks reset it to
     * null.
     */
    volatile TuringTest tt;
    public Xlate xl;
    public static Font font; // set only if translator specifies font name
    public static Font default_font;
    Profile profile;
    Profile lastProfile;
    /**
     * Epoch milliseconds before which startConnection demands a TuringTest; 0 means no such
     * demand.
     */
    volatile long pesterIfBefore;
    /**
     * Stays null until createMainWindow first runs; popup threads read it, which is why it is
     * volatile.
     */
    public volatile JFrame window=null;
    JPanel panel=null;
    JTabbedPane tp=null;
    boolean profilePanelUpdated = false;
    public StatusPanel sp=null;
    StreamsPanel stp=null;
    ProfilePanel pp=null;
    PortsPanel pop=null;
    MessagesPanel mp=null;
    VoucherPanel vp=null;
    AboutPanel ap=null;
    WizardPanel wp=null;
    LinWizardPanel lwp=null;
    /**
     * Tray images indexed by connection state: 0 closed, 1 failing, 2 opened, 3 opened wide,
     * matching the cases in setTrayIcon.
     */
    Image[] sti;
    SystemTray tray;
    TrayIcon trayIcon;
    JPopupMenu popupMenu;
    public JMenuItem context_show;
    public JMenuItem context_exit;
    public JMenuItem context_configure;
    public JMenuItem context_connect;

    // systray icon, images:
    int iconclosed;
    int iconfailing;
    int iconopened;
    int iconopenedwide;

    boolean notray=false;
    boolean connect_on_startup=true;
    RemoteControl remotecontrol;

    /**
     * The order of steps matters: the look and feel must be set before any Swing component exists,
     * and EMS must be initialized before systray(), because createMainWindow reads ems.config. If
     * RemoteControl fails, the failure is reported through barf and construction still completes.
     */
    public EMSGUI(Config config, Xlate xl, Map clargs) {
        this.clargs = clargs;
        this.xl = xl;
        setLAF();
        // default_font is always set, while the static font is replaced only when the translation
        // names a font.
        default_font=new Font("Dialog", 0, 12);
        String fontname=xl.getFontName();
        if (fontname!=null) font=new Font(fontname, 0, 12);
        ems = new EMS(config, xl, this, clargs);
        ems.init();
        ems.log.add(new LogFacilityStdOut()); // enable debug output on stdout
    
        // Taken from the translation locale and applied to the menu, the window and the panels, so
        // right-to-left languages are laid out mirrored.
        co = ComponentOrientation.getOrientation(xl.getLocale());
        systray();
        ems.log.info("Client version: "+ems.getClientVersion());
        if (config.filename != null)
            ems.log.debug("using config file "+config.filename);
        try {
            remotecontrol = new RemoteControl(this);
            remotecontrol.start();
        } catch(Exception e){
            barf("EMSGUI init rc", e);
        }
        ems.log.debug("rc port initialized");
    }
    /**
     * A screen at least 535 pixels tall gets the fixed width 630, for example 1024x768 gives WIDTH
     * 630 and HEIGHT Misc.min(470, 703). A shorter screen such as 800x480 gives WIDTH
     * Misc.min(800, 792) and HEIGHT Misc.min(470, 415), and a WIDTH other than 630 later removes
     * the Linux wizard tab.
     */
    private void getScreenSize() {
        Toolkit tk=Toolkit.getDefaultToolkit();
        Dimension screen=tk.getScreenSize();
        int w=(int)screen.getWidth();
        int h=(int)screen.getHeight();
        if(h<535) {
            WIDTH=Misc.min(MAX_WIDTH, w-MARGIN_WIDTH);
            HEIGHT=Misc.min(MAX_HEIGHT, h-MARGIN_HEIGHT);
        } else {
            WIDTH=DEFAULT_WIDTH;
            HEIGHT=Misc.min(MAX_HEIGHT, h-MARGIN_HEIGHT);
        }
    }
    /**
     * trayIcon stays null when the tray was never set up, and it is reset to null when adding it
     * to the system tray fails.
     */
    public boolean hasSystray() {
        return trayIcon != null;
    }

    /**
     * Windows XP gets the native Windows look and feel. Other systems get the cross-platform look
     * and feel unless the system look and feel is GTK, which is then left as the default. Failures
     * are only printed, and startup continues.
     */
    void setLAF(){
        String strOS=System.getProperty("os.name");
        if(strOS.indexOf("Windows XP")>=0) {
            try{
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }catch(Exception e){
                System.out.println("Could not explicitly set Windows LAF, trying to continue");            
            }
        }
        else {
            try{
                String slaf=UIManager.getSystemLookAndFeelClassName();
                if(slaf!=null && slaf.indexOf("GTK")<0) {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                }
            }catch(Exception e){
                System.out.println("Could not set system LAF");
            }
        }
    }
    /**
     * Menu item that passes mouse press and release, together with its tag, to a MenuEventHandler
     * rather than using action events. On Windows Vista and 7 it starts in the selection colours,
     * and hovering inverts them to a black background with translucent blue text.
     */
    public class JMouseMenuItem extends JMenuItem
    {
        MenuEventHandler meh;
        String tag;
        Color selclr;
        public JMouseMenuItem(MenuEventHandler meh, String text, String tag)
        {
            super(text);
            this.meh=meh;
            this.tag=tag;
            addMouseListener(new MouseMenuListener());
            if(ems.windows_vista || ems.windows_7) {
                selclr=new Color(140,140,224,128);
                setBackground(UIManager.getColor("MenuItem.selectionBackground"));
                setForeground(UIManager.getColor("MenuItem.selectionForeground"));
            }
        }
        private class MouseMenuListener extends MouseAdapter
        {
            public void mouseEntered(MouseEvent e)
            {
                if(ems.windows_vista || ems.windows_7) {
                    ((JMouseMenuItem)e.getSource()).setBackground(Color.BLACK);
                    ((JMouseMenuItem)e.getSource()).setForeground(selclr);
                }
                else {
                    ((JMouseMenuItem)e.getSource()).setBackground(UIManager.getColor("MenuItem.selectionBackground"));
                    ((JMouseMenuItem)e.getSource()).setForeground(UIManager.getColor("MenuItem.selectionForeground"));
                }
            }
            public void mouseExited(MouseEvent e)
            {
                if(ems.windows_vista || ems.windows_7) {
                    ((JMouseMenuItem)e.getSource()).setBackground(UIManager.getColor("MenuItem.selectionBackground"));
                    ((JMouseMenuItem)e.getSource()).setForeground(UIManager.getColor("MenuItem.selectionForeground"));
                }
                else {
                    ((JMouseMenuItem)e.getSource()).setBackground(UIManager.getColor("MenuItem.background"));
                    ((JMouseMenuItem)e.getSource()).setForeground(UIManager.getColor("MenuItem.foreground"));
                }
            }
            /**
             * A disabled item ignores clicks, so context_show does nothing while it is disabled
             * during the time the window is visible.
             */
            public void mousePressed(MouseEvent e)
            {
                if(! isEnabled()) return;
                if(meh != null) meh.mousePressed(tag);
            }
            public void mouseReleased(MouseEvent e)
            {
                if(! isEnabled()) return;
                if(meh != null) meh.mouseReleased(tag);
            }
        }
    }   
    /**
     * The four images are loaded in the order of the state indices used by setTrayIcon. The tags
     * "show", "configure", "connect" and "exit" are the command strings that mouseReleased
     * compares against, so a tag must not be renamed on one side only.
     */
    private void set_up_systray() {
        sti=new Image[4];
        URL url = getClass().getResource("icons/iconclosed.gif");
        sti[0] = Toolkit.getDefaultToolkit().getImage(url);
        url = getClass().getResource("icons/iconfailing.gif");
        sti[1] = Toolkit.getDefaultToolkit().getImage(url);
        url = getClass().getResource("icons/iconopened.gif");
        sti[2] = Toolkit.getDefaultToolkit().getImage(url);
        url = getClass().getResource("icons/iconopenedwide.gif");
        sti[3] = Toolkit.getDefaultToolkit().getImage(url);

        trayIcon = new TrayIcon(sti[0],xl.get("YourWayToFreedom"),null);
        trayIcon.setImageAutoSize(true);
        popupMenu = new JPopupMenu();
        popupMenu.setComponentOrientation(co);
        context_show = new JMouseMenuItem(this, xl.get("ShowYourFreedomWindow"),"show");
        context_show.setComponentOrientation(co);
        context_configure = new JMouseMenuItem(this, xl.get("Configure"), "configure");
        context_configure.setComponentOrientation(co);
        context_connect = new JMouseMenuItem(this, xl.get("StartConnection"), "connect");
        context_connect.setComponentOrientation(co);
        context_exit = new JMouseMenuItem(this, xl.get("Exit"), "exit");
        context_exit.setComponentOrientation(co);
        popupMenu.add(context_exit);
        popupMenu.addSeparator();
        popupMenu.add(context_configure);
        popupMenu.addSeparator();
        popupMenu.add(context_connect);
        popupMenu.addSeparator();
        popupMenu.add(context_show);

        // On Vista and 7 the menu opens only for a popup-trigger release; elsewhere any mouse
        // release on the icon opens it. The menu is made its own invoker because no Swing
        // component owns a tray icon.
        trayIcon.addMouseListener(new MouseAdapter(){
                public void mouseReleased(MouseEvent e) {
                    if(ems.windows_vista || ems.windows_7) {
                        if(! e.isPopupTrigger()) return;
                    }
                    popupMenu.setLocation(e.getX(), e.getY());
                    popupMenu.setInvoker(popupMenu);
                    popupMenu.setVisible(true);
                }}
        );
        // Puts the custom queue on top of the system event queue, so an exception thrown while
        // handling a tray-icon event hides the popup instead of escaping the dispatch thread.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PopupFixQueue(popupMenu));
        // The initial visibility comes from the hide_tray_icon config setting.
        setSystemTrayIconVisible(! ems.config.hide_tray_icon); 
    }
 /**
  * Records whether trayIcon is currently in the tray, so repeated calls with the same value return
  * at once.
  */
 volatile boolean sti_is_visible=false;
 /**
  * If AWTException is thrown when adding, trayIcon becomes null. From then on hasSystray is false
  * and setTrayIcon does nothing.
  */
 void setSystemTrayIconVisible(boolean visible) {
     if(sti_is_visible==visible) return;
     tray = SystemTray.getSystemTray();
     if(visible) {
         try {
             tray.add(trayIcon);
             sti_is_visible=true;
         } catch (AWTException e) {
             ems.log.error("System tray unavailable");
             trayIcon = null;
         }
     } else {
         if(trayIcon!=null) {
             tray.remove(trayIcon);
         }
         sti_is_visible=false;
     }
 }
 /**
  * Event queue that swallows any exception raised while dispatching an event. It also hides the
  * popup when the event came from a TrayIcon, so the menu is not left stuck open.
  */
 public class PopupFixQueue extends EventQueue {
     private JPopupMenu popup;

     public PopupFixQueue(JPopupMenu popup) {
        this.popup = popup;
     }
     
     @Override
     protected void dispatchEvent(AWTEvent event) {
        try {
           super.dispatchEvent(event);
        } catch (Exception ex) {
          if(event.getSource() instanceof TrayIcon) {
             popup.setVisible(false);
          }
        }
     }
 }
    /**
     * The tray is set up only if the "notray" argument is false, the platform supports a tray and
     * notray is false. The main window is always created, and whether a tray icon exists decides
     * how closing the window behaves. clargs must map "notray" to a Boolean, because a missing key
     * fails on unboxing.
     */
    void systray()
    {
        if(!((Boolean)clargs.get("notray")) && SystemTray.isSupported() &&  !notray) {
            set_up_systray();
        }
        try {
            window = createMainWindow(hasSystray());
        } catch (Exception e) {
            barf("EMSGUI createMainWindow", e);
        }
    }
    /**
     * Empty on purpose, since every tray command runs on release.
     */
    public void mousePressed(String cmd) {
    }
    /**
     * For "show", createMainWindow finds the existing window and only shows it and brings it to
     * the front. "connect" and "disconnect" both toggle the connection through the status panel,
     * and "exit" stops the connection before the JVM terminates.
     */
    public void mouseReleased(String cmd){
        if("show".equals(cmd)) {
            ems.not_idle();
            createMainWindow(true);
            window.setVisible(true);
        } else if("configure".equals(cmd)) {
            ems.not_idle();
            sp.configure(false);
        } else if("connect".equals(cmd) || "disconnect".equals(cmd)) {
            ems.not_idle();
            sp.startStopConnection();
        } else if("exit".equals(cmd)) {
            stopConnection("Exiting");
            exit();
        }
    }

    /**
     * If a window already exists it is shown and returned unchanged. Otherwise the frame is built,
     * and each panel field is filled only when it is still null, so panels and their started
     * threads are never duplicated. Without a tray, closing the window exits the program; with a
     * tray, closing only hides it and enables the "show" menu item again.
     */
    public JFrame createMainWindow(boolean viaSystray) {
        if(window!=null){
            window.setVisible(true);
            window.toFront();
            return window;
        }

        window = new JFrame(xl.get("YourFreedom"));
        window.applyComponentOrientation(co);
        // A saved position is used only when location_x exists. A coordinate below 0 or at or
        // above 2048 is reset to 0, so x = -5 or x = 3000 both place the window at x = 0.
        Object test=ems.config.getParam("location_x");
        if (test!=null){
            int x=ems.config.getInt("location_x");
            if(x<0) x=0;
            if(x>=2048) x=0;
            int y=ems.config.getInt("location_y");
            if(y<0) y=0;
            if(y>=2048) y=0;
            window.setLocation(x,y);
        }
        window.setResizable(false);
        if(! viaSystray) {
            window.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        storeLocation();
                        exit();
                    }});
        }   
        else {
            // "Show" is disabled when the window is about to be shown and enabled when starting
            // minimized, because the menu is then the way to open the window.
            if(! ems.config.start_minimized) {
                if(context_show!=null) context_show.setEnabled(false);
            } else {
                if(context_show!=null) context_show.setEnabled(true);
            }
            window.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        storeLocation();
                        window.setVisible(false);
                        if(context_show!=null) context_show.setEnabled(true);
                    }});

        }
        if(panel==null) {
            panel=new JPanel(); 
            panel.setComponentOrientation(co);
        }
        window.setContentPane(panel);

        // The size is computed once, when the tab pane is first created, and the preferred,
        // minimum and maximum sizes are all set to it to keep the tabs at a fixed size.
        if(tp==null) {
            getScreenSize();
            tp=new JTabbedPane();
            tp.setComponentOrientation(co);
            Dimension d=new Dimension(WIDTH, HEIGHT);
            tp.setPreferredSize(d);
            tp.setMinimumSize(d);
            tp.setMaximumSize(d);
        }
        panel.add(tp);
        window.pack();
        // Panels that run their own activity are started exactly once, right after they are
        // constructed.
        if(sp==null){
            sp=new StatusPanel(this);
            sp.start();
        }
        tp.add(sp, xl.get("Status"));

        if(stp==null) {
            stp=new StreamsPanel(this);
            stp.start();
        }
        tp.add(stp, xl.get("Streams"));

        if(pp==null) pp = new ProfilePanel(this);
        tp.add(pp, xl.get("AccountProfile"));

        if(pop==null) {
            pop=new PortsPanel(this);
            pop.start();
        }
        tp.add(pop, xl.get("Ports"));
        if(mp==null) {
            mp=new MessagesPanel(this);
            mp.start();
        }
        tp.add(mp, xl.get("Messages"));
        // In sesawe mode the Vouchers tab is left out and a different About panel is used.
        if(! ems.sesawe) {
            if(vp==null) {
                vp=new VoucherPanel(this);
                vp.start();
            }
            tp.add(vp, xl.get("Vouchers"));
        }
        // no application wizard on a 64-bit JVM under Windows
        boolean noappwizard = (Boolean)clargs.get("noappwizard");
        if(ems.windows) {
            String arch = System.getProperty("sun.arch.data.model");
            int dm = Misc.extractInt(arch);
            if(dm == 64) noappwizard = true;
        }
        // Linux shows the wizard only at the default width 630, which getScreenSize sets only for
        // screens at least 535 pixels tall.
        if (ems.linux && WIDTH != 630) { noappwizard = true;  }
        if(! noappwizard) {
            if(ems.linux){
                if(lwp==null) {
                    lwp = new LinWizardPanel(this);
                }
                tp.add(lwp, xl.get("Applications"));
            }
            if(ems.windows){
                if(wp==null) {
                    wp=new WizardPanel(this);
                }
                tp.add(wp, xl.get("Applications"));
            }
        }
        if(ap==null) {
            if(ems.sesawe) {
                ap=new SesaweAboutPanel(this);
            } else {
                ap=new GraphicalAboutPanel(this);
            }
        }
        tp.add(ap, xl.get("About"));

        // start_minimized hides the window only on Windows; on other systems the window is always
        // shown.
        if(! ems.config.start_minimized || ! ems.windows) window.setVisible(true);

        // clargs must also hold a Boolean under "start"; either that argument or the config
        // setting connects at startup.
        if(ems.config.connect_on_startup  ||  ((Boolean)clargs.get("start"))) {
            // open a connection when all other initialization has been done.
            startConnection();
        }
        // Orientation is applied again after all tabs are added, so the new tabs also get it.
        window.applyComponentOrientation(co);
        return window;
    }
    /**
     * If the pester deadline is set and still in the future, a "PESTER_FREERIDERS" TuringTest is
     * shown instead of connecting. For example, after pester() at time t, a call at t + 60000 ms
     * gets the test, while a call at t + 300001 ms starts EMS directly. The TuringTest callbacks
     * either start EMS or only refresh the buttons.
     */
    public void startConnection() {
        profilePanelUpdated = false;
        if(pesterIfBefore!=0 && pesterIfBefore>=System.currentTimeMillis()) {
            tt = new TuringTest(this,"PESTER_FREERIDERS",this);
            sp.setButtons();
        } else {
            ems.start();
        }
    }
    public void restartConnection() {
        ems.restart();
    }
    public void updateButtons() {
        sp.setButtons();
    }
    /**
     * A passed test clears the pending test and then starts the connection that startConnection
     * held back.
     */
    public void TuringTest_successful() {
        tt=null;
        sp.setButtons();
        ems.start();
    }
    public void TuringTest_failed() {
        tt=null;
        sp.setButtons();
    }
    /**
     * Stops EMS with the given reason, passing true as its second argument, and then refreshes the
     * status panel.
     */
    public void stopConnection(String reason) {
        ems.stop(reason,true);
        connectionDown();
    }

    public void connectionStateChanged() {
        sp.connectionStateChanged();
        if(vp!=null) vp.connectionStateChanged();
    }
    /**
     * Refreshes only the status panel, whereas connectionStateChanged also notifies the voucher
     * panel.
     */
    void connectionDown() {
        sp.connectionStateChanged();
    }
    /**
     * Does nothing before a profile has been received. A profile with nonzero autodisconnect opens
     * a five-minute window, and a profile with zero autodisconnect clears any deadline.
     */
    public void pester() {
        if(profile!=null) {
            if(profile.autodisconnect != 0) {
                pesterIfBefore=System.currentTimeMillis()+PESTER_TIME;
            } else {
                pesterIfBefore=0;
            }
        }
    }
    /**
     * Needs both a built profile panel and a current connection ems.c; otherwise it does nothing.
     */
    public void updateProfilePanel() {
        if(pp!=null && ems.c!=null)
            updateProfilePanel(ems.c.getProfile());
    }
    /**
     * The status panel is told only when the profile is a different object from the last one,
     * compared by identity. Because receivedProfile has already called sp.receivedProfile, a new
     * profile reaches the status panel twice.
     */
    public void updateProfilePanel(Profile p) {
        pp.updateFromProfile(p);
        if(p!=lastProfile) {
            lastProfile=p;
            sp.receivedProfile();
        }
    }
    public void serverInfoMayHaveChanged() {
        sp.serverInfoMayHaveChanged();
    }
    public void receivedStop(String message) { // callback
        popupInfo(JOptionPane.ERROR_MESSAGE, xl.get("ConnTermServerSays", message));
        connectionDown();
    }
    public void receivedUserMessage(String message) { // callback
        popupInfo(JOptionPane.INFORMATION_MESSAGE, xl.get("MessageFromServer", message));
    }
    public void userMessage(String message) { // callback
        popupInfo(JOptionPane.INFORMATION_MESSAGE, message);
    }
    public void receivedErrorMessage(String message) { // callback
        popupInfo(JOptionPane.WARNING_MESSAGE, xl.get("ErrorFromServer", message));
    }
    /**
     * Set while the version popup is being requested, so that a second notice arriving meanwhile
     * is dropped.
     */
    volatile boolean latestClientVersionShowing=false;
    public void latestClientVersion(String version) {
        if(latestClientVersionShowing) return; // do not annoy user
        final String message = ems.xl.get("NotLatestVersionLong", version);
        Thread t=new Thread(new Runnable(){ public void run(){
            try {
                latestClientVersionShowing = true;
                popupInfo(JOptionPane.INFORMATION_MESSAGE, message);
                latestClientVersionShowing = false;
            } catch (Exception e){ barf("EMSGUI.latestClientVersion", e);}
        
        }});
        t.setDaemon(true);
        t.start();
    }
    /**
     * The profile field is assigned after the panels are updated, and pester() and other readers
     * use the last value assigned here.
     */
    public void receivedProfile(Profile p) { // callback
        sp.receivedProfile();
        updateProfilePanel(p);
        profile = p;
        connectionStateChanged(); //nofity VoucherPanel
    }
    /**
     * Checking ems.c and then setting it to null means that repeated failure callbacks for the
     * same connection show only one error dialog.
     */
    public void connectionFailed() {
        // callback. popup error message
        if(ems.c==null) return;
        ems.c = null;
        connectionDown();
        popupInfo(JOptionPane.ERROR_MESSAGE, xl.get("ConnectionFailed"));

    }
    /**
     * Does nothing for a null message or when popups are turned off. It creates and shows the main
     * window because the dialog is parented to it and limited to its width. The dialog is
     * non-modal and is built on a separate "popup" thread.
     */
    void popupInfo(final int type, final String message) {
        if(message==null) return;
        if(ems.config.dont_show_popups) return;
        createMainWindow(true);
        GregorianCalendar cal=new GregorianCalendar();
        final Date now=new Date();
        final String title=xl.get("YourFreedomMessage", now, now);
        Thread t = new Thread(new Runnable() { public void run() {
            try{
                String m = message;
                // Adding a leading "<html>" makes the option pane render the text as HTML, so an
                // existing tag in any letter case is not doubled.
                if (message.length() < 6  ||  ! message.substring(0,6).equalsIgnoreCase("<html>")) {
                    m = "<html>" + message;
                }
                final JOptionPane op=new JOptionPane(m, type);
                final JDialog dialog = new JDialog(window, title, false);
                dialog.setContentPane(op);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                Dimension d = window.getSize();
                dialog.pack();
                Dimension i = dialog.getPreferredSize();
                // A dialog wider than the main window is narrowed to the window width and keeps
                // its height. For example, a preferred width of 900 against a 640-wide window
                // becomes 640, and the second pack applies it.
                if ( i.getWidth() > d.getWidth())
                    dialog.setPreferredSize(new Dimension((int)d.getWidth(), (int)i.getHeight()));
                dialog.pack();
                dialog.setLocationRelativeTo(window);
                // The first property change, such as the user pressing OK and setting the pane's
                // value, removes the listener and disposes the dialog.
                op.addPropertyChangeListener(new PropertyChangeListener(){
                        public void propertyChange(PropertyChangeEvent evt){
                            op.removePropertyChangeListener(this);
                            dialog.dispose();
                        }});
                dialog.setVisible(true);
            } catch(Exception e) {
                barf("popupInfo", e);
            }

        }});
        t.setName("popup");
        t.start();
    }
    /**
     * Pads values below 10 with a zero, so 7 becomes "07" and 12 stays "12".
     */
    String twodigits(int num) {
        if(num<10) return "0"+num;
        return ""+num;
    }
    /**
     * Saves the window position and then ends the JVM with status 0, without stopping the
     * connection itself.
     */
    void exit() {
        storeLocation();
        System.exit(0);
    }
    /**
     * All exceptions are ignored, for example when window is null or not on screen so no position
     * can be read; the saved values are what createMainWindow reads back on the next start.
     */
    void storeLocation() {
        try{
            Point p=window.getLocationOnScreen();
            ems.config.setInt("location_x", p.x);
            ems.config.setInt("location_y", p.y);
            ems.config.saveAndPublish();
        }catch(Exception e)  {}
    }
    /**
     * Passes the reduced uplink value to the status panel and then tells the user that a lower
     * bandwidth is recommended.
     */
    public void reduceUplinkBandwidth(int bw_uplink) {
        sp.reduceUplinkBandwidth(bw_uplink);
        popupInfo(JOptionPane.INFORMATION_MESSAGE,xl.get("LowerBandwidthRecommended"));
    }
    /**
     * state indexes sti, so only 0 to 3 are valid. Without a tray icon nothing changes, not even
     * the window icon. States 2 and 3 share the tooltip naming the current server and its external
     * IP.
     */
    public void setTrayIcon(int state) {
        if(hasSystray()) {
            if(window!=null) window.setIconImage(sti[state]);
            trayIcon.setImage(sti[state]);
            switch(state) {
            case 0:
                trayIcon.setToolTip(xl.get("YourWayToFreedom")); break;
            case 1:
                trayIcon.setToolTip(xl.get("YourFreedomIsEndangered")); break;
            case 2:
            case 3:
                trayIcon.setToolTip(xl.get("ConnectedTo", ems.current_server(), ems.current_server_external_ip())); break;
            }
        }
    }
    /**
     * Any activation marks EMS as not idle, even when the kind is not "socks", "proxy" or
     * "openvpn" and no port is added.
     */
    public void activatePort(String what, int port) {
        ems.not_idle();
        if(what.equals("socks")) {
            ems.addSocksPort(port);
        } else if(what.equals("proxy")) {
            ems.addProxyPort(port);
        } else if(what.equals("openvpn")) {
            ems.addOpenVPNPort(port);
        }
    }
    public void activatePortForward(PortForward pf) {
        ems.addPortForward(pf);
    }
    public void activateSIPForward(SIPForward sf) {
        ems.addSIPForward(sf);
    }
    public void deactivatePort(int port) {
        ems.removePort(port);
    }
    public void updatePortsPanel() {
        if(pop!=null) pop.update();
    }
    /**
     * Error reports from every part of the GUI go to the EMS engine's own barf handler.
     */
    public void barf(String where, Throwable t) {
        ems.barf(where,t);
    }
}
