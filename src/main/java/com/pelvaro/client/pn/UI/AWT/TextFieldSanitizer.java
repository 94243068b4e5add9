package com.pelvaro.client.pn.UI.AWT;

import java.awt.TextComponent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Listens to see if the user edits a TextComponent or selects an item.
 * If the user selects an item without editing, and the selection contains
 * any of the INVALID_CHARS, then the selection is cleaned up and resubmitted
 * to the text component.
 */
final class TextFieldSanitizer implements TextListener, ItemListener {

    /**
     * Sticky: once the user edits the text, later selections never overwrite it.
     */
    private boolean textEdited = false;
    private String lastText = "";
    private TextComponent textComponent;
    /**
     * Each of these characters is removed from a selected item before it is copied. For example,
     * "a/b:c" becomes "abc".
     */
    private static char[] INVALID_CHARS = "=,\\/;:*?<>|[]{}".toCharArray();

    /**
     * @param textComponent A TextComponent to listen to for changes to
     * its text
     */
    public TextFieldSanitizer(TextComponent textComponent) {
        this.textComponent = textComponent;
        textComponent.addTextListener(this);
    }

    /* (non-Javadoc)
     * @see java.awt.event.TextListener#textValueChanged(java.awt.event.TextEvent)
     */
    public void textValueChanged(TextEvent e) {
        // The sanitizer's own setText produces text equal to lastText, so it is not counted as a
        // user edit.
        if (!textComponent.getText().equals(lastText)) {
            // set the sticky edited bit
            textEdited = true;
            lastText = "";
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
        if (textEdited) {
            // text has been edited, don't mess with anything
            return;
        }
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // remove all the invalid chars the text
            String text = e.getItem().toString();
            for (int i = 0; i < INVALID_CHARS.length; i++) {
                int strIndex;
                // Removes every occurrence, one at a time, until none is left.
                while ((strIndex = text.indexOf(INVALID_CHARS[i])) >= 0) {
                    text = new StringBuffer().append(text.substring(0, strIndex))
                            .append(text.substring(strIndex + 1)).toString();
                }
            }
            // lastText must be set before setText, because setText fires textValueChanged.
            lastText = text;
            textComponent.setText(text);
        }
    }

}
