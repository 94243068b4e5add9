/*
 * Receives key and mouse-click events and switches ZL mode; ModuleBase subclasses take one through
 * setInputHandler.
 */
package com.pelvaro.client.module.framing;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public interface ZLInputListener {

    public void setZLMode(boolean active);

    public void toggleActiveZLStatus();

    public void keyPressed(KeyEvent e);

    public void keyTyped(KeyEvent e);

    public void mouseClicked(MouseEvent e);
}
