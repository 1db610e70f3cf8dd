/*
 * Shows a window with one button per available language and blocks the constructing thread until
 * one is pressed. The languages come from Xlate, each entry split on ':' into code, display name
 * and font name; entries whose font is none get no button. A button stores its code in
 * selected_language and interrupts the waiting thread, which then hides the window;
 * selectedLanguage returns that code.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class LanguageSelector {
  static final int COLUMNS = 6;
  static final int FONTSIZE = 14;
  /**
   * Null until a button is pressed; the wait loop ends only once it is set.
   */
  String selected_language;

  public LanguageSelector() {
    showButtonGrid();
  }

  public String selectedLanguage() {
    return selected_language;
  }

  private void showButtonGrid() {
    JButton button;
    int i;

    JFrame window = new JFrame("Please select your language");
    window.setResizable(false);

    Insets insets = new Insets(3,3,3,3);

    GridBagLayout gbl = new GridBagLayout();
    JPanel panel = new JPanel(gbl);
    window.setContentPane(panel);

    // now create a button for every language
    int x=0;
    int y=0;

    // The caller's thread, captured so a button handler can interrupt its sleep.
    final Thread thread = Thread.currentThread();
    Xlate xl = Xlate.getInstance("en_US");
    String[] language = xl.languages();
    for(i=0; i<language.length; i++) {
      String[] val = Misc.StringSplit(language[i], ':');
      final String lc = val[0];
      String ln = val[1];
      String lf = val[2];
      // A skipped entry leaves no gap in the grid, since x advances only for added buttons.
      if ("none".equals(lf)) { continue; }

      // Three long names get shorter labels; the code kept in lc is unchanged.
      if ("English (United Kingdom)".equals(ln)) { ln = "English (UK)"; }
      else if ("English (United States)".equals(ln)) { ln = "English (US)"; }
      else if ("Bahasa Indonesia (Indonesia)".equals(ln)) { ln = "Bahasa Indonesia"; }

      button = new JButton(ln);
      // An empty font field falls back to the logical font name default.
      if (!"".equals(lf)) {
        button.setFont(new Font(lf, Font.BOLD, FONTSIZE));
      }
      else {
        button.setFont(new Font("default", Font.BOLD, FONTSIZE));
      }
      panel.add(button);
      // Buttons fill the grid row by row, COLUMNS to a row.
      gbl.setConstraints(button, new GridBagConstraints(x, y, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
      ActionListener pressed = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          selected_language = lc;
          thread.interrupt();
        }
      };
      button.addActionListener(pressed);
      // next row if required
      x++;
      if (x >= COLUMNS) {
        x = 0; y++;
      }
    }

    window.pack();

    // get the screen size
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    // center the window
    int w = window.getSize().width;
    int h = window.getSize().height;
    // Centers the packed window on the screen size reported by the default toolkit.
    x = (dim.width-w)/2;
    y = (dim.height-h)/2;
    window.setLocation(x, y);

    // Closing the window does nothing, so the loop below can end only through a button.
    window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    window.setVisible(true);

    // wait until a button was pressed; pressing one interrupts the sleep
    while(selected_language == null) {
      // A button's interrupt ends the sleep early; otherwise the loop re-checks every ten seconds.
      try { Thread.sleep(10000); } catch(Exception e) {}
    }
    window.setVisible(false);
  }
}
