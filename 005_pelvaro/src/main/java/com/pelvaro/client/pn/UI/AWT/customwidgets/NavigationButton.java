/*
 * A small clickable label used as a navigation tab. It fires an action event with its name as the
 * command when the mouse is pressed, and draws a focus ring when focus traversal is turned on.
 * Enabling and disabling show and hide it, and PanelLayout skips invisible components when
 * measuring rows, so a disabled button takes no space.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.AWTEventMulticaster;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class NavigationButton extends BaseWidget 
  implements MouseListener, FocusListener {

  private ActionListener actionListener;

  private String actionCommand;
  private boolean focusTraversable = false;

  private boolean focused = false;

  public NavigationButton(String name) {
    super(name, 1, 1, PanelLayout.gap);
    this.actionCommand = name;
    addMouseListener(this);
    addFocusListener(this);
  }

  public boolean isFocusTraversable() {
    return focusTraversable;
  }

  /**
   * Disabling hides the button rather than greying it out, so it drops out of layout and painting
   * altogether.
   */
  public void setEnabled(boolean isEnabled) {
    setVisible(isEnabled);
  }

  public void update(Graphics graphics) {
    paint(graphics);
  }

  /**
   * update does not clear the background first, so an old ring is erased here by redrawing it in
   * the background colour while unfocused. The rectangle sits 2 pixels inside each edge.
   */
  public void paint(Graphics graphics) {
    int reqsize = 2;
    Rectangle rectangle = getBounds();
    if ((!focusTraversable) || (!focused)) {
      graphics.setColor(getBackground());
      graphics.drawRect(reqsize, reqsize, rectangle.width - (2 * reqsize), rectangle.height - (2 * reqsize));
    }
    super.paint(graphics);
    if ((focusTraversable) && (focused)) {
      graphics.setColor(getBackground().darker());
      graphics.drawRect(reqsize, reqsize, rectangle.width - (2 * reqsize), rectangle.height - (2 * reqsize));
    }
  }

  void setFocusTraversable(boolean state) {
    focusTraversable = state;
  }

  public void addActionListener(ActionListener listener) {
    actionListener = AWTEventMulticaster.add(actionListener, listener);
  }

  public void removeActionListener(ActionListener listener) {
    actionListener = AWTEventMulticaster.remove(actionListener, listener);
  }

  public void focusGained(FocusEvent event) {
    focused = true;
    repaint();
  }

  public void focusLost(FocusEvent event) {
    focused = false;
    repaint();
  }

  public void mouseClicked(MouseEvent event) {}

  /**
   * The action fires on press rather than on click, and focus is requested first so the ring shows
   * before any listener runs.
   */
  public void mousePressed(MouseEvent event) {
    requestFocus();
    if (actionListener != null) {
      actionListener.actionPerformed(new ActionEvent(this, 1001, actionCommand));
    }
  }

  public void mouseReleased(MouseEvent event) {}

  public void mouseEntered(MouseEvent event) {}

  public void mouseExited(MouseEvent event) {}
}
