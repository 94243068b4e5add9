package com.pelvaro.client.util;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.io.hid.HidKeyEvent;
import com.pelvaro.client.widgets.BalloonWindow;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.TextAttribute;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * Turns input method events into typed characters for a key listener and shows the uncommitted
 * composed text in a balloon window next to the component.
 */
public class ICAInputMethodListener implements InputMethodListener {
  /**
   * Looked up by reflection, so this field is null when the runtime has no
   * InputMethodEvent.getWhen(); the current clock is used then.
   */
  private static final Method getWhenMethod =
    ReflectorFactory.getReflector().
        getMethod("java.awt.event.InputMethodEvent", "getWhen", (String[]) null);

  private AttributedString attributedText = null;

  private AttributedCharacterIterator textIterator = null;
  private Component  component = null;
  private KeyListener keyListener;
  private long       timestamp;
  private HidKeyEvent hidEvent;
    private BalloonWindow candidateWindow;
  /**
   * Creates a InputMethodListener associated with a particular component.
   * @param comp  Component to which this listener is attached.
   */
  public ICAInputMethodListener (Component comp) 
  {
    super();
    if (comp == null)
      throw new IllegalArgumentException ("Invalid component to ICAInputMethodListener");
    this.component = comp;
  }

  /**
   * Invoked when the caret in the composed text has changed.
   * @param e  InputMethodEvent describing the caret change.
   */
  public void caretPositionChanged (InputMethodEvent e) 
  {
  }

  /**
   * Invoked when composed text has changed in an input method.
   * @param e  InputMethodEvent describing the text change.
   */
  public void inputMethodTextChanged (InputMethodEvent e) 
  {
    int committedCharacterCount = e.getCommittedCharacterCount ();
    AttributedCharacterIterator text = e.getText ();        
    // Cleared first so that an event with no composed text leaves the balloon showing nothing.
    textIterator = null; // start over next reset.
    
    /*
     * Use the event's own timestamp (when) if the runtime provides getWhen().
     */
    timestamp = System.currentTimeMillis();
        
    if(getWhenMethod != null){
      try {
        // Any failure here keeps the System.currentTimeMillis() value taken just above.
        timestamp = ((Long)getWhenMethod.invoke (e, EmptyArgs.NO_ARGS)).longValue();
      } catch (Exception ex) {
      }
    }
    if (text != null){
        /*
         * The committed characters are typed directly, the remaining ones
         * are kept as composed text.
         */
        int i = committedCharacterCount;

        // The first committedCharacterCount characters are sent as typed keys, in order. For
        // example, with 2 committed out of 5, two keys are typed and the last 3 stay composed.
        for (char c = text.first(); i > 0; c = text.next(), i--)
            typeCharacter (c);

        if (text.getEndIndex () - (text.getBeginIndex () + committedCharacterCount) > 0){
            //add the remaining characters to a new attributed string:
            // and set the text iterator to the new iterator
            int begin = text.getBeginIndex () + committedCharacterCount;
            // This copies only the uncommitted range, so the balloon never shows text that has
            // already been typed.
            attributedText = new AttributedString (text, begin, text.getEndIndex (), null);
            attributedText.addAttribute (TextAttribute.FONT, new Font ("Dialog", Font.PLAIN, 12));
            textIterator = attributedText.getIterator ();
        }
    }
        // A balloon left over from another top-level window is thrown away and rebuilt on the
        // component's current top level.
        if (candidateWindow != null){
          //if the window no longer shares the component's top level, get rid of it.
          if (StringUtils.getParentFrame(component) != StringUtils.getParentFrame(candidateWindow)){
            candidateWindow.dispose();
            candidateWindow = null;
          }
        }
        if (candidateWindow == null){
          candidateWindow = new BalloonWindow (component, component);
          candidateWindow.show();
        }
        // This may pass null, which happens when nothing is left uncommitted.
        candidateWindow.setText (textIterator);
        candidateWindow.repaint();            
  }

  private void typeCharacter (char c)
  {
    // Characters are silently dropped until setKeyListener has been called.
    if (keyListener != null)
      keyListener.keyTyped (new HidKeyEvent (component, KeyEvent.KEY_TYPED, timestamp, 0, 0, c));
  }

  public void setKeyListener (KeyListener listener)
  {
    keyListener = listener;
  }

}
