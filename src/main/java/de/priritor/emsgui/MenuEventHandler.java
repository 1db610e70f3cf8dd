/*
 * Callbacks for pressing and releasing a menu item, named by a string.
 */
package de.priritor.emsgui;

public interface MenuEventHandler {
    public void mousePressed(String menuItem);
    public void mouseReleased(String menuItem);
}
