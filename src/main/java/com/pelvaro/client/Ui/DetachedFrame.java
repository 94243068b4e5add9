package com.pelvaro.client.Ui;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DetachedFrame extends Frame {

  private ActionListener listener;
  private boolean decorationsHidden = false;

  static Class componentClass;
  static Class frameClass;

  public DetachedFrame() {
    setIconImage(StringUtils.getBigIcon());
    addWindowListener(new WindowCloseListener(this));
  }

  public void setOwner(ActionListener l) {
    // Once a non-null listener is set, any further call throws.
    if (listener != null) throw new IllegalStateException();
    listener = l;
  }

  void notifyListener() {
    if (listener != null)
      listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "a2"));
  }

  public void show() {
    // Restored from minimized first, so showing brings up a usable window.
    setMinimized(false);
    super.show();
  }

  public void toFront() {
    // Raising also restores a minimized frame.
    setMinimized(false);
    super.toFront();
  }

  private void setMinimized(boolean min) {
    // Everything goes through reflection, so it links on runtimes without Frame.setState. Any
    // failure leaves the state unchanged.
    try {
      if (PlatformInfo.isMicrosoftJvm()) {
        Class c = Class.forName("com.pelvaro.client.util.bh");
        Method raise =
            c.getMethod("raiseWindow", new Class[] { componentClass == null ? (componentClass =
                classFor("java.awt.Component")) : componentClass, Boolean.TYPE });
        raise.invoke(null, new Object[] { this, new Boolean(min) });
      } else {
        // Class objects are cached in static fields after the first lookup.
        Class c = frameClass == null ? (frameClass = classFor("java.awt.Frame")) : frameClass;
        Method m = c.getMethod("setState", new Class[] { Integer.TYPE });
        // The state constant is read by field name instead of being hard-coded.
        String field = min ? "ICONIFIED" : "NORMAL";
        Field f = c.getField(field);
        m.invoke(this, new Object[] { new Integer(f.getInt(null)) });
      }
    } catch (Exception e) {
    }
  }

  public void setDetached(boolean b) {
    decorationsHidden = b;
  }

  public Insets getInsets() {
    // With decorations hidden, zero insets let the content use the whole frame.
    return decorationsHidden ? new Insets(0, 0, 0, 0) : super.getInsets();
  }

  static Class classFor(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error, which the Exception catch in setMinimized does not catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
