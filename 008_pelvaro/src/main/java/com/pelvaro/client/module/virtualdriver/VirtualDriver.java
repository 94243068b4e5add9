/*
 * Base thread for channel drivers: it holds a VirtualDriverInfo, opens the stack channel named
 * there in attachStack, and keeps the session and a status value that subclasses set. Many getters
 * forward to info; subclasses supply configure and encodeFrame.
 */
package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandler;
import com.pelvaro.client.session.SessionHandler;

import java.util.Date;

public abstract class VirtualDriver extends Thread implements ModuleHandler {
  public static final int STATE_INITIAL = 0;

  public static final int STATE_RUNNING = 1;

  public static final int STATE_STOPPED = 2;

  public static final int STATE_FAILED = 3;

  protected com.pelvaro.client.session.Session sessionContext;

  protected com.pelvaro.client.module.wd.VirtualChannel stackDriver;

  protected VirtualDriverInfo info;

  /**
   * Read by getStatus and written by setStatus, separate from the info.state that getState
   * returns; ThinwireVirtualDriver stores STATE_RUNNING here.
   */
  protected int mode = 0;

  protected VirtualDriver(String name, VirtualDriverInfo info) {
    super("Virtual Driver - " + name);
    this.info = info;
  }

  /**
   * Throws IllegalStateException when the stack returns no channel, naming the driver by its class
   * file name.
   */
  public void attachStack(SessionHandler stack) {
    stackDriver = stack.openChannel(info.channelName, info.maxBufferSize);
    if (stackDriver == null) {
      throw new IllegalStateException("Stack couldn't create a VD for: " + getFileName());
    }
  }

  public void setSession(com.pelvaro.client.session.Session session) {
    sessionContext = session;
  }

  public String getModuleName() {
    return info.name;
  }

  public abstract void configure(IcaProfile profile) throws ModuleException;

  public String getFileName() {
    return getClassFileName();
  }

  public String getHelpText() {
    return info.helpText;
  }

  public final int getKind() {
    return info.kind;
  }

  public final int getPriority() {
    return info.priority;
  }

  public final int getFlags() {
    return info.flags;
  }

  public final Date getTimestamp() {
    return info.timestamp;
  }

  public final int getState() {
    return info.state;
  }

  public CapabilitySet getCapability() {
    return null;
  }

  public void setCapability(CapabilitySet set) {
  }

  public final int getStatus() {
    return mode;
  }

  public final void setStatus(int u) {
    mode = u;
  }

  /**
   * One bit per channel id, so id 3 gives 8; the mask is 0 until attachStack has set stackDriver.
   */
  public final int getChannelMask() {
    return (stackDriver != null) ? 1 << stackDriver.getChannelId() : 0;
  }

  public final int getReserved() {
    return 0;
  }

  public abstract void encodeFrame(com.pelvaro.client.util.PatchableByteStream outStream);

  public String[] getChannelNames() {
    return new String[0];
  }

  public void onDriverChanged(VirtualDriver driver) {
  }

  /**
   * Drops the package from the runtime class name, giving for example ThinwireVirtualDriver.class;
   * a name with no dot is used whole.
   */
  protected final String getClassFileName() {
    String className = getClass().getName();
    int startAt = 0;
    int lastDot = className.lastIndexOf('.');
    if (lastDot > 0) {
      startAt = lastDot + 1;
    }
    return className.substring(startAt) + ".class";
  }
}
