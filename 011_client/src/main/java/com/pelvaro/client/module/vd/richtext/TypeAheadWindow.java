package com.pelvaro.client.module.vd.richtext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;

import com.pelvaro.client.Bundles;

/**
 * <p>This class implements the Typeahead input window. It holds an edit area for
 * typeahead input, a button that clears the input and a button that closes the window.</p>
 */
class TypeAheadWindow extends JFrame implements ActionListener {

    private final WindowHandler owner;      // the handler that owns this window
    private final String emptyString = "";
    private final JTextArea textArea;
    private final JScrollPane scrollPane;
    private final JButton clearButton = new JButton(Bundles.resources.getString("ZL_CLEAR_IP")); // clear button
    private final JButton closeButton = new JButton(Bundles.resources.getString("CLOSE"));       // close button

    private final Container contentPane;

    //  static Rectangle with the bounds saved by saveBounds(), applied to windows constructed later
    //
    private static Rectangle savedBounds = null;

    // static saved location of the window
    //
    private static Point savedLocation;

    // static point in the text area where the last drag of the window started
    //
    private static Point savedSize;

    private final int maxWidth = 160;

    /**
     * Constructs a TypeAheadWindow.
     *
     * @param owner The WindowHandler that owns this window.
     * @param width The number of rows in the text edit area.
     * @param height The number of columns in the text edit area.
     */
    TypeAheadWindow(WindowHandler owner, final int width, final int height) {
        super("Zero Latency");

        this.owner = owner;
        contentPane = this.getContentPane();

        if (savedBounds != null) {
            this.setBounds (savedBounds);
        }

        this.setUndecorated(true);
        contentPane.setLayout (new BorderLayout());
        textArea = new TypeAheadTextArea (this, new PlainDocument(), emptyString, width, height);
        textArea.setEditable (true);
        textArea.setLineWrap (true);  // break long lines at word boundaries
        textArea.setWrapStyleWord (true);
        textArea.setFocusTraversalKeysEnabled (false);

        if (owner.driver2.textColor != null) {
            textArea.setForeground (owner.driver2.textColor);
        }
        textArea.setBackground (Color.white);

        scrollPane = new JScrollPane (textArea,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setWheelScrollingEnabled (false);

        contentPane.add (scrollPane, BorderLayout.WEST);
        owner.driver2.inputHandler.attachTo (textArea);
        // Remove all the mouse listeners that the text area has now
        // and then add the listeners of this window.
        MouseListener mouse_listeners[] = textArea.getMouseListeners();
        for (int i = 0; i < mouse_listeners.length; i++) {
            textArea.removeMouseListener (mouse_listeners[i]);
        }

        MouseMotionListener mouse_motion_listeners[] = textArea.getMouseMotionListeners();
        for (int i = 0; i < mouse_motion_listeners.length; i++) {
            textArea.removeMouseMotionListener (mouse_motion_listeners[i]);
        }

        textArea.addMouseMotionListener(new DragListener(this));
        textArea.addMouseListener(new PressListener(this));

        // create buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout (new GridLayout (0, 1)); // one column, any number of rows
        buttonPanel.add (clearButton);
        buttonPanel.add (closeButton);
        clearButton.addActionListener (this);
        closeButton.addActionListener (this);

        // set up the button panel in the window
        contentPane.add (buttonPanel, BorderLayout.EAST);

        // pack the window
        this.pack();
    }


    /**
     * Save the bounds of this window into a static that will cause subsequent
     * constructed windows to have the same bounds.
     */
    void saveBounds() {
    	savedBounds = this.getBounds();
    }


    /**
     * Insert a char into the edit area.
     */
    void insertChar (final char ch) {
        final String allText = textArea.getText();
        final int caretPosition = textArea.getCaretPosition();

        if (caretPosition == allText.length()) {
            textArea.append (emptyString + ch);
        } else {
            textArea.insert (emptyString + ch, caretPosition);
        }
    }


    /**
     * Delete character backward from the cursor.
     */
    void deleteBackward() {
        final String allText = textArea.getText();
        final int caretPosition = textArea.getCaretPosition();
        if (textArea.getSelectedText() == null) {
            if ((allText.length() > 0) && (caretPosition == allText.length())) {
                textArea.setText (allText.substring (0, allText.length() - 1));
            } else if ((allText.length() > 0) && (caretPosition > 0)) {
                textArea.setText (allText.substring (0, caretPosition - 1) +
                    allText.substring (caretPosition));
            }

            if (caretPosition > 0) {
                textArea.setCaretPosition (caretPosition - 1);
            }
        } else {
            final int selectionStart = textArea.getSelectionStart();
            textArea.setText (allText.substring (0, selectionStart) +
                allText.substring (textArea.getSelectionEnd()));

            if (caretPosition > 0) {
                textArea.setCaretPosition (selectionStart);
            }
        }
    }


    /**
     * Delete character forward from the cursor.
     */
    void deleteForward() {
        final String allText = textArea.getText();
        final int caretPosition = textArea.getCaretPosition();

        if (textArea.getSelectedText() == null) {
            if ((allText.length() > 0) && (caretPosition < allText.length())) {
                textArea.setText (allText.substring (0, caretPosition) +
                    allText.substring (caretPosition + 1));
                textArea.setCaretPosition (caretPosition);
            }
        } else {
            final int selectionStart = textArea.getSelectionStart();
            textArea.setText (allText.substring (0, selectionStart) +
                allText.substring (textArea.getSelectionEnd()));
            if (caretPosition < allText.length()) {
                textArea.setCaretPosition (selectionStart);
            }
        }
    }


    /**
     * Delete word backward from the cursor.
     */
    void deleteWordBackward() {
        final int caretPosition = textArea.getCaretPosition();
        final String allText = textArea.getText();

        if (caretPosition > 0) {
            textArea.moveCaretPosition (findPreviousWordStart());
            final int newCaretPosition = textArea.getSelectionStart();
            textArea.setText (allText.substring (0, newCaretPosition) +
                // make sure to go to end of complete selection
                allText.substring (textArea.getSelectionEnd()));
            textArea.setCaretPosition (newCaretPosition);
        }
    }


    /**
     * Delete word forward from the cursor.
     */
    void deleteWordForward() {
        final int caretPosition = textArea.getCaretPosition();
        final String allText = textArea.getText();

        if (caretPosition < allText.length()) {
            textArea.moveCaretPosition (findNextWordEnd());

            final int newCaretPosition = textArea.getSelectionStart();
            textArea.setText (allText.substring (0, newCaretPosition) +
                 allText.substring (textArea.getSelectionEnd()));
            textArea.setCaretPosition (newCaretPosition);
        }
    }


    /**
     * Bring to front.
     */
    void bringToFront() {
        this.toFront();
    }


    /**
     * Move cursor left by a word or a character.
     *
     * @param word Is move by word?
     * @param select Select while moving?
     */
    void moveLeft (final boolean word, final boolean select) {
        final int caretPosition = textArea.getCaretPosition();

        if (!word && (caretPosition > 0)) {
            if (select) {
                textArea.moveCaretPosition (caretPosition - 1);
            } else {
                textArea.setCaretPosition (caretPosition - 1);
            }
        } else if (word && (caretPosition > 0)) {
            final int destination = findPreviousWordStart();
            if (select) {
                textArea.moveCaretPosition (destination);
            } else {
                textArea.setCaretPosition (destination);
            }
        }
    }


    /**
     * Move cursor right by a word or a character.
     *
     * @param word Is move by word?
     * @param select Select while moving?
     */
    void moveRight (final boolean word, final boolean select) {
        final int caretPosition = textArea.getCaretPosition();

        if (!word && (caretPosition < textArea.getText().length())) {
            if (select) {
                textArea.moveCaretPosition (caretPosition + 1);
            } else {
                textArea.setCaretPosition (caretPosition + 1);
            }
        } else if (word && (caretPosition < textArea.getText().length())) {
            final int destination = findNextWordEnd();
            if (select) {
                textArea.moveCaretPosition (destination);
            } else {
                textArea.setCaretPosition (destination);
            }
        }
    }


    /**
     * Find the end of the word that the cursor is currently in.
     */
    private int findNextWordEnd() {
        int pos = textArea.getCaretPosition();
        final String text = textArea.getText();

        if (Character.isWhitespace (text.charAt (pos)) &&
            (text.charAt (pos) != '\t')) {
            for (; pos < text.length(); ++pos) {
                if (!Character.isWhitespace (text.charAt (pos)) ||
                    (text.charAt (pos) == '\t')) {
                    return pos;
                }
            }

            return pos;
        } else if (Character.isLetterOrDigit (text.charAt (pos))) {
            for (; pos < text.length(); ++pos) {
                if (!Character.isLetterOrDigit (text.charAt (pos)) &&
                    (text.charAt (pos) != '\'')) {
                    break;
                }
            }
            if (pos == text.length()) {
                return pos;
            }
            for (; pos < text.length(); ++pos) {
                if (!Character.isWhitespace (text.charAt (pos)) ||
                    (text.charAt (pos) == '\t')) {
                    return pos;
                }
            }
            return pos;

        } else {
            for (; pos < text.length(); ++pos) {
                if (Character.isLetterOrDigit (text.charAt (pos)) ||
                    Character.isWhitespace (text.charAt (pos))) {
                    return pos;
                }
            }
            if (pos == text.length()) {
                return pos;
            } else if ((text.charAt (pos) == '\t') ||
                Character.isLetterOrDigit (text.charAt (pos))) {
                return pos;
            } else {
                for (; pos < text.length(); ++pos) {
                    if (!Character.isWhitespace (text.charAt (pos)) ||
                        (text.charAt (pos) == '\t')) {
                        return pos;
                    }
                }
                return pos;
            }
        }
    }


    /**
     * Find the start of the previous word before where the cursor is currently located.
     */
    private int findPreviousWordStart() {
        int pos = textArea.getCaretPosition();
        pos -= 1;

        final String text = textArea.getText();
        for (; pos > 0; --pos) {
            if (!Character.isWhitespace (text.charAt (pos)) ||
                (text.charAt (pos) == '\t')) {
                break;
            }
        }

        if (pos == 0) {
            return pos;
        } else if (Character.isLetterOrDigit (text.charAt (pos))) {
            for (; pos > 0; --pos) {
                if (!Character.isLetterOrDigit (text.charAt (pos)) &&
                    (text.charAt (pos) != '\'')) {
                    ++pos;
                    return pos;
                }
            }

            return pos;

        } else {
            for (; pos > 0; --pos) {
                if (Character.isLetterOrDigit (text.charAt (pos)) ||
                    Character.isWhitespace (text.charAt (pos))) {
                    break;
                }
            }

            return pos;
        }
    }


    /**
     * Handle button click actions.
     *
     * @param e The ActionEvent that indicate a button push.
     */
    public void actionPerformed (final ActionEvent e) {
        if (e.getSource() == clearButton) {
            textArea.setText (emptyString);
            textArea.requestFocus();
        } else if (e.getSource() == closeButton) {
            this.dispose();
        }
    }

    static Point setSavedLocation(Point savedLocation) {
        return TypeAheadWindow.savedLocation = savedLocation;
    }

    static Point getSavedLocation() {
        return TypeAheadWindow.savedLocation;
    }

    static Point getSavedSize() {
        return TypeAheadWindow.savedSize;
    }

    static Point setSavedSize(Point savedSize) {
        return TypeAheadWindow.savedSize = savedSize;
    }
}
