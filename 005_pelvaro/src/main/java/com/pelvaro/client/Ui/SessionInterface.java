/*
 * Contract a session offers to connection modules beyond ModuleInterface: closing, keyboard
 * settings, identity such as name and client serial, capability flags, a stream for channel
 * logging, and an error message provider.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.module.ModuleInterface;

public abstract interface SessionInterface extends ModuleInterface
{
  public abstract void closeSession();

  public abstract ModuleInterface[] getSubModules();

  public abstract String getCodeBaseFile();

  public abstract boolean isEnabled();

  public abstract int getKeyboardLayout();

  public abstract int getKeyboardType();

  public abstract String getSessionName();

  public abstract int getCapabilityFlags();

  public abstract String getClientSerial();

  public abstract ChannelStream createStream();

  public abstract MessageFormatter getErrorMessageProvider();

  public abstract boolean isAllowed();
}
