/*
 * Builds a fixed-layout Swing panel that lists thirteen applications as checkboxes and greys out
 * each one whose installation probe returns the string "noSuchApplicationInstalled". When OK is
 * clicked, it either applies a setup or restores a saved one for every ticked application,
 * depending on which of two grouped radio buttons is selected. The click handler visits the
 * checkboxes in a fixed order. For each ticked one it builds a fresh writer object with the parent
 * EMSGUI, asks whether the application is running, and only then hands over the work. The
 * RegWriter classes apply through a two-argument changeSetup and restore through resetSetup. The
 * ConfFileWriter classes apply through a four-argument changeSetup and are restored inline here by
 * copying the backup text back and deleting the backup. Three counter fields tally total,
 * successful and skipped items during one click, are shown in a summary dialog, and are then reset
 * to zero.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.awt.Rectangle;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import lattelib.win.EnvironmentVariables;

/**
 * Each instance holds its own components and counters and nothing here is static, so two panels
 * would keep separate tallies and run separate installation probes.
 */
public class WizardPanel extends JPanel {

	private static final long serialVersionUID = 7517239363508722496L;
	/**
	 * Section headings: jLabel is the centred title, jLabel1 to jLabel3 head the browser,
	 * messenger and file-sharing columns, jLabel4 heads the mode options, and jLabel6 (declared
	 * further down) heads the media column.
	 */
	private JLabel jLabel = null;
  private JLabel jLabel1 = null;
  private JLabel jLabel2 = null;
  private JLabel jLabel3 = null;
  /**
   * One checkbox per application; jCheckBox9 to jCheckBox12 are declared further down. Each is
   * created by its getter, and the click handler reads them directly through these fields, which
   * is safe only because the constructor has already run initialize and filled every field.
   */
  private JCheckBox jCheckBox = null;
  private JCheckBox jCheckBox1 = null;
  private JCheckBox jCheckBox2 = null;
  private JCheckBox jCheckBox3 = null;
  private JCheckBox jCheckBox4 = null;
  private JCheckBox jCheckBox5 = null;
  private JCheckBox jCheckBox6 = null;
  private JCheckBox jCheckBox7 = null;
  private JCheckBox jCheckBox8 = null;
  /**
   * The two mode choices: jRadioButton leads to the apply branch and jRadioButton1 to the restore
   * branch of the click handler. Both join ButtonGroup g, so at most one of them is selected at a
   * time.
   */
  private JRadioButton jRadioButton = null;
  private JRadioButton jRadioButton1 = null;
  private JLabel jLabel4 = null;
  /**
   * Owning window; it is passed to every writer constructor and supplies every label text through
   * parent.xl.get.
   */
  EMSGUI parent;
  /**
   * Per-click tallies. total counts every ticked application visited, successful counts those the
   * handler marks as done, and skipped counts those stopped by a running process, an existing
   * config or a missing backup. An item that hits a caught exception, or whose process check
   * returns neither "running" nor "not running", adds to total only, so total can exceed
   * successful plus skipped.
   */
  int successful = 0;
  int skipped = 0;
  int total = 0;

  /**
   * The owner is stored before initialize runs because every getter reads this.parent for its text
   * and its writer; swapping the two lines would dereference a null parent.
   */
  public WizardPanel(EMSGUI e) {
    super();
    this.parent = e;
    initialize();
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    // jLabel6 is assigned here although its field is declared after the methods. Field
    // initializers, including its = null, run before the constructor body, so this value is not
    // overwritten afterwards.
    jLabel6 = new JLabel();
    jLabel6.setBounds(new Rectangle(15, 135, 98, 16));
    jLabel6.setText(this.parent.xl.get("WP_MultimediaPlayers"));
    jLabel4 = new JLabel();
    jLabel4.setBounds(new Rectangle(225, 240, 65, 16));
    jLabel4.setText(this.parent.xl.get("WP_Options"));
    jLabel3 = new JLabel();
    jLabel3.setBounds(new Rectangle(393, 48, 133, 16));
    jLabel3.setText(this.parent.xl.get("WP_FilesharingTools"));
    jLabel2 = new JLabel();
    jLabel2.setBounds(new Rectangle(197, 46, 134, 16));
    jLabel2.setText(this.parent.xl.get("WP_InstantMessengers"));
    jLabel1 = new JLabel();
    jLabel1.setBounds(new Rectangle(15, 45, 136, 16));
    jLabel1.setText(this.parent.xl.get("WP_Browsers"));
    jLabel = new JLabel();
    jLabel.setText(this.parent.xl.get("WP_AppsSupp"));
    jLabel.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel.setBounds(new Rectangle(105, 15, 346, 16));
    // With a null layout no layout manager runs, and every component is placed solely by its
    // setBounds rectangle. Moving or adding a control means editing those coordinates by hand, and
    // longer translated texts are clipped rather than reflowed.
    this.setLayout(null);
    // 529 by 361 pixels encloses the lowest control, the OK button placed at y 330 with height 25,
    // whose bottom edge is at 355.
    this.setSize(529, 361);
    this.add(jLabel, null);
    this.add(jLabel1, null);
    this.add(jLabel2, null);
    this.add(jLabel3, null);
    // Each getter call creates its control on first use. For the checkboxes this also runs the
    // installation probe, so these add calls trigger all the probes in this order.
    this.add(getJCheckBox(), null);
    this.add(getJCheckBox1(), null);
    this.add(getJCheckBox2(), null);
    this.add(getJCheckBox3(), null);
    this.add(getJCheckBox4(), null);
    this.add(getJCheckBox5(), null);
    this.add(getJCheckBox6(), null);
    this.add(getJCheckBox7(), null);
    this.add(getJCheckBox8(), null);
    this.add(getJRadioButton(), null);
    this.add(getJRadioButton1(), null);
    this.add(jLabel4, null);
    // The OK button carries the mouse listener that drives all apply and restore work.
    this.add(getJButton(), null);
    this.add(getJCheckBox9(), null);
    this.add(getJCheckBox10(), null);
    this.add(getJCheckBox11(), null);
    this.add(jLabel6, null);
    this.add(getJCheckBox12(), null);
  }

  /**
   * This method initializes jCheckBox
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox() {
    // Lazy creation: the body runs only on the first call, so the probe below happens once per
    // panel and every later call returns the same box.
    if (jCheckBox == null) {
      jCheckBox = new JCheckBox();
      // A short-lived writer used only for its printInstDirectory probe; the click handler builds
      // a new writer for the real work.
      RegWriterMSIE ie = new RegWriterMSIE(this.parent);
      String ShortAppPathName = ie.printInstDirectory(RegWriterMSIE.WinRegTestPath, "Path");
      // The box is disabled exactly when the probe result equals "noSuchApplicationInstalled"; any
      // other string leaves it enabled. The user cannot tick a disabled box, so that application
      // never reaches the handler by a click.
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox.setEnabled(false);
      else
        jCheckBox.setEnabled(true);
      // Left column under the browsers heading at x 15, first row at y 75; each following row in a
      // column is about 30 pixels lower.
      jCheckBox.setBounds(new Rectangle(15, 75, 166, 21));
      jCheckBox.setText(this.parent.xl.get("WP_MSIE"));
    }
    return jCheckBox;
  }

  /**
   * This method initializes jCheckBox1
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox1() {
    if (jCheckBox1 == null) {
      jCheckBox1 = new JCheckBox();
      ConfFileWriter_Firefox moz = new ConfFileWriter_Firefox(this.parent);
      // Same probe pattern, passing "Path". The apply and restore steps later locate the Firefox
      // profile through the AppData variable and profiles.ini, not through this result.
      String ShortAppPathName = moz.printInstDirectory(ConfFileWriter_Firefox.WinRegTestPath, "Path");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox1.setEnabled(false);
      else
        jCheckBox1.setEnabled(true);
      jCheckBox1.setBounds(new Rectangle(15, 105, 151, 21));
      jCheckBox1.setText(this.parent.xl.get("WP_MFF"));
    }
    return jCheckBox1;
  }

  /**
   * This method initializes jCheckBox2
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox2() {
    if (jCheckBox2 == null) {
      jCheckBox2 = new JCheckBox();
      RegWriterYahoo ym = new RegWriterYahoo(this.parent);
      // Probed with "DisplayName" rather than "Path"; the returned string is compared with the
      // sentinel and used for nothing else.
      String ShortAppPathName = ym.printInstDirectory(RegWriterYahoo.WinRegTestPath, "DisplayName");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox2.setEnabled(false);
      else
        jCheckBox2.setEnabled(true);
      jCheckBox2.setBounds(new Rectangle(195, 75, 136, 21));
      jCheckBox2.setText(this.parent.xl.get("WP_YM"));
    }
    return jCheckBox2;
  }

  /**
   * This method initializes jCheckBox3
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox3() {
    if (jCheckBox3 == null) {
      jCheckBox3 = new JCheckBox();
      RegWriterICQ icqpro = new RegWriterICQ(this.parent);
      // Probed with "FileName"; as with the other RegWriter boxes, the returned string serves only
      // this enable check.
      String ShortAppPathName = icqpro.printInstDirectory(RegWriterICQ.WinRegTestPath, "FileName");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox3.setEnabled(false);
      else
        jCheckBox3.setEnabled(true);
      jCheckBox3.setBounds(new Rectangle(195, 105, 121, 21));
      jCheckBox3.setText(this.parent.xl.get("WP_ICQPRO"));
    }
    return jCheckBox3;
  }

  /**
   * This method initializes jCheckBox4
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox4() {
    if (jCheckBox4 == null) {
      jCheckBox4 = new JCheckBox();
      RegWriterMSN msmess = new RegWriterMSN(this.parent);
      String ShortAppPathName = msmess.printInstDirectory(RegWriterMSN.WinRegTestPath, "Path");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox4.setEnabled(false);
      else
        jCheckBox4.setEnabled(true);
      // Middle column, third row at y 135, under Yahoo and ICQ.
      jCheckBox4.setBounds(new Rectangle(195, 135, 136, 21));
      jCheckBox4.setText(this.parent.xl.get("WP_MSNM"));
    }
    return jCheckBox4;
  }

  /**
   * This method initializes jCheckBox5
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox5() {
    if (jCheckBox5 == null) {
      jCheckBox5 = new JCheckBox();
      ConfFileWriter_BitSpirit bit = new ConfFileWriter_BitSpirit(this.parent);
      // Probed with "AppPath". Both handler branches repeat this exact call to find the directory
      // that holds proxy.ini, so changing the argument here alone would make the enable check and
      // the write location disagree.
      String ShortAppPathName = bit.printInstDirectory(ConfFileWriter_BitSpirit.WinRegTestPath, "AppPath");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox5.setEnabled(false);
      else
        jCheckBox5.setEnabled(true);
      jCheckBox5.setBounds(new Rectangle(390, 78, 121, 21));
      jCheckBox5.setText(this.parent.xl.get("WP_BitSpirit"));
    }
    return jCheckBox5;
  }

  /**
   * This method initializes jCheckBox6
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox6() {
    if (jCheckBox6 == null) {
      jCheckBox6 = new JCheckBox();
      ConfFileWriter_Azureus azu = new ConfFileWriter_Azureus(this.parent);
      // Probed with "DisplayIcon" only to decide whether the box is enabled; both handler branches
      // derive the Azureus folder from the AppData variable instead.
      String ShortAppPathName = azu.printInstDirectory(ConfFileWriter_Azureus.WinRegTestPath, "DisplayIcon");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox6.setEnabled(false);
      else
        jCheckBox6.setEnabled(true);
      jCheckBox6.setBounds(new Rectangle(390, 105, 121, 21));
      jCheckBox6.setText(this.parent.xl.get("WP_Azureus"));
    }
    return jCheckBox6;
  }

  /**
   * This method initializes jCheckBox7
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox7() {
    if (jCheckBox7 == null) {
      jCheckBox7 = new JCheckBox();
      RegWriterKazaa kl = new RegWriterKazaa(this.parent);
      // Probed with "SkinsDir"; the returned string is used only for this enable check.
      String ShortAppPathName = kl.printInstDirectory(RegWriterKazaa.WinRegTestPath, "SkinsDir");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox7.setEnabled(false);
      else
        jCheckBox7.setEnabled(true);
      jCheckBox7.setBounds(new Rectangle(390, 135, 106, 21));
      jCheckBox7.setText(this.parent.xl.get("WP_KazaaLite"));
    }
    return jCheckBox7;
  }

  /**
   * This method initializes jCheckBox8
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox8() {
    if (jCheckBox8 == null) {
      jCheckBox8 = new JCheckBox();
      ConfFileWriter_Emule emu = new ConfFileWriter_Emule(this.parent);
      // Probed with "Install Path". The handler repeats this call and appends "config" to locate
      // preferences.ini.
      String ShortAppPathName = emu.printInstDirectory(ConfFileWriter_Emule.WinRegTestPath, "Install Path");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox8.setEnabled(false);
      else
        jCheckBox8.setEnabled(true);
      jCheckBox8.setBounds(new Rectangle(390, 165, 91, 21));
      jCheckBox8.setText(this.parent.xl.get("WP_Emule"));
    }
    return jCheckBox8;
  }

  /**
   * This method initializes jCheckBox9
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox9() {
    if (jCheckBox9 == null) {
      jCheckBox9 = new JCheckBox();
      ConfFileWriter_DCPP dcpp = new ConfFileWriter_DCPP(this.parent);
      // Probed with "Install_Dir". The handler later uses the same call's result directly as the
      // folder of DCPlusPlus.xml.
      String ShortAppPathName = dcpp.printInstDirectory(ConfFileWriter_DCPP.WinRegTestPath, "Install_Dir");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox9.setEnabled(false);
      else
        jCheckBox9.setEnabled(true);
      jCheckBox9.setBounds(new Rectangle(390, 195, 86, 21));
      jCheckBox9.setText(this.parent.xl.get("WP_DCPP"));
    }
    return jCheckBox9;
  }

  /**
   * This method initializes jCheckBox10
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox10() {
    if (jCheckBox10 == null) {
      jCheckBox10 = new JCheckBox();
      ConfFileWriter_BitComet bitc = new ConfFileWriter_BitComet(this.parent);
      // Probed with "UninstallString". The handler passes the same call's result unchanged as the
      // folder of BitComet.xml, so whatever this returns must be a directory path for the config
      // step to reach the file.
      String ShortAppPathName = bitc.printInstDirectory(ConfFileWriter_BitComet.WinRegTestPath, "UninstallString");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox10.setEnabled(false);
      else
        jCheckBox10.setEnabled(true);
      jCheckBox10.setBounds(new Rectangle(390, 225, 103, 21));
      jCheckBox10.setText(this.parent.xl.get("WP_BitComet"));
    }
    return jCheckBox10;
  }

  /**
   * This method initializes jCheckBox11
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox11() {
    if (jCheckBox11 == null) {
      jCheckBox11 = new JCheckBox();
      ConfFileWriter_mIRC mirc = new ConfFileWriter_mIRC(this.parent);
      // Probed with "UninstallString", and like BitComet the handler uses the result directly as
      // the folder of mirc.ini.
      String ShortAppPathName = mirc.printInstDirectory(ConfFileWriter_mIRC.WinRegTestPath, "UninstallString");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox11.setEnabled(false);
      else
        jCheckBox11.setEnabled(true);
      // Placed in the middle column at x 195 below the messengers, although it is created among
      // the file-sharing boxes.
      jCheckBox11.setBounds(new Rectangle(195, 165, 86, 21));
      jCheckBox11.setText(this.parent.xl.get("WP_mIRC"));
    }
    return jCheckBox11;
  }

  /**
   * This method initializes jCheckBox12
   *
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getJCheckBox12() {
    if (jCheckBox12 == null) {
      jCheckBox12 = new JCheckBox();
      RegWriterWMP wmp = new RegWriterWMP(this.parent);
      String ShortAppPathName = wmp.printInstDirectory(RegWriterWMP.WinRegTestPath, "Path");
      if (ShortAppPathName.equals("noSuchApplicationInstalled"))
        jCheckBox12.setEnabled(false);
      else
        jCheckBox12.setEnabled(true);
      // Sits in the left column at y 165, under the media heading that jLabel6 draws at y 135.
      jCheckBox12.setBounds(new Rectangle(15, 165, 181, 21));
      jCheckBox12.setText(this.parent.xl.get("WP_WMP"));
    }
    return jCheckBox12;
  }

  /**
   * Ties the two radio buttons into one exclusive group. As an instance field initializer it runs
   * before the constructor body calls initialize, so g already exists when the radio getters add
   * to it.
   */
  ButtonGroup g = new ButtonGroup();
  private JButton jButton = null;
  /**
   * Declared after the getters but treated like the fields at the top; their null initializers run
   * before initialize assigns them, which is why the getters' null checks still see null on first
   * call.
   */
  private JCheckBox jCheckBox9 = null;
  private JCheckBox jCheckBox10 = null;
  private JCheckBox jCheckBox11 = null;
  private JLabel jLabel6 = null;
  private JCheckBox jCheckBox12 = null;

  /**
   * This method initializes jRadioButton
   *
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJRadioButton() {
    if (jRadioButton == null) {
      jRadioButton = new JRadioButton();
      jRadioButton.setBounds(new Rectangle(135, 270, 256, 21));
      jRadioButton.setText(this.parent.xl.get("WP_CYA_YF"));
      // Apply mode is preselected, so ticking boxes and clicking OK without touching the radios
      // runs the apply branch.
      jRadioButton.setSelected(true);
      g.add(jRadioButton);
    }
    return jRadioButton;
  }

  /**
   * This method initializes jRadioButton1
   *
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJRadioButton1() {
    if (jRadioButton1 == null) {
      jRadioButton1 = new JRadioButton();
      jRadioButton1.setBounds(new Rectangle(135, 300, 301, 21));
      jRadioButton1.setText(this.parent.xl.get("WP_CYA_OLD"));
      // Starts unselected; choosing it through the group deselects jRadioButton, which keeps the
      // two handler branches mutually exclusive.
      jRadioButton1.setSelected(false);
      g.add(jRadioButton1);
    }
    return jRadioButton1;
  }

  /**
   * This method initializes jButton
   *
   * @return javax.swing.JButton
   */
  private JButton getJButton() {
    if (jButton == null) {
      jButton = new JButton();
      jButton.setBounds(new Rectangle(210, 330, 91, 25));
      jButton.setText(this.parent.xl.get("WP_Button_OK"));
      // The icon is loaded from the classpath root path /icons/CheckMarkGreen.jpg, so that image
      // must be packaged alongside the classes for the panel to build.
      jButton.setIcon(new ImageIcon(getClass().getResource("/icons/CheckMarkGreen.jpg")));
      // Hooked to mouseClicked rather than to an ActionListener, so only a mouse click on the
      // button runs the handler; activating the button from the keyboard fires no mouse event and
      // does nothing here.
      jButton.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent evt) {
          jButtonMouseClicked(evt);
        }
      });
    }
    return jButton;
  }

  /**
   * Runs all work in one pass on the event dispatch thread, so the panel neither repaints nor
   * responds until the summary dialog appears. Apply and restore are two separate if blocks, but
   * the button group lets only one mode be selected, so at most one block runs per click.
   */
  private void jButtonMouseClicked(java.awt.event.MouseEvent evt) {
    // The non-short-circuit & and | evaluate every isSelected call; these have no side effects, so
    // the outcome matches && and ||. With no box ticked, neither block runs and no dialog is
    // shown.
    if (this.jRadioButton.isSelected() & (this.jCheckBox.isSelected() |
    		this.jCheckBox1.isSelected() |
    		this.jCheckBox2.isSelected() |
    		this.jCheckBox3.isSelected() |
    		this.jCheckBox4.isSelected() |
    		this.jCheckBox5.isSelected() |
    		this.jCheckBox6.isSelected() |
    		this.jCheckBox7.isSelected() |
    		this.jCheckBox8.isSelected() |
    		this.jCheckBox9.isSelected() |
    		this.jCheckBox10.isSelected() |
    		this.jCheckBox11.isSelected() |
    		this.jCheckBox12.isSelected())) {
      // Every application block follows one pattern: count it in total, build a fresh writer, ask
      // whether its process is running, and proceed only on the exact answer "not running".
      if (this.jCheckBox.isSelected()) {
        // total grows before the running check, so an item that is later skipped or fails is still
        // part of the total in the summary.
        total = 1 + total;
        RegWriterMSIE msie = new RegWriterMSIE(parent);
        String runningApp = msie.findWinProcess("Microsoft Internet Explorer");
        // A running application only gets a warning and is counted as skipped; nothing is written
        // for it.
        if (runningApp.equals("running")) {
          msie.warnRunningApp("Internet Explorer");
          skipped = 1 + skipped;
        }
        // A separate if rather than an else, so an answer that is neither "running" nor "not
        // running" leaves the item counted in total only.
        if (runningApp.equals("not running")) {
          // changeSetup runs only when checkForPreviousConfig("iexplorer.reg") returns false; true
          // counts the item as skipped without any warning dialog.
          boolean check = msie.checkForPreviousConfig("iexplorer.reg");
          if (!check) {
            // RegWriter calls take the backup path and application path from the class's static
            // fields, not from the probe result computed when the box was built.
            msie.changeSetup(RegWriterMSIE.shortBackupPath, RegWriterMSIE.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox1.isSelected()) {
        total = 1 + total;
        ConfFileWriter_Firefox ffox = new ConfFileWriter_Firefox(parent);
        String runningApp = ffox.findWinProcess("Mozilla Firefox");
        if (runningApp.equals("running")) {
          ffox.warnRunningApp("Firefox");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = ffox.checkForPreviousConfig("prefs.js.bak");
          if (!check) {
            String dirName = System.getProperty("user.home") + File.separator + "Application Data";
            try {
              // Both the profile folder and profiles.ini are built from the AppData variable. If
              // that lookup or any later step throws, the catch prints one line and the Firefox
              // item ends up counted in total only.
              dirName = EnvironmentVariables.get("AppData") + File.separator +
                  "Mozilla" + File.separator + "Firefox" + File.separator + "Profiles";
              // The whole profiles.ini text is read into one string, which the pattern below
              // searches.
              String MozProf = ffox.readInConfigFile(EnvironmentVariables.get("AppData") + File.separator +
                  "Mozilla" + File.separator + "Firefox" + File.separator + "profiles.ini");
              // Without the DOTALL flag, .* does not cross line terminators, so a match is a
              // single line of profiles.ini that contains Path=Profiles followed later by default.
              // find returns the first such line, and the substring below assumes that line starts
              // exactly with "Path=Profiles/".
              Pattern p = Pattern.compile(".*Path=Profiles.*default.*");
              Matcher m = p.matcher(MozProf);
              if (m.find()) {
                String StdProf = m.group();
                int i = StdProf.length();
                  // Takes the matched line after the leading "Path=Profiles/". For
                  // "Path=Profiles/abcd1234.default" (30 chars) this is substring(14, 30), which
                  // gives "abcd1234.default".
                  String StdProfPath = StdProf.substring(14,i);
                  // Joins the Profiles directory with the relative part cut from the file; for the
                  // abcd1234.default example this is the Profiles folder, a separator, then
                  // abcd1234.default.
                  String ShortAppPathName = dirName + File.separator + StdProfPath;
                  // Passes the backup directory, the profile folder, the backup name and the
                  // config name, the argument order used by every ConfFileWriter changeSetup call
                  // in this handler.
                  ffox.changeSetup(ConfFileWriter_Firefox.shortBackupPath,ShortAppPathName, "prefs.js.bak", "prefs.js");
                }
                successful = 1 + successful;
              }
              catch (Exception e) {
                // Any exception inside the try lands here, not only a missing AppData, and the
                // item is then counted neither successful nor skipped.
                System.out.println("AppData not defined in environment");
              }
          }
          else {
            // A true result from checkForPreviousConfig skips Firefox without showing a warning.
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox2.isSelected()) {
        total = 1 + total;
        RegWriterYahoo yahoo = new RegWriterYahoo(parent);
        String runningApp1 = yahoo.findWinProcess("Yahoo! Messenger");
        String runningApp2 = yahoo.findWinProcess("Y!TrayWnd");
        String runningApp3 = yahoo.findWinProcess("ymsgr-tray-wnd");
        // Yahoo counts as running if any one of the three names reports "running".
        if ((runningApp1.equals("running")) || (runningApp2.equals("running")) || (runningApp3.equals("running"))) {
          yahoo.warnRunningApp("Yahoo Messenger");
          skipped = 1 + skipped;
        }
        // Work proceeds only when all three names report "not running"; a mix that includes other
        // answers falls through both ifs and leaves the item in total only.
        if ((runningApp1.equals("not running")) && (runningApp2.equals("not running")) && (runningApp3.equals("not running"))) {
          boolean check = yahoo.checkForPreviousConfig("yahoo_messenger.reg");
          if (!check) {
            yahoo.changeSetup(RegWriterYahoo.shortBackupPath, RegWriterYahoo.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox3.isSelected()) {
        total = 1 + total;
        RegWriterICQ icq = new RegWriterICQ(parent);
        String runningApp1 = icq.findWinProcess("ICQMsgAPI");
        String runningApp2 = icq.findWinProcess("ICQ Agent");
        String runningApp3 = icq.findWinProcess("ICQMsgAPI Window");
        String runningApp4 = icq.findWinProcess("Xprt Message Window");
        // ICQ checks four names, and any one reporting "running" is enough to warn and skip.
        if ((runningApp1.equals("running")) || (runningApp2.equals("running")) ||
            (runningApp3.equals("running")) || (runningApp4.equals("running"))) {
          icq.warnRunningApp("ICQ Pro");
          skipped = 1 + skipped;
        }
        if ((runningApp1.equals("not running")) && (runningApp2.equals("not running")) &&
            (runningApp3.equals("not running")) && (runningApp4.equals("not running"))) {
          boolean check = icq.checkForPreviousConfig("icqpro.reg");
          if (!check) {
            icq.changeSetup(RegWriterICQ.shortBackupPath, RegWriterICQ.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox4.isSelected()) {
        total = 1 + total;
        RegWriterMSN msn = new RegWriterMSN(parent);
        String runningApp1 = msn.findWinProcess("Windows Messenger");
        String runningApp2 = msn.findWinProcess("DDE Server Window");
        // Two names are checked; either one running skips the messenger.
        if ((runningApp1.equals("running")) || (runningApp2.equals("running"))) {
          msn.warnRunningApp("MS Messenger");
          skipped = 1 + skipped;
        }
        if ((runningApp1.equals("not running")) && (runningApp2.equals("not running"))) {
          boolean check = msn.checkForPreviousConfig("msn_messenger.reg");
          if (!check) {
            msn.changeSetup(RegWriterMSN.shortBackupPath, RegWriterMSN.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox5.isSelected()) {
        total = 1 + total;
        ConfFileWriter_BitSpirit bsp = new ConfFileWriter_BitSpirit(parent);
        String runningApp = bsp.findWinProcess("BitSpirit");
        if (runningApp.equals("running")) {
          bsp.warnRunningApp("BitSpirit");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = bsp.checkForPreviousConfig("proxy.ini.bak");
          if (!check) {
          // The directory is probed again here instead of reusing the value read in getJCheckBox5,
          // so a change to the probe call must be made in all three places.
          String ShortAppPathName = bsp.printInstDirectory(ConfFileWriter_BitSpirit.WinRegTestPath, "AppPath");
          // For example, an AppPath of D:\BitSpirit gives D:\BitSpirit\config as the candidate
          // folder.
          String ShortConfPathName = ShortAppPathName + File.separator + "config";
          File testfile = new File(ShortConfPathName);
          // newer versions keep proxy.ini in a "config" subdirectory
          boolean bitspiritV3 = testfile.isDirectory();
          // If the candidate folder exists, proxy.ini is handled there; otherwise it is handled
          // directly in AppPath. The restore branch repeats this test, so both branches pick the
          // same folder as long as the folder layout has not changed.
          if (bitspiritV3)
            bsp.changeSetup(ConfFileWriter_BitSpirit.shortBackupPath, ShortConfPathName, "proxy.ini.bak", "proxy.ini");
          else
            bsp.changeSetup(ConfFileWriter_BitSpirit.shortBackupPath, ShortAppPathName, "proxy.ini.bak", "proxy.ini");
          successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox6.isSelected()) {
        total = 1 + total;
        ConfFileWriter_Azureus azu = new ConfFileWriter_Azureus(parent);
        String runningApp = azu.findWinProcess("Azureus");
        if (runningApp.equals("running")) {
          azu.warnRunningApp("Azureus");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = azu.checkForPreviousConfig("azureus.config.bak");
          if (!check) {
          // If the AppData lookup below throws, the catch prints a line and dirName keeps this
          // home-based value, so changeSetup still runs and the item counts as successful.
          String dirName = System.getProperty("user.home") + File.separator + "Application Data";
          try {
            dirName = EnvironmentVariables.get("AppData") + File.separator + "Azureus";
          }
          catch (Exception e) {
            System.out.println("AppData not defined in environment");
          }
          String ShortAppPathName = dirName;
          // Same four-argument order as the other ConfFileWriter calls: backup directory, config
          // directory, backup name, config name.
          azu.changeSetup(ConfFileWriter_Azureus.shortBackupPath,ShortAppPathName, "azureus.config.bak", "azureus.config");
          successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox7.isSelected()) {
        total = 1 + total;
        RegWriterKazaa kazaa = new RegWriterKazaa(parent);
        String runningApp = kazaa.findWinProcess("Kazaa Lite");
        if (runningApp.equals("running")) {
          kazaa.warnRunningApp("Kazaa Lite");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = kazaa.checkForPreviousConfig("kazaa_lite.reg");
          if (!check) {
            // Kazaa follows the RegWriter pattern with static paths, exactly like Internet
            // Explorer.
            kazaa.changeSetup(RegWriterKazaa.shortBackupPath, RegWriterKazaa.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox8.isSelected()) {
        total = 1 + total;
        ConfFileWriter_Emule emule = new ConfFileWriter_Emule(parent);
        String runningApp = emule.findWinProcess("eMule");
        if (runningApp.equals("running")) {
          emule.warnRunningApp("eMule");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = emule.checkForPreviousConfig("preferences.ini.bak");
          if (!check) {
            String ShortAppPathName = emule.printInstDirectory(ConfFileWriter_Emule.WinRegTestPath, "Install Path");
            // preferences.ini lives in the config subfolder of Install Path. Unlike BitSpirit, no
            // existence test is made, so the config subfolder is always assumed.
            String ShortConfPathName = ShortAppPathName + File.separator + "config";
            emule.changeSetup(ConfFileWriter_Emule.shortBackupPath, ShortConfPathName, "preferences.ini.bak", "preferences.ini");
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox9.isSelected()) {
        total = 1 + total;
        ConfFileWriter_DCPP dc = new ConfFileWriter_DCPP(parent);
        String runningApp = dc.findWinProcess("DC++");
        if (runningApp.equals("running")) {
          dc.warnRunningApp("DC++");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = dc.checkForPreviousConfig("DCPlusPlus.xml.bak");
          if (!check) {
            String ShortAppPathName = dc.printInstDirectory(ConfFileWriter_DCPP.WinRegTestPath, "Install_Dir");
            // The Install_Dir result is used directly as the folder that holds DCPlusPlus.xml.
            dc.changeSetup(ConfFileWriter_DCPP.shortBackupPath, ShortAppPathName, "DCPlusPlus.xml.bak", "DCPlusPlus.xml");
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox10.isSelected()) {
        total = 1 + total;
        ConfFileWriter_BitComet bitc = new ConfFileWriter_BitComet(parent);
        String runningApp = bitc.findWinProcess("BitComet");
        if (runningApp.equals("running")) {
          bitc.warnRunningApp("BitComet");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = bitc.checkForPreviousConfig("BitComet.xml.bak");
          if (!check) {
            String ShortAppPathName = bitc.printInstDirectory(ConfFileWriter_BitComet.WinRegTestPath, "UninstallString");
            // The UninstallString result is passed through unchanged as the folder of
            // BitComet.xml.
            bitc.changeSetup(ConfFileWriter_BitComet.shortBackupPath, ShortAppPathName, "BitComet.xml.bak", "BitComet.xml");
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox11.isSelected()) {
        total = 1 + total;
        ConfFileWriter_mIRC mirc = new ConfFileWriter_mIRC(parent);
        String runningApp = mirc.findWinProcess("mIRC");
        if (runningApp.equals("running")) {
          mirc.warnRunningApp("mIRC");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = mirc.checkForPreviousConfig("mirc.ini.bak");
          if (!check) {
            String ShortAppPathName = mirc.printInstDirectory(ConfFileWriter_mIRC.WinRegTestPath, "UninstallString");
            // As with BitComet, the UninstallString result is used unchanged as the folder of
            // mirc.ini.
            mirc.changeSetup(ConfFileWriter_mIRC.shortBackupPath, ShortAppPathName, "mirc.ini.bak", "mirc.ini");
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox12.isSelected()) {
        total = 1 + total;
        RegWriterWMP wmp = new RegWriterWMP(parent);
        String runningApp = wmp.findWinProcess("Windows Media Player");
        if (runningApp.equals("running")) {
          wmp.warnRunningApp("WMP");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = wmp.checkForPreviousConfig("wm_player.reg");
          if (!check) {
            // Windows Media Player follows the RegWriter pattern and takes its paths from
            // RegWriterWMP's static fields.
            wmp.changeSetup(RegWriterWMP.shortBackupPath, RegWriterWMP.ShortAppPathName);
            successful = 1 + successful;
          }
          else {
            skipped = 1 + skipped;
          }
        }
      }
      // Summary for this click: the arguments fill WP_MESS1 in the order total, successful,
      // skipped. For example, three ticked boxes, one application running and one already
      // configured give 3, 1, 2. A null parent component lets JOptionPane centre the dialog on its
      // default frame.
      JOptionPane.showMessageDialog(null, this.parent.xl.get("WP_MESS1", new Integer(this.total),new Integer(this.successful), new Integer(this.skipped)), this.parent.xl.get("WP_Finished"), JOptionPane.INFORMATION_MESSAGE);
      // The counters are fields, so they are zeroed right after the dialog to keep the next
      // click's counts independent; without this reset they would accumulate across clicks.
      successful = 0;
      skipped = 0;
      total = 0;
    }
    // Restore branch, the mirror of the apply branch above, with the same order and the same
    // running checks. Here look4Backup gates the work, and a missing backup triggers
    // warnMissingBackup before the item is counted as skipped.
    if (this.jRadioButton1.isSelected() & (this.jCheckBox.isSelected() |
    		this.jCheckBox1.isSelected() |
    		this.jCheckBox2.isSelected() |
    		this.jCheckBox3.isSelected() |
    		this.jCheckBox4.isSelected() |
    		this.jCheckBox5.isSelected() |
    		this.jCheckBox6.isSelected() |
    		this.jCheckBox7.isSelected() |
    		this.jCheckBox8.isSelected() |
    		this.jCheckBox9.isSelected() |
    		this.jCheckBox10.isSelected() |
    		this.jCheckBox11.isSelected() |
    		this.jCheckBox12.isSelected())) {
      if (this.jCheckBox.isSelected()) {
        total = 1 + total;
        RegWriterMSIE msie = new RegWriterMSIE(parent);
        String runningApp = msie.findWinProcess("Microsoft Internet Explorer");
        if (runningApp.equals("running")) {
          msie.warnRunningApp("Internet Explorer");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          // Here true means go ahead, the reverse of the apply branch, where true from
          // checkForPreviousConfig meant skip.
          boolean check = msie.look4Backup("iexplorer.reg");
          if (check) {
            // resetSetup takes no arguments, so any paths it needs come from the writer itself.
            msie.resetSetup();
            successful = 1 + successful;
          }
          else {
            // Unlike the silent skip in apply mode, a missing backup is reported to the user
            // before it is counted.
            msie.warnMissingBackup("Internet Explorer");
            skipped = 1 + skipped;
          }
        }
      }
      if (this.jCheckBox1.isSelected()) {
        total = 1 + total;
        ConfFileWriter_Firefox ffox = new ConfFileWriter_Firefox(parent);
        String runningApp = ffox.findWinProcess("Mozilla Firefox");
        if (runningApp.equals("running")) {
          ffox.warnRunningApp("Firefox");
          skipped = 1 + skipped;
        }
        if (runningApp.equals("not running")) {
          boolean check = ffox.look4Backup("prefs.js.bak");
          if (check) {
            String dirName = System.getProperty("user.home") + File.separator + "Application Data";
            try {
              dirName = EnvironmentVariables.get("AppData") + File.separator +
                  "Mozilla" + File.separator + "Firefox" + File.separator + "Profiles";
              String MozProf = ffox.readInConfigFile(EnvironmentVariables.get("AppData") + File.separator +
                  "Mozilla" + File.separator + "Firefox" + File.separator + "profiles.ini");
              Pattern p = Pattern.compile(".*Path=Profiles.*default.*");
              Matcher m = p.matcher(MozProf);
              if (m.find()) {
                String StdProf = m.group();
                int i = StdProf.length();
                  // The same 14-character cut as in the apply branch, so both branches resolve to
                  // the same profile folder for the same profiles.ini.
                  String StdProfPath = StdProf.substring(14,i);
                  String ShortAppPathName = dirName + File.separator + StdProfPath;
                  // Restores inline: the whole backup text is read into memory and then written
                  // out as prefs.js in the profile folder.
                  String content = ffox.readInConfigFile(ConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak");
                  ffox.createNewConfigFile(ShortAppPathName + File.separator + "prefs.js", content);
                  // Deletes the backup through cmd /c del, which ties this step to a Windows
                  // shell. The path is wrapped in quotes so that directory names containing spaces
                  // stay one argument.
                  Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Firefox.shortBackupPath + File.separator + "prefs.js.bak" + "\"");
                  // waitFor blocks until del exits; the IOException from exec and the
                  // InterruptedException from waitFor are both handled by the catch below.
                  p_del.waitFor();
                  // Reached only when the match, the write and the delete all got through without
                  // throwing.
                  successful = 1 + successful;
                }
              }
              catch (Exception e) {
                // A failure here prints a stack trace and leaves the item in total only.
                e.printStackTrace();
              }
            }
            else {
              ffox.warnMissingBackup("Firefox");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox2.isSelected()) {
          total = 1 + total;
          RegWriterYahoo yahoo = new RegWriterYahoo(parent);
          String runningApp1 = yahoo.findWinProcess("Yahoo! Messenger");
          String runningApp2 = yahoo.findWinProcess("Y!TrayWnd");
          String runningApp3 = yahoo.findWinProcess("ymsgr-tray-wnd");
          // Same three-name running check as in apply mode; all three must report "not running"
          // before the backup is looked for.
          if ((runningApp1.equals("running")) || (runningApp2.equals("running")) || (runningApp3.equals("running"))) {
            yahoo.warnRunningApp("Yahoo Messenger");
            skipped = 1 + skipped;
          }
          if ((runningApp1.equals("not running")) && (runningApp2.equals("not running")) && (runningApp3.equals("not running"))) {
            boolean check = yahoo.look4Backup("yahoo_messenger.reg");
            if (check) {
              yahoo.resetSetup();
              successful = 1 + successful;
            }
            else {
              yahoo.warnMissingBackup("Yahoo Messenger");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox3.isSelected()) {
          total = 1 + total;
          RegWriterICQ icq = new RegWriterICQ(parent);
          String runningApp1 = icq.findWinProcess("ICQMsgAPI");
          String runningApp2 = icq.findWinProcess("ICQ Agent");
          String runningApp3 = icq.findWinProcess("ICQMsgAPI Window");
          String runningApp4 = icq.findWinProcess("Xprt Message Window");
          // Same four-name check as in apply mode.
          if ((runningApp1.equals("running")) || (runningApp2.equals("running")) ||
              (runningApp3.equals("running")) || (runningApp4.equals("running"))) {
            icq.warnRunningApp("ICQ Pro");
            skipped = 1 + skipped;
          }
          if ((runningApp1.equals("not running")) && (runningApp2.equals("not running")) &&
              (runningApp3.equals("not running")) && (runningApp4.equals("not running"))) {
            boolean check = icq.look4Backup("icqpro.reg");
            if (check) {
              icq.resetSetup();
              successful = 1 + successful;
            }
            else {
              icq.warnMissingBackup("ICQ Pro");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox4.isSelected()) {
          total = 1 + total;
          RegWriterMSN msn = new RegWriterMSN(parent);
          String runningApp1 = msn.findWinProcess("Windows Messenger");
          String runningApp2 = msn.findWinProcess("DDE Server Window");
          if ((runningApp1.equals("running")) || (runningApp2.equals("running"))) {
            msn.warnRunningApp("MS Messenger");
            skipped = 1 + skipped;
          }
          // Both names must report "not running" before the messenger's backup is looked for.
          if ((runningApp1.equals("not running")) && (runningApp2.equals("not running"))) {
            boolean check = msn.look4Backup("msn_messenger.reg");
            if (check) {
              msn.resetSetup();
              successful = 1 + successful;
            }
            else {
              msn.warnMissingBackup("MS Messenger");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox5.isSelected()) {
          total = 1 + total;
          ConfFileWriter_BitSpirit bsp = new ConfFileWriter_BitSpirit(parent);
          String runningApp = bsp.findWinProcess("BitSpirit");
          if (runningApp.equals("running")) {
            bsp.warnRunningApp("BitSpirit");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = bsp.look4Backup("proxy.ini.bak");
            if (check) {
              String ShortAppPathName = bsp.printInstDirectory(ConfFileWriter_BitSpirit.WinRegTestPath, "AppPath");
              String ShortConfPathName = ShortAppPathName + File.separator + "config";
              File testfile = new File(ShortConfPathName);
              // The same config-folder test as in the apply branch chooses where the restored
              // proxy.ini is written.
              boolean bitspiritV3 = testfile.isDirectory();
              String content = "";
              if (bitspiritV3) {
                content = bsp.readInConfigFile(ConfFileWriter_BitSpirit.shortBackupPath + File.separator + "proxy.ini.bak");
                bsp.createNewConfigFile(ShortConfPathName + File.separator + "proxy.ini", content);
              }
              else {
            	content = bsp.readInConfigFile(ConfFileWriter_BitSpirit.shortBackupPath + File.separator + "proxy.ini.bak");
            	bsp.createNewConfigFile(ShortAppPathName + File.separator + "proxy.ini", content);
              }
              // Only the delete sits in this try. The read and write happen before it, so if the
              // delete fails, the restored proxy.ini stays in place but the item is not counted as
              // successful.
              try {
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_BitSpirit.shortBackupPath + File.separator + "proxy.ini.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              bsp.warnMissingBackup("BitSpirit");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox6.isSelected()) {
          total = 1 + total;
          ConfFileWriter_Azureus azu = new ConfFileWriter_Azureus(parent);
          String runningApp = azu.findWinProcess("Azureus");
          if (runningApp.equals("running")) {
            azu.warnRunningApp("Azureus");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = azu.look4Backup("azureus.config.bak");
            if (check) {
              // There is no home-folder default here: if AppData cannot be read, nothing is
              // restored and the item stays out of both successful and skipped.
              try {
                String dirName = EnvironmentVariables.get("AppData") + File.separator + "Azureus";
                String ShortAppPathName_azu = dirName;
                String content = azu.readInConfigFile(ConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak");
                // The backup text is written back as azureus.config in the AppData Azureus folder,
                // the same folder the apply branch uses when AppData is readable.
                azu.createNewConfigFile(ShortAppPathName_azu + File.separator + "azureus.config", content);
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Azureus.shortBackupPath + File.separator + "azureus.config.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              azu.warnMissingBackup("Azureus");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox7.isSelected()) {
          total = 1 + total;
          RegWriterKazaa kazaa = new RegWriterKazaa(parent);
          String runningApp = kazaa.findWinProcess("Kazaa Lite");
          if (runningApp.equals("running")) {
            kazaa.warnRunningApp("Kazaa Lite");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = kazaa.look4Backup("kazaa_lite.reg");
            if (check) {
              // Kazaa restores through resetSetup like the other RegWriter classes.
              kazaa.resetSetup();
              successful = 1 + successful;
            }
            else {
              kazaa.warnMissingBackup("Kazaa Lite");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox8.isSelected()) {
          total = 1 + total;
          ConfFileWriter_Emule emule = new ConfFileWriter_Emule(parent);
          String runningApp = emule.findWinProcess("eMule");
          if (runningApp.equals("running")) {
            emule.warnRunningApp("eMule");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = emule.look4Backup("preferences.ini.bak");
            if (check) {
              String ShortAppPathName = emule.printInstDirectory(ConfFileWriter_Emule.WinRegTestPath, "Install Path");
              // The same config subfolder as in apply mode, so preferences.ini returns to where
              // changeSetup was pointed.
              String ShortConfPathName = ShortAppPathName + File.separator + "config";
              String content = emule.readInConfigFile(ConfFileWriter_Emule.shortBackupPath + File.separator + "preferences.ini.bak");
              // The write happens outside the try, so an exception thrown here is not caught by
              // this block and leaves the handler before the summary dialog.
              emule.createNewConfigFile(ShortConfPathName + File.separator + "preferences.ini", content);
              try {
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_Emule.shortBackupPath + File.separator + "preferences.ini.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              emule.warnMissingBackup("eMule");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox9.isSelected()) {
          total = 1 + total;
          ConfFileWriter_DCPP dcpp = new ConfFileWriter_DCPP(parent);
          String runningApp = dcpp.findWinProcess("DC++");
          if (runningApp.equals("running")) {
            dcpp.warnRunningApp("DC++");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = dcpp.look4Backup("DCPlusPlus.xml.bak");
            if (check) {
              // The Install_Dir result is again used as the folder of DCPlusPlus.xml, matching the
              // apply branch.
              String ShortAppPathName = dcpp.printInstDirectory(ConfFileWriter_DCPP.WinRegTestPath, "Install_Dir");
              String content = dcpp.readInConfigFile(ConfFileWriter_DCPP.shortBackupPath + File.separator + "DCPlusPlus.xml.bak");
              dcpp.createNewConfigFile(ShortAppPathName + File.separator + "DCPlusPlus.xml", content);
              try {
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_DCPP.shortBackupPath + File.separator + "DCPlusPlus.xml.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              dcpp.warnMissingBackup("DC++");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox10.isSelected()) {
          total = 1 + total;
          ConfFileWriter_BitComet bitc = new ConfFileWriter_BitComet(parent);
          String runningApp = bitc.findWinProcess("BitComet");
          if (runningApp.equals("running")) {
            bitc.warnRunningApp("BitComet");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = bitc.look4Backup("BitComet.xml.bak");
            if (check) {
              // Matches the apply branch by using the UninstallString result as the BitComet.xml
              // folder.
              String ShortAppPathName = bitc.printInstDirectory(ConfFileWriter_BitComet.WinRegTestPath, "UninstallString");
              String content = bitc.readInConfigFile(ConfFileWriter_BitComet.shortBackupPath + File.separator + "BitComet.xml.bak");
              bitc.createNewConfigFile(ShortAppPathName + File.separator + "BitComet.xml", content);
              try {
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_BitComet.shortBackupPath + File.separator + "BitComet.xml.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              bitc.warnMissingBackup("BitComet");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox11.isSelected()) {
          total = 1 + total;
          ConfFileWriter_mIRC mirc = new ConfFileWriter_mIRC(parent);
          String runningApp = mirc.findWinProcess("mIRC");
          if (runningApp.equals("running")) {
            mirc.warnRunningApp("mIRC");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = mirc.look4Backup("mirc.ini.bak");
            if (check) {
              // Matches the apply branch by using the UninstallString result as the mirc.ini
              // folder.
              String ShortAppPathName = mirc.printInstDirectory(ConfFileWriter_mIRC.WinRegTestPath, "UninstallString");
              String content = mirc.readInConfigFile(ConfFileWriter_mIRC.shortBackupPath + File.separator + "mirc.ini.bak");
              mirc.createNewConfigFile(ShortAppPathName + File.separator + "mirc.ini", content);
              try {
                Process p_del = Runtime.getRuntime().exec("cmd /c del \"" + ConfFileWriter_mIRC.shortBackupPath + File.separator + "mirc.ini.bak" + "\"");
                p_del.waitFor();
                successful = 1 + successful;
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else {
              mirc.warnMissingBackup("mIRC");
              skipped = 1 + skipped;
            }
          }
        }
        if (this.jCheckBox12.isSelected()) {
          total = 1 + total;
          RegWriterWMP wmp = new RegWriterWMP(parent);
          String runningApp = wmp.findWinProcess("Windows Media Player");
          if (runningApp.equals("running")) {
            wmp.warnRunningApp("WMP");
            skipped = 1 + skipped;
          }
          if (runningApp.equals("not running")) {
            boolean check = wmp.look4Backup("wm_player.reg");
            if (check) {
              // Windows Media Player restores through resetSetup with no arguments, like the other
              // RegWriter classes.
              wmp.resetSetup();
              successful = 1 + successful;
            }
            else {
              wmp.warnMissingBackup("WMP");
              skipped = 1 + skipped;
            }
          }
        }
        // Same summary message and argument order as the apply branch, built from this click's
        // restore counts.
        JOptionPane.showMessageDialog(null, this.parent.xl.get("WP_MESS1", new Integer(this.total),new Integer(this.successful), new Integer(this.skipped)), this.parent.xl.get("WP_Finished"), JOptionPane.INFORMATION_MESSAGE);
        // Reset for the next click, as in the apply branch.
        successful = 0;
        skipped = 0;
        total = 0;
      }
    }
}
