package com.pelvaro.client.module.pd;

import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.Configurable;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandler;
import com.pelvaro.client.module.ModuleInterface;
import com.pelvaro.client.util.PatchableByteStream;

import java.util.Date;

/**
   ProtocolDriver is a special subclass of ModuleHandler.  It can be
   plugged in WFClient protocol stack to transform data flow to the
   ICA Server.
 */
public abstract class ProtocolDriver
implements ModuleHandler, DataSink, Configurable, ErrorHandler, ModuleInterface
{
  protected DataSink listener=null;
  protected ErrorHandler sink;

  private DriverDescriptor descriptor = null;
  private boolean initialEncoding;
   
  private boolean encoding;
  /**
   * The mutable status starts active, separate from the descriptor's fixed state.
   */
  private int state = STATE_ACTIVE;

  public static final int MSG_CLASS_ID = 0x09; 
  public static final int MSG_STATUS_ID = 0x0B;
  
  
  /**
     @param encoder true if the driver is an encoder.

     Create a driver. Drivers are encoder or decoder.    
  */
  protected ProtocolDriver(boolean encoder,DriverDescriptor descriptor)
  {
    this.encoding = encoder;
    // Kept so that reset can restore the mode the driver was created with.
    initialEncoding=encoder;
    this.descriptor = descriptor;
  }
  /**
     @param encoding true if the driver is an encoder.

     Set if the encoder is to be used in encoder or decoder mode.
  */
  public void setEncoding(boolean encoding)
  {
    this.encoding = encoding;
  }
  
  protected final boolean isEncoding()
  {
    return encoding;
  }

  public void reset()
  {
    //Reset to same encoding state as when created.
    setEncoding(initialEncoding);
  }
  

  /**
     @return a short describing driver flags.

     returns a short describing driver flags.
  */
  public int getFlags2()
  {
    // Like the other getters, this reads the descriptor passed to the constructor.
    return descriptor.flags2;
  }
  /**
     Every driver can add a header to the ICA stream using
     this method. The decoder must dequeue the extra header.
  */
  public void writeHeader(PatchableByteStream ios)
  {
  }
  
  /**
     @param profile the ICA profile

     Load module parameters from the ICA profile. Default implementation does not
     load any parameter.
  */
  public void load(IcaProfile profile) throws ModuleException
  {
    //Default. No parameter
  }
  
  public String getName()
  {
    return descriptor.name;
  }
  
  public String getFileName()
  {
    return getDriverFileName();
  }

  public String getHelpText()
  {
    return descriptor.helpText;
  }
  
  public final int getKind()
  {
    return descriptor.kind;
  }
  
  public final int getPriority()
  {
    return descriptor.priority;
  }
  
  public final int getFlags()
  {
    return descriptor.flags;
  }

  public final Date getTimestamp()
  {
    return descriptor.timestamp;
  }
  
  /**
   * Comes from the descriptor and never changes; setState affects only getStatus.
   */
  public final int getState()
  {
    return descriptor.state;
  }
  
  public int getStatus()
  {
    return state;
  }
  
  public void setState(int aState)
  {
    this.state = aState;
  }
  
  public CapabilitySet getCapability()
  {
    return null;
  }

  public void setCapability(CapabilitySet aCapability)
  {
  }

  /**
     @param sink notification sink.

     Register a notification sink.
  */
  public void setSink(ErrorHandler sink)
  {
    this.sink=sink;
  }
  
  /**
     Notify the sink that flush occured.
  */
  public void flush()
  {
    // The sink must be set before flush or onSendFailure is called.
    sink.flush();
  }
  /**
     Notify the sink that a failure occured.
  */
  public void onSendFailure(java.lang.Throwable t)
  {
    sink.onSendFailure(t);
  }
  
  public void setListener(DataSink listener)
  {
    this.listener = listener;
  }

  public void onError(int i, java.lang.Throwable t)
  {
    // Errors travel to the listener, not to the sink, so both must be set.
    listener.onError(i, t);
  }

  public void onFailure(java.lang.Throwable t)
  {
    listener.onFailure(t);
  }

  /**
   * The simple class name plus ".class", e.g. a.b.Foo gives Foo.class. A name without a dot is
   * used whole.
   */
  protected final String getDriverFileName()
  {
    String s = getClass().getName();
    int i = s.lastIndexOf('.');
    if(i > 0)
      s = s.substring(i + 1);
    return (new StringBuffer()).append(s).append(".class").toString(); 
  }

  /**
     Handle incoming data.
  */
  abstract public void receive(byte[] b, int offset, int len) throws Exception;

  /**
     Handle outgoing data.
  */
  abstract public void send(final byte[] b, int offset, int len) throws Exception;
}
