/*
 * Builds the graphical about box: loads splash.jpg from beside the class, draws the client version
 * onto it and shows the result in a label added to the panel.
 */
package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class GraphicalAboutPanel
    extends AboutPanel {

  public GraphicalAboutPanel(EMSGUI emsgui) {
    super(emsgui);
    Image img = null;
    try {
      URL url = this.getClass().getResource("splash.jpg");
      img = ImageIO.read(url);
    }
    catch (IOException ee) {}

    Graphics g = img.getGraphics();
    // get the font
    g.setColor(Color.BLACK);
    Font font = null;
    // EMSGUI.font is used when set, otherwise EMSGUI.default_font, then derived to 14 point bold.
    if (EMSGUI.font != null) {
      font = EMSGUI.font;
    }
    else {
      font = EMSGUI.default_font;
    }
    Font font_version = font.deriveFont(14.0f).deriveFont(Font.BOLD);

    String version = emsgui.xl.get("GAP_VERSION", emsgui.ems.getClientVersion());
    g.setFont(font_version);
    // The text is painted into the loaded image itself at pixel 365,270, before the image is
    // wrapped in an icon.
    g.drawString(version, 365, 270);
   
    JLabel pic = new JLabel();
    ImageIcon ii = new ImageIcon(img);
    pic.setIcon(ii);

    add(pic);
  }
}
