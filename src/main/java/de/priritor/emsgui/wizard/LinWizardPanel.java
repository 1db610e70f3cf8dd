/*
 * Builds a fixed-layout wizard panel that lets the user pick installed Linux applications and
 * either apply a prepared configuration to each one or restore each one's saved backup. initialize
 * lays out the labels and the lazily created controls, and each application checkbox is enabled
 * only when its writer's check4LinApplication finds the application's directory. A click on the OK
 * button runs jButtonMouseClicked. It reads the radio choice and, for each ticked application,
 * checks whether its process is running, then calls that application's writer to back up and
 * change the configuration, or to copy the backup back and delete it. The shared counters total,
 * successful and skipped are tallied during one click, shown in a dialog, then reset to zero.
 */
package de.priritor.emsgui.wizard;

import de.priritor.emsgui.EMSGUI;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Uses absolute positioning, so every control gets its bounds by hand and the panel itself is
 * sized 422 by 318 in initialize.
 */
public class LinWizardPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	private JLabel jLabel4 = null;
	private JCheckBox jCheckBox = null;
	private JCheckBox jCheckBox1 = null;
	private JCheckBox jCheckBox2 = null;
	private JCheckBox jCheckBox3 = null;
	private JCheckBox jCheckBox4 = null;
	private JRadioButton jRadioButton = null;
	private JRadioButton jRadioButton1 = null;
	/**
	 * Makes the two radio buttons mutually exclusive, so once the first is preselected exactly one
	 * of set-up and restore is chosen.
	 */
	ButtonGroup g = new ButtonGroup();
	private JButton jButton = null;
	/**
	 * Supplies the translated texts through xl and is handed to every writer; it must be set
	 * before any getter runs, since each getter reads it.
	 */
	EMSGUI parent;
	/**
	 * Per-click tallies: total counts the ticked applications examined, successful those whose
	 * files were changed, and skipped those left alone because the application was running or its
	 * backup state ruled the step out.
	 */
	int successful = 0;
	int skipped = 0;
	int total = 0;

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBox() {
		// Created once; later calls return the same box, so the directory check runs only on first
		// use.
		if (jCheckBox == null) {
			jCheckBox = new JCheckBox();
			// The box is enabled only if check4LinApplication finds the Firefox directory;
			// otherwise it returns "noSuchApplicationInstalled" and the user cannot tick the box.
			LinConfFileWriter_Firefox ffox = new LinConfFileWriter_Firefox(
					parent);
			String test_ffox = ffox
					.check4LinApplication(LinConfFileWriter_Firefox.LinTestPath);
			if (test_ffox.equals("noSuchApplicationInstalled")) {
				jCheckBox.setEnabled(false);
			} else
				jCheckBox.setEnabled(true);
			jCheckBox.setBounds(new Rectangle(15, 90, 87, 21));
			jCheckBox.setText(parent.xl.get("WP_MFF"));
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
			LinConfFileWriter_Yahoo yahoo = new LinConfFileWriter_Yahoo(
					parent);
			String test_yahoo = yahoo
					.check4LinApplication(LinConfFileWriter_Yahoo.LinTestPath);
			if (test_yahoo.equals("noSuchApplicationInstalled")) {
				jCheckBox1.setEnabled(false);
			} else
				jCheckBox1.setEnabled(true);
			jCheckBox1.setBounds(new Rectangle(120, 90, 150, 21));
			jCheckBox1.setText(parent.xl.get("WP_YM"));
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
			// The Azureus and aMule boxes follow the same rule, each with its own writer and test
			// path.
			LinConfFileWriter_Azureus azu = new LinConfFileWriter_Azureus(
					parent);
			String test_azu = azu
					.check4LinApplication(LinConfFileWriter_Azureus.LinTestPath);
			if (test_azu.equals("noSuchApplicationInstalled"))
				jCheckBox2.setEnabled(false);
			else
				jCheckBox2.setEnabled(true);
			jCheckBox2.setBounds(new Rectangle(285, 90, 88, 21));
			jCheckBox2.setText(parent.xl.get("WP_Azureus"));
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
			LinConfFileWriter_Amule amule = new LinConfFileWriter_Amule(
					parent);

			String test_amule = amule
					.check4LinApplication(LinConfFileWriter_Amule.LinTestPath);
			if (test_amule.equals("noSuchApplicationInstalled"))
				jCheckBox3.setEnabled(false);
			else
				jCheckBox3.setEnabled(true);
			jCheckBox3.setBounds(new Rectangle(285, 120, 100, 21));
			jCheckBox3.setText(parent.xl.get("WP_aMule"));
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
			// Always created disabled and given no installation check, so the user cannot tick it.
			jCheckBox4.setEnabled(false);
			jCheckBox4.setBounds(new Rectangle(285, 150, 130, 21));
			jCheckBox4.setText(parent.xl.get("WP_DCPP_valknut"));
		}
		return jCheckBox4;
	}

	/**
	 * This method initializes jRadioButton
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButton() {
		if (jRadioButton == null) {
			jRadioButton = new JRadioButton();

			jRadioButton.setBounds(new Rectangle(90, 210, 300, 21));
			jRadioButton.setText(parent.xl.get("WP_CYA_YF"));
			g.add(jRadioButton);
			// Preselected, so set-up is the default action and the first branch of
			// jButtonMouseClicked runs unless the user picks restore.
			jRadioButton.setSelected(true);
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

			jRadioButton1.setBounds(new Rectangle(90, 240, 300, 21));
			jRadioButton1.setText(parent.xl.get("WP_CYA_OLD"));

			g.add(jRadioButton1);
		}
		return jRadioButton1;
	}

	private void jButtonMouseClicked(MouseEvent evt) {
		// Set-up branch. Each ticked application is handled in turn. A running process is warned
		// about and skipped. Otherwise the change happens only if checkForPreviousConfig finds no
		// earlier backup, so an existing backup is not replaced and the application is counted as
		// skipped instead.
		if (jRadioButton.isSelected()) {
			if (jCheckBox.isSelected() | jCheckBox1.isSelected()
					| jCheckBox2.isSelected() | jCheckBox3.isSelected()
					| jCheckBox4.isSelected()) {
				if (jCheckBox.isSelected()) {
					// A findLinProcess result other than "running" or "not running" raises total
					// without adding to successful or skipped.
					total = ++total;

					LinConfFileWriter_Firefox ffox = new LinConfFileWriter_Firefox(
							parent);
					String runningApp = ffox.findLinProcess("firefox");
					if (runningApp.equals("running")) {
						ffox.warnRunningApp("Firefox");
						skipped = ++skipped;
					}
					if (runningApp.equals("not running")) {

						boolean check = ffox
								.checkForPreviousConfig("prefs.js.bak");
						if (!check) {
							String dirName = LinConfFileWriter_Firefox.LinTestPath;
							try {
								String MozProf = ffox
										.readInConfigFile(dirName
												+ File.separator
												+ "profiles.ini");
								// Matches within one line, greedily: the match runs up to the last
								// "default" on the first line that has Path= followed later by
								// default.
								Pattern p = Pattern.compile("Path=.*default");
								Matcher m = p.matcher(MozProf);
								if (m.find()) {
									String StdProf = m.group();
									// Keeps the match after the leading "Path=". For example,
									// "Path=abcd1234.default" is 21 long, so substring(5, 21)
									// gives "abcd1234.default".
									int i = StdProf.length();
									String StdProfPath = StdProf.substring(
											5, i);
									String ShortAppPathName = dirName
											+ File.separator + StdProfPath;
									// changeSetup receives the backup directory, the profile
									// directory and both file names; the backup name is what
									// checkForPreviousConfig looks for on the next click.
									ffox
											.changeSetup(
													LinConfFileWriter_Firefox.shortBackupPath,
													ShortAppPathName,
													"prefs.js.bak", "prefs.js");
								}

								// Counted as successful even when no profile line matched and
								// nothing was changed; an exception from reading profiles.ini or
								// from changeSetup jumps past this line.
								successful = ++successful;
							} catch (Exception e) {
								// After an exception neither successful nor skipped is raised, so
								// the dialog's total can exceed their sum.
								System.out
										.println("AppData not defined in environment");
							}

						} else {
							skipped = ++skipped;
						}
					}
				}
				if (jCheckBox1.isSelected()) {
					total = ++total;

					LinConfFileWriter_Yahoo yahoo = new LinConfFileWriter_Yahoo(
							parent);
					// Unlike Firefox there is no profiles.ini lookup: the live preferences file
					// sits directly in the writer's test path.
					String runningApp = yahoo.findLinProcess("ymessenger");
					if (runningApp.equals("running")) {
						yahoo.warnRunningApp("Yahoo Messenger");
						skipped = ++skipped;
					}
					if (runningApp.equals("not running")) {
						boolean check = yahoo
								.checkForPreviousConfig("preferences.bak");
						if (!check) {
							String ShortAppPathName = LinConfFileWriter_Yahoo.LinTestPath;
							yahoo.changeSetup(
									LinConfFileWriter_Yahoo.shortBackupPath,
									ShortAppPathName, "preferences.bak",
									"preferences");

							successful = ++successful;
						} else {
							skipped = ++skipped;
						}
					}
				}
				if (jCheckBox2.isSelected()) {
					total = ++total;

					LinConfFileWriter_Azureus azu = new LinConfFileWriter_Azureus(
							parent);
					String runningApp = azu.findLinProcess("azureus");
					if (runningApp.equals("running")) {
						azu.warnRunningApp("Azureus");
						skipped = ++skipped;
					}
					if (runningApp.equals("not running")) {
						boolean check = azu
								.checkForPreviousConfig("azureus.config.bak");
						if (!check) {
							try {
								String ShortAppPathName = LinConfFileWriter_Azureus.LinTestPath;
								azu.changeSetup(
										LinConfFileWriter_Azureus.shortBackupPath,
										ShortAppPathName, "azureus.config.bak",
										"azureus.config");
								successful = ++successful;
							} catch (Exception e) {
								System.out
										.println("AppData not defined in environment");
							}

						} else {
							skipped = ++skipped;
						}
					}
				}
				if (jCheckBox3.isSelected()) {
					total = ++total;

					LinConfFileWriter_Amule amule = new LinConfFileWriter_Amule(
							parent);
					String runningApp = amule.findLinProcess("amule");
					if (runningApp.equals("running")) {
						amule.warnRunningApp("aMule");
						skipped = ++skipped;
					}
					if (runningApp.equals("not running")) {
						boolean check = amule
								.checkForPreviousConfig("amule.conf.bak");

						if (!check) {
							String ShortAppPathName = LinConfFileWriter_Amule.LinTestPath;
							amule.changeSetup(
									LinConfFileWriter_Amule.shortBackupPath,
									ShortAppPathName, "amule.conf.bak",
									"amule.conf");
							successful = ++successful;
						} else {
							skipped = ++skipped;
						}
					}
				}
			}
			// Shown whenever set-up is selected, even if no box was ticked, in which case all
			// three counts are zero.
			JOptionPane.showMessageDialog(null, parent.xl.get("WP_MESS1",
					new Integer(total), new Integer(successful), new Integer(
							skipped)), parent.xl.get("WP_Finished"),
					JOptionPane.INFORMATION_MESSAGE);
			// The fields outlive the call, so resetting them here keeps one click's counts out of
			// the next.
			successful = 0;
			skipped = 0;
			total = 0;
		}
		// Because | binds tighter than &&, this reads as restore selected and at least one box
		// ticked; with no box ticked, no dialog appears.
		if ((jRadioButton1.isSelected() && jCheckBox.isSelected()
				| jCheckBox1.isSelected() | jCheckBox2.isSelected()
				| jCheckBox3.isSelected() | jCheckBox4.isSelected())) {

			if (jCheckBox.isSelected()) {
				total = ++total;

				LinConfFileWriter_Firefox ffox = new LinConfFileWriter_Firefox(
						parent);
				String runningApp = ffox.findLinProcess("firefox");
				if (runningApp.equals("running")) {
					ffox.warnRunningApp("Firefox");
					skipped = ++skipped;
				}
				if (runningApp.equals("not running")) {
					// Restore needs the backup: look4Backup must find prefs.js.bak, otherwise the
					// user is warned and the application is skipped.
					boolean check = ffox.look4Backup("prefs.js.bak");
					if (check) {
						String dirName = LinConfFileWriter_Firefox.LinTestPath;
						try {
							String MozProf = ffox.readInConfigFile(dirName
									+ File.separator + "profiles.ini");
							Pattern p = Pattern.compile("Path=.*default");
							Matcher m = p.matcher(MozProf);
							if (m.find()) {
								String StdProf = m.group();
								// Same profile path derivation as in the set-up branch, giving the
								// directory whose prefs.js is overwritten.
								int i = StdProf.length();
								String StdProfPath = StdProf.substring(5,
										i);
								String ShortAppPathName = dirName
										+ File.separator + StdProfPath;

								// The backup's content is written over the live prefs.js. The
								// backup is then removed with rm through bash, and waitFor blocks
								// until rm exits, so a later set-up click finds no previous backup
								// and can run again.
								String content = ffox
										.readInConfigFile(LinConfFileWriter_Firefox.shortBackupPath
												+ File.separator
												+ "prefs.js.bak");
								ffox.createNewConfigFile(ShortAppPathName
										+ File.separator + "prefs.js", content);
								String[] cmd = {
										"/bin/bash",
										"-c",
										"rm "
												+ LinConfFileWriter_Firefox.shortBackupPath
												+ File.separator
												+ "prefs.js.bak" };
								Process p_rm = Runtime.getRuntime().exec(cmd);
								p_rm.waitFor();
							}
							successful = ++successful;
						} catch (Exception e) {
							System.out
									.println("AppData not defined in environment");
						}
					} else {
						ffox.warnMissingBackup("Firefox");
						skipped++;
					}
				}
			}
			if (jCheckBox1.isSelected()) {
				total = ++total;

				LinConfFileWriter_Yahoo yahoo = new LinConfFileWriter_Yahoo(
						parent);
				String runningApp = yahoo.findLinProcess("ymessenger");

				if (runningApp.equals("running")) {
					yahoo.warnRunningApp("Yahoo Messenger");
					skipped = ++skipped;
				}
				if (runningApp.equals("not running")) {
					boolean check = yahoo.look4Backup("preferences.bak");
					if (check) {

						String ShortAppPathName = LinConfFileWriter_Yahoo.LinTestPath;
						String ShortConfPathName = ShortAppPathName;
						String content = yahoo
								.readInConfigFile(LinConfFileWriter_Yahoo.shortBackupPath
										+ File.separator + "preferences.bak");
						yahoo.createNewConfigFile(ShortConfPathName
								+ File.separator + "preferences", content);
						try {
							String[] cmd = {
									"/bin/bash",
									"-c",
									"rm "
											+ LinConfFileWriter_Yahoo.shortBackupPath
											+ File.separator + "preferences.bak" };
							Process p_rm = Runtime.getRuntime().exec(cmd);
							p_rm.waitFor();
							// Here successful depends only on the rm step, since reading the
							// backup and writing the configuration happen before the try block.
							successful = ++successful;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						yahoo.warnMissingBackup("Yahoo Messenger");
						skipped = ++skipped;
					}
				}
			}
			if (jCheckBox2.isSelected()) {
				total = ++total;

				ConfFileWriter_Azureus azu = new ConfFileWriter_Azureus(parent);
				String runningApp = azu.findLinProcess("azureus");

				if (runningApp.equals("running")) {
					azu.warnRunningApp("Azureus");
					skipped = ++skipped;
				}
				if (runningApp.equals("not running")) {
					// Azureus follows the same restore steps: read azureus.config.bak, overwrite
					// azureus.config in the application directory, then delete the backup.
					boolean check = azu.look4Backup("azureus.config.bak");
					if (check) {
						try {
							String ShortAppPathName_azu = LinConfFileWriter_Azureus.LinTestPath;
							String content = azu
									.readInConfigFile(LinConfFileWriter_Azureus.shortBackupPath
											+ File.separator
											+ "azureus.config.bak");
							azu.createNewConfigFile(ShortAppPathName_azu
									+ File.separator + "azureus.config",
									content);
							String[] cmd = {
									"/bin/bash",
									"-c",
									"rm "
											+ LinConfFileWriter_Azureus.shortBackupPath
											+ File.separator
											+ "azureus.config.bak" };
							Process p_rm = Runtime.getRuntime().exec(cmd);
							p_rm.waitFor();
							successful = ++successful;
						} catch (Exception e) {
							System.out
									.println("AppData not defined in environment");
						}
					} else {
						azu.warnMissingBackup("Azureus");
						skipped++;
					}
				}
			}
			if (jCheckBox3.isSelected()) {
				total = ++total;

				LinConfFileWriter_Amule amule = new LinConfFileWriter_Amule(
						parent);
				String runningApp = amule.findLinProcess("amule");

				if (runningApp.equals("running")) {
					amule.warnRunningApp("aMule");
					skipped = ++skipped;
				}
				if (runningApp.equals("not running")) {
					boolean check = amule.look4Backup("amule.conf.bak");
					if (check) {
						String ShortAppPathName = LinConfFileWriter_Amule.LinTestPath;
						String ShortConfPathName = ShortAppPathName;
						String content = amule
								.readInConfigFile(LinConfFileWriter_Amule.shortBackupPath
										+ File.separator + "amule.conf.bak");
						amule.createNewConfigFile(ShortConfPathName
								+ File.separator + "amule.conf", content);
						try {
							String[] cmd = {
									"/bin/bash",
									"-c",
									"rm "
											+ LinConfFileWriter_Amule.shortBackupPath
											+ File.separator + "amule.conf.bak" };
							Process p_rm = Runtime.getRuntime().exec(cmd);
							p_rm.waitFor();
							// As with Yahoo, only a failure of rm or of waitFor keeps aMule from
							// being counted as successful.
							successful = ++successful;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						amule.warnMissingBackup("aMule");
						skipped++;
					}
				}
			}
			JOptionPane.showMessageDialog(null, parent.xl.get("WP_MESS1",
					new Integer(total), new Integer(successful), new Integer(
							skipped)), parent.xl.get("WP_Finished"),
					JOptionPane.INFORMATION_MESSAGE);
			successful = 0;
			skipped = 0;
			total = 0;
		}
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setBounds(new Rectangle(150, 270, 75, 29));
			jButton.setText(parent.xl.get("WP_Button_OK"));
			// A mouse listener drives the work, so only a mouse click on the button starts it;
			// keyboard activation fires an action event, which no listener here handles.
			jButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButtonMouseClicked(evt);
				}
			});
		}
		return jButton;
	}

	public static void main(String[] args) {

	}

	/**
	 * Creates the panel for the given GUI.
	 */
	public LinWizardPanel(EMSGUI emsgui) {
		super();
		// parent is assigned before initialize because every control getter reads parent.xl for
		// its text.
		parent = emsgui;
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {

		jLabel4 = new JLabel();
		jLabel4.setBounds(new Rectangle(120, 180, 136, 15));
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setText(parent.xl.get("WP_Options"));
		jLabel3 = new JLabel();
		jLabel3.setBounds(new Rectangle(285, 60, 270, 15));
		jLabel3.setText(parent.xl.get("WP_FilesharingTools"));
		jLabel2 = new JLabel();
		jLabel2.setBounds(new Rectangle(120, 60, 160, 15));
		jLabel2.setText(parent.xl.get("WP_InstantMessengers"));
		jLabel1 = new JLabel();
		jLabel1.setBounds(new Rectangle(15, 60, 85, 15));
		jLabel1.setText(parent.xl.get("WP_Browsers"));
		jLabel = new JLabel();
		jLabel.setText(parent.xl.get("WP_AppsSupp"));
		jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel.setBounds(new Rectangle(45, 15, 331, 15));
		// With a null layout, the bounds set on each control are used as given; the controls come
		// from their getters, which also run the installation checks.
		this.setLayout(null);
		this.setSize(422, 318);
		this.add(jLabel, null);
		this.add(jLabel1, null);
		this.add(jLabel2, null);
		this.add(jLabel3, null);
		this.add(getJCheckBox(), null);
		this.add(getJCheckBox1(), null);
		this.add(getJCheckBox2(), null);
		this.add(getJCheckBox3(), null);
		this.add(getJCheckBox4(), null);
		this.add(jLabel4, null);
		this.add(getJButton(), null);
		this.add(getJRadioButton(), null);
		this.add(getJRadioButton1(), null);
	}

}
