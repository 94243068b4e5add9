package com.pelvaro.client.util;

import com.pelvaro.client.PlatformInfo;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utility class to enable/disable Input Method Editor.
 */
public class IMEHandler
{
  /**
   * Empty parameter list for reflective calls.
   */
  private static final Class[] NO_ARGS = new Class[0];

  /**
   * Singleton instance.
   */
  private static volatile IMEHandler instance = null;

  /**
   * Flag to hold current state. True == Enabled.
   */
  private volatile boolean enabled = true;

  /**
   * The Map of currently registered objects.
   */
  private volatile Hashtable registeredWidgets = new Hashtable();

  /**
   * Protected constructor to enforce singleton.
   */
  protected IMEHandler()
  {
  }

  /**
   * Singleton creator.
   * @return The singleton instance.
   */
  public static final IMEHandler getInstance()
  {
    // Creation is not synchronized. Two threads that race here can each build an instance, and the
    // one assigned last wins.
    if (instance != null)
      return instance;

    try
    {
      if (PlatformInfo.isMicrosoftJvm())
      {
        // The JVM-specific subclass is loaded by name. If that fails, the stack trace is printed
        // and the default handler is used instead.
        instance = (IMEHandler)Class.forName("com.pelvaro.client.util.IMEHandler_JVIEW").newInstance();
        return instance;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    instance = new IMEHandler();
    return instance;
  }

  /**
   * Register a component for IME control, immediately updating it to the current enable state.
   * @param widget The component to register.
   */
  public synchronized void register(Restorable widget)
  {
    // The widget is used as both key and value, so registering the same widget twice keeps a
    // single entry.
    registeredWidgets.put(widget, widget);
    // A newly registered widget takes on the current state straight away.
    updateWidget(widget, enabled);
  }

  /**
   * Unregister a component for IME control. The current state will not change.
   * @param widget The component to unregister.
   */
  public synchronized void unregister(Restorable widget)
  {
    registeredWidgets.remove(widget);
  }

  /**
   * Update the enable state of all registered components.
   * @param state The state to update to. True = enabled.
   */
  public synchronized void setEnabled(boolean state)
  {
    // Stored before the loop runs, so widgets registered afterwards also get the new state.
    this.enabled = state;

    Enumeration widgets =  registeredWidgets.elements();
    while (widgets.hasMoreElements())
      updateWidget((Restorable)widgets.nextElement(), state);
  }

  /**
   * Update the enable state of a particular component.
   * @param widget The component to be updated with.
   * @param state The state to occur in. True = enabled.
   */
  private void updateWidget(Restorable widget, boolean state)
  {
    Component comp = widget.getComponent();
    Window wind = widget.getWindow();

    if (state)
      enableComponent(comp, wind);
    else
      disableComponent(comp, wind);
  }

  /**
   * Disable the specified component. Default implementation calls enableInputMethods(false) if the component
   * will take that method.
   * @param comp The component to be updated.
   * @param wind The parent's top level window.
   */
  protected void disableComponent(Component comp, Window wind)
  {
    setInputMethodsEnabled(comp, false);
  }

  /**
   * Enable the specified component. Default implementation calls enableInputMethods(true) if the component
   * will take that method.
   * @param comp The component to be updated.
   * @param wind The parent's top level window.
   */
  protected void enableComponent(Component comp, Window wind)
  {
    setInputMethodsEnabled(comp, true);
  }

  /**
   * Call the enableInputMethods method on a component using java.lang.reflection.
   * @param comp The component to call the method on.
   * @param enabled The state to call the method with.
   */
  private void setInputMethodsEnabled(Component comp, boolean enabled)
  {
    try
    {
      Method method;

      // Reflection is used so that runtimes without enableInputMethods are tolerated; any failure
      // makes the call a no-op.
      method = comp.getClass().getMethod("enableInputMethods", new Class[]{boolean.class});
      method.invoke(comp, new Object[]{new Boolean(enabled)});
    }
    catch (Exception ex)
    {
    }
  }

/**
   * Ends the current composition if any. The call may take an effect asynchronously.
   * @param widget The component to call the method on.
   */
  public void endComposition(Restorable widget)
  {
    Component comp = widget.getComponent();
    try
    {
      // Every failure is swallowed, so on runtimes without input contexts this method does
      // nothing.
      Object inputContext = comp.getClass().getMethod("getInputContext", NO_ARGS).invoke(comp);

      if (inputContext != null)
      {
        inputContext.getClass().getMethod("endComposition", NO_ARGS).invoke(inputContext);
      }
    }
    catch (Exception ex)
    {
    }
  }
}
