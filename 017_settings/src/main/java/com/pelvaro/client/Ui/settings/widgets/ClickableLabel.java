/*
 * Label that behaves like a button in a tab row. A mouse press takes focus and sends every
 * listener added through addClickListener an ActionEvent whose command is the label text. The
 * focused flag drives paint, which draws or erases a frame inset by 2 pixels; the frame only
 * appears after setTraversable(true).
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.AWTEventMulticaster;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import com.pelvaro.client.widgets.StyledLabelBase;

final class ClickableLabel
  extends StyledLabelBase
  implements MouseListener, FocusListener
{
  private String text;
  private ActionListener actionListener;
  /**
   * False by default, so the label is skipped by keyboard traversal and never draws its focus
   * frame.
   */
  private boolean focusable = false;
  private boolean focused = false;

  
  
  public boolean isFocusTraversable()
  {
    return this.focusable;
  }

  public ClickableLabel(String s)
  {
    // Padding comes from TabRowLayout's PADDING value.
    super(s, 1, 1, TabRowLayout.PADDING);
    this.text = s;
    addMouseListener(this);
    addFocusListener(this);
  }

  /**
   * Disabling hides the label instead of greying it; enabling shows it again.
   */
  public void setEnabled(boolean enable)
  {
    setVisible(enable);
  }

  /**
   * Paints without the background clear that Component.update performs; paint erases the old frame
   * itself.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  
  
  // Draws a darker focus frame while focused, otherwise erases it with the background.
  public void paint(Graphics g)
  {
    Rectangle bounds = getBounds();

    // The frame is erased in the background colour first, so one left by an earlier focused paint
    // disappears.
    if (!this.focusable || !this.focused)
    {
      g.setColor(getBackground());
      g.drawRect(2, 2, bounds.width - 4, bounds.height - 4);
    }

    super.paint(g);

    // Drawn after the label content, so the frame stays on top of it.
    if (this.focusable && this.focused)
    {
      requestFocus();
      g.setColor(getBackground().darker());
      g.drawRect(2, 2, bounds.width - 4, bounds.height - 4);
    }
  }

  void setTraversable(boolean isFocusable)
  {
    this.focusable = isFocusable;
  }

  public void addClickListener(ActionListener l)
  {
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public void removeClickListener(ActionListener l)
  {
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  
  
  /**
   * focused is set before asking AWT, so the next paint draws the frame even before focusGained
   * arrives.
   */
  public void requestFocus()
  {
    this.focused = true;
    super.requestFocus();
  }

  public void focusGained(FocusEvent e)
  {
    this.focused = true;
    repaint();
  }

  public void focusLost(FocusEvent e)
  {
    this.focused = false;
    repaint();
  }

  public void mouseClicked(MouseEvent me)
  {

  }

  /**
   * Acts on press rather than click; the command string is the label text, which lets listeners
   * tell labels apart.
   */
  public void mousePressed(MouseEvent me)
  {
    requestFocus();

    if (actionListener != null)
    {
      actionListener.actionPerformed(new ActionEvent(this,
        ActionEvent.ACTION_PERFORMED, this.text));
    }
  }

  public void mouseReleased(MouseEvent me)
  {

  }

  public void mouseEntered(MouseEvent me)
  {

  }

  public void mouseExited(MouseEvent me)
  {

  }
}
