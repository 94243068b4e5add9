/*
 * Display canvas with input-method support, created by DisplayCanvas.create when its platform
 * check passes. It listens for input-method events, lazily builds one request handler on first
 * use, and passes each added key listener on to its input-method listener.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.util.ComponentInputMethodRequests;
import com.pelvaro.client.util.ICAInputMethodListener;

import java.awt.event.KeyListener;
import java.awt.im.InputMethodRequests;

// Loaded by name from DisplayCanvas.create
public final class b extends DisplayCanvas {

  private volatile InputMethodRequests inputMethodRequests;
  private volatile ICAInputMethodListener inputListener;

  protected b() {
    inputListener = new ICAInputMethodListener(this);
    addInputMethodListener(inputListener);
  }

  public InputMethodRequests getInputMethodRequests() {
    if (inputMethodRequests == null) {
      inputMethodRequests = new ComponentInputMethodRequests(this);
    }
    return inputMethodRequests;
  }

  @Override public void addKeyListener(KeyListener l) {
    super.addKeyListener(l);
    inputListener.setKeyListener(l);
  }


}
