/*
 * Provides a window with a read-only text area and a column holding clear and close buttons, shown
 * as soon as it is constructed. Text is added one character at a time through appendChar, and key
 * events typed into the text area are passed on to the HID controller reached through the
 * channel's driver, so typing in this window still reaches the session.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.LocaleManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class ZLDebugFrame extends Frame implements KeyListener, ActionListener {

    private PasswordChannel driver;

    String text = "";

    TextArea textArea;

    Button clearButton = new Button(LocaleManager.engineStrings.getString("ZL_CLEAR_IP"));

    Button closeButton = new Button(LocaleManager.engineStrings.getString("CLOSE"));

    ZLDebugFrame(PasswordChannel driver, int rows, int columns) {
        super("Zero Latency");
        this.driver = driver;
        setLayout(new BorderLayout());

        // Add a read-only text area
        textArea = new TextArea("", rows, columns,
                TextArea.SCROLLBARS_NONE);
        textArea.setEditable(false);
        textArea.addKeyListener(this);
        textArea.setBackground(Color.white);

        add(textArea, BorderLayout.WEST);

        // Add some buttons
        Container buttonPanel = new Panel();
        buttonPanel.setLayout(new GridLayout(0, 1));
        buttonPanel.add(clearButton);
        buttonPanel.add(closeButton);
        clearButton.addActionListener(this);
        closeButton.addActionListener(this);

        add(buttonPanel, BorderLayout.EAST);

        pack();
        show();
    }

    void appendChar(char ch) {
        textArea.append("" + ch);
    }

    public void keyPressed(KeyEvent event) {
        // hidController must already be set on the channel's driver when a key arrives.
        driver.driver.hidController.keyPressed(event);
    }

    public void keyReleased(KeyEvent event) {
        driver.driver.hidController.keyReleased(event);
    }

    public void keyTyped(KeyEvent event) {
        driver.driver.hidController.keyTyped(event);
    }

    public void actionPerformed(ActionEvent action) {
        // Clearing only empties the text area; closing disposes the whole frame.
        if (action.getSource() == clearButton) {
            textArea.setText("");
        } else if (action.getSource() == closeButton) {
            dispose();
        }
    }
}
