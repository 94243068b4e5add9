/*
 * Delivers an array of characters to a component as typed-key events, one KEY_TYPED HidKeyEvent
 * per character in array order, all stamped with the time run began.
 */
package com.pelvaro.client.util;

import com.pelvaro.client.io.hid.HidKeyEvent;

import java.awt.Component;
import java.awt.event.KeyEvent;

class CharTypingTask implements Runnable
{
  private volatile char       [] chars;
  private volatile Component target;
  final ImeCoordinator coordinator;
  
  CharTypingTask (ImeCoordinator coordinator, char [] chars, Component target)
  {
        this.coordinator = coordinator;
        this.chars  = chars;
        this.target = target;
  }
  
  
  public void run()
  {
        // The array reference is read once, so the whole loop works on one array; an empty array
        // dispatches nothing.
        char [] outChars = chars;
        
        // All the characters share one timestamp.
        long when = System.currentTimeMillis();
        
        for (int i = 0; i < outChars.length; i++)
        {
                // each character gets its own event object
                HidKeyEvent e = new HidKeyEvent (target, 
                                     KeyEvent.KEY_TYPED, when, 
                                     0, 0, ' ');
                e.setKeyChar (outChars[i]); 
                target.dispatchEvent (e);
        }
  }
}
