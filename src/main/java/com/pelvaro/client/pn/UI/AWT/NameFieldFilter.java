package com.pelvaro.client.pn.UI.AWT;

import java.awt.TextComponent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Removes characters that are not allowed in a name from list-selected
 * items before putting them into a TextComponent.
 */
final class NameFieldFilter implements TextListener, ItemListener
{
	/**
	 * Create a filter for the TextComponent passed.
	 */
	public NameFieldFilter(TextComponent tc)
	{
		super();
		textComponent = tc;
		textComponent.addTextListener(this);
	}

	/**
	 * Handle item selections by putting the selected item, with illegal
	 * characters removed, into the TextComponent, unless the user has
	 * already edited the text manually.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		// Once the user has typed, list picks no longer overwrite the text. Deselect events are
		// ignored.
		if (userEdited || event.getStateChange() != ItemEvent.SELECTED)
			return;

		String newText = event.getItem().toString();
		for (int i = 0; i < illegalChars.length; i++)
		{
			// Each character is removed again and again until none is left. For example, "a:b:c"
			// becomes "abc".
			for (;;)
			{
				int pos = newText.indexOf(illegalChars[i]);
				if (pos < 0)
					break;
				newText = new StringBuffer(newText.substring(0, pos))
					.append(newText.substring(pos+1)).toString();
			}
		}
		// lastText is recorded before setText, so the text event that follows matches it and is
		// not taken as a user edit.
		lastText = newText;
		textComponent.setText(newText);
	}

	/**
	 * Marks the text as user-edited when it differs from the text
	 * last written by this filter.
	 */
	public void textValueChanged(TextEvent te)
	{
		if (!textComponent.getText().equals(lastText))
		{
			userEdited = true;
			// Clearing lastText means any later text change also counts as a user edit.
			lastText = "";
		}
	}


	/**
	 * Set to true when the user manually changes the text.
	 */
	private boolean userEdited = false;
	/**
	 * The value of textComponent's text the last time the handler wrote to it.
	 */
	private String lastText = "";
	/**
	 * The TextComponent to guide.
	 */
	private TextComponent textComponent;
	/**
	 * The characters not allowed in names.
	 */
	private static char[] illegalChars = "=,\\/;:*?<>|[]{}".toCharArray();
}
