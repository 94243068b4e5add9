package com.pelvaro.client.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;

/**
 * A minimal InputMethodRequests. Because it reports no committed or selected text, the input
 * method has nothing to reconvert or cancel.
 */
public class ComponentInputMethodRequests implements InputMethodRequests 
{
  Component component;

  public ComponentInputMethodRequests (Component component)
  {
    this.component = component;
  }

  /**
   * Cancels and commits any modification of the latest
   * committed text.
   */
  public AttributedCharacterIterator cancelLatestCommittedText (AttributedCharacterIterator.Attribute [] attributes)
  {
    // Returning null means there is no committed text available to cancel.
    return null;
  }

  /**
   * Gets the AttributedCharacterIterator representing the text
   * between the first and limit.
   */
  public AttributedCharacterIterator getCommittedText (int beginIndex, 
                                                       int endIndex, 
                                                       AttributedCharacterIterator.Attribute [] attributes)
  {
    return null;
  }

  /**
   * Returns the length of the latest committed text.
   */
  public int getCommittedTextLength()
  {
    // Reports zero because no committed text is tracked here.
    return 0;
  }

  /**
   * Gets the offset of the insert position in the committed text.
   */
  public int getInsertPositionOffset()
  {
    return 0;
  }

  /**
   * Gets the offset within the composed text for the given
   * screen coordinates.
   */
  public TextHitInfo getLocationOffset (int x, int y)
  {
    return null;
  }

  /**
   * Gets the AttributedCharacterIterator representing currently
   * selected text in the composed text.
   */
  public AttributedCharacterIterator getSelectedText (AttributedCharacterIterator.Attribute [] attributes)
  {
    return null;
  }

  /**
   * Returns the location of the component as the text location.
   */
  public Rectangle getTextLocation (TextHitInfo offset)
  {
    // getLocation is relative to the parent, not the screen, so the input method window is placed
    // using parent coordinates.
    Point screen = component.getLocation();
    return new Rectangle (screen.x, screen.y, 0, 0);
  }
}
