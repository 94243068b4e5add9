package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.widgets.PaddedLabel;
import java.awt.AWTEventMulticaster;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * TabLabel is used by TabbedPanel internally to represent a tab in the tab bar
 */
final class TabLabel extends PaddedLabel implements MouseListener, FocusListener {

    // the original tab title
    private String text;

    // the listener to notify when the tab is selected
    private ActionListener actionListener;

    // whether the tab label can receive focus
    private boolean focusTraversable = false;

    // the visual state of the focus
    private boolean focused = false;

    /**
     * Creates a tab label with the specified text
     */
    public TabLabel(String text) {
        super(text, 1, 1, TabStyle.LABEL_STYLE);
        this.text = text;
        addMouseListener(this);
        addFocusListener(this);
    }

    public boolean isFocusTraversable() {
        return focusTraversable;
    }

    /**
     * Disabling a tab hides it instead of greying it out.
     */
    public void setEnabled(boolean enable) {
        setVisible(enable);
    }
    
    // paint directly without clearing the background first
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Rectangle bounds = getBounds();

        // The outline is drawn 2 pixels inside the bounds and erased with the background colour
        // when not focused.
        if (!focusTraversable || !focused) {
            // Erase the focus outline with the background color
            g.setColor(getBackground());
            g.drawRect(2, 2, bounds.width - 4, bounds.height - 4);
        }

        super.paint(g);

        if (focusTraversable && focused) {
            //Request focus and repaint the outline for the
            //focused label
            requestFocus();
            g.setColor(getBackground().darker());
            g.drawRect(2, 2, bounds.width - 4, bounds.height - 4);
        }
    }

    void setFocusTraversable(boolean focusable) {
        this.focusTraversable = focusable;
    }

    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    // requestFocus marks this tab as the current focused one
    public void requestFocus() {
        focused = true;
        super.requestFocus();
    }

    public void focusGained(FocusEvent e) {
        focused = true;
        repaint();
    }

    public void focusLost(FocusEvent e) {
        focused = false;
        repaint();
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Pressing, not clicking, selects the tab; the command is the tab's title.
     */
    public void mousePressed(MouseEvent e) {
        requestFocus();
        if (actionListener != null) {
            actionListener.actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, text));
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
