/*
 * Builds and runs one engine session from modules loaded by class name. The constructor loads a
 * transport module, which must be a WinStation, and then a write-stream module, which must be a
 * TransportDriver. Their inbound path is wired as sender, then an optional log, then decoder, then
 * receiver. loadChannel and loadWinstationDriver can then add protocol-driver layers and virtual
 * drivers, and openConnection connects and opens everything on a new thread. Events reach
 * listeners through dispatch, where a shared bitmask lets each event bit fire only once, apart
 * from bit 4. disconnect closes all modules, sends the disconnect event and drops the listeners
 * and the host.
 */
package com.pelvaro.client;

import com.pelvaro.client.Ui.MessageFormatter;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.ChannelStream;
import com.pelvaro.client.Ui.SessionEventListener;
import com.pelvaro.client.Ui.SessionInterface;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.DataConsumerSettable;
import com.pelvaro.client.module.DecompressingFilter;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.ModuleInstance;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.transport.TransportDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.WinStation;
import com.pelvaro.client.module.winstation.CommandDecoder;
import com.pelvaro.client.module.winstation.InputBuffer;
import com.pelvaro.client.module.ModuleInfo;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public final class ModuleHost implements UiResources, Runnable
{



  private        static int            flags                 = 0;
  private static final String logPrefix = "ICAEngine>          ";
  private static final int NONE = -1;
  /**
   * These values serve as event types, as bitmasks in claimFlags and as error codes in
   * ProtocolException. Some overlap bitwise; for example EVENT_3 is 1|2 and EVENT_6 is 2|4.
   */
  public  static final int EVENT_1              = 1;
  public  static final int EVENT_2            = 2;
  public  static final int EVENT_3             = 3;
  public  static final int EVENT_4          = 4;
  public  static final int EVENT_5          = 5;
  public  static final int EVENT_6              = 6;
  public  static final int EVENT_7    = 7;
  public  static final int EVENT_8    = 8;
  public  static final int EVENT_9              = 9;
  public  static final int EVENT_10           = 10;
  public  static final int EVENT_11       = 11;
  public  static final int EVENT_12         = 12;
  public  static final int EVENT_13         = 13;
  public  static final int EVENT_14         = 14;
  public  static final int EVENT_15      = 15;
  public  static final int EVENT_16          = 16;
  public  static final int EVENT_17         = 17;
  public  static final int EVENT_18      = 18;
  public  static final int EVENT_19   = 19;
  public  static final int EVENT_20   = 20;
  public  static final int EVENT_21   = 21;

  private Vector                      listeners;
  /**
   * Bits of event types that have already been delivered; a delivered bit is not delivered again,
   * except bit 4.
   */
  private int                         claimedFlags;
  /**
   * Stays null unless at least one of the five logging flags is set in the profile, and every log
   * use checks for null first.
   */
  private ChannelStream                        log;
  private boolean                     logErrors;
  private boolean                     logConnect;
  private MessageFormatter         messages;
  private ProfileReader               profile;
  private SessionInterface                host;
  /**
   * The write-stream module, which carries inbound data into receiver and sits at the bottom of
   * the outbound chain.
   */
  private TransportDriver             stream;
  /**
   * Protocol drivers in the order they were added; the last element is the layer that the next
   * added channel attaches after.
   */
  private Vector               virtualChannels;
  private WinStation                connection;
  /**
   * Accepted virtual drivers; the index of each one is the number returned by addDriver.
   */
  private Vector                      drivers;
  private InputBuffer               receiver;
  private CommandDecoder             decoder;
  private DecompressingFilter          sender;
  /**
   * Only markTerminated sets this, and only isTerminated reads it.
   */
  private boolean              terminated = false;

  /** constructor **/
  public ModuleHost(SessionInterface     host,
                    String               transportName,
                    String               writeStreamName,
                    ProfileReader        profileReader)
    throws ProtocolException
  {
    // Passes a null canvas host, which ends up in connection.setCallback.
    this(host, transportName, writeStreamName, profileReader, null);
  }

  public ModuleHost(SessionInterface     host,
                    String               transportName,
                    String               writeStreamName,
                    ProfileReader        profileReader,
                    CanvasHost           canvasHost)
    throws ProtocolException
  {
    profile = profileReader;

    // The host's formatter is preferred; the shared error messages are used only when the host
    // returns null.
    if (null == (messages = host.getMessageFormatter())) {
      messages = ImageLoader.getErrorMessages();
    }

    String workflow = "user";
    String group = "wfclient";
    
    logErrors  = profileReader.getBoolean(workflow, group, "LogErrors",   false);
    logConnect = profileReader.getBoolean(workflow, group, "LogConnect",  false);

    // All five flags are read from section user/wfclient with a default of false, so with no
    // settings the log stays null.
    if(logErrors || logConnect ||
       profileReader.getBoolean(workflow, group, "LogTransmit",  false) ||
       profileReader.getBoolean(workflow, group, "LogKeyboard",  false) ||
       profileReader.getBoolean(workflow, group, "LogReceive",  false))
    {
      log = host.getLogStream();
    }
    // sender must exist before loadTransport, because attachTransport points sender at the
    // decoder.
    listeners       = new Vector();
    virtualChannels = new Vector();
    sender          = new DecompressingFilter();
    drivers         = new Vector();

    this.host = host;

    // The order matters: attachWriteStream uses receiver and connection, which attachTransport
    // creates.
    loadTransport  (transportName,  profileReader);
    loadWriteStream(writeStreamName, profileReader);

    // connection is non-null here, because loadTransport either attached a WinStation or threw.
    connection.setCallback(canvasHost);

  }

  /**
   * Order of the result: connection, stream, the channels in chain order, the drivers, the host,
   * then the host's own components. It requires host, which disconnect sets to null.
   */
  public final ModuleInfo[] getComponents()
  {
    Vector v = new Vector();
    v.addElement(connection);
    v.addElement(stream);
    for(Enumeration e = virtualChannels.elements(); e.hasMoreElements(); )
      v.addElement(e.nextElement());
    for(Enumeration e = drivers.elements(); e.hasMoreElements(); )
      v.addElement(e.nextElement());
    v.addElement(host);
    ModuleInfo[] childComponents = host.getComponents();
    if(childComponents != null)
    {
      for (int i = 0; i < childComponents.length; i++)
      {
        v.addElement(childComponents[i]) ;
      }
    }

    ModuleInfo[] ret = new ModuleInfo[v.size()];
    int i = 0;
    for(Enumeration e = v.elements(); e.hasMoreElements(); )
    {
      ret[i++] = (ModuleInfo)e.nextElement();
    }
    return ret;
  }


  /**
   * Valid only before disconnect, which sets listeners to null.
   */
  public  void addListener (SessionEventListener listener)
  {
    listeners.addElement(listener);
  }


  public  void removeListener (SessionEventListener listener)
  {
    listeners.removeElement(listener);
  }


  /**
   * Synchronized with fireEvent, so the list cannot be cleared while it is being iterated. Once it
   * is null, later events go to no one.
   */
  private synchronized void clearListeners ()
  {
    if (listeners == null) {
      return;
    }

    listeners.removeAllElements();
    listeners = null;
  }


  /**
   * Returns the requested bits not yet claimed and marks them as claimed. Example: starting from
   * 0, request 3 gives 3; a later request of 1 gives 0; a request of 6 then gives 4.
   */
  private int claimFlags (int requested)
  {
    int newFlags = requested & ~claimedFlags;

    claimedFlags |= newFlags;
    // Bit 4 is never kept, so warnings (EVENT_4) can be reported repeatedly.
    claimedFlags &= ~4;

    return newFlags;
  }


  /**
   * Listeners see the error event before the disconnect event that disconnect sends.
   */
  public void abort (int messageId, Object argument)
  {
    dispatch (EVENT_8, messages.format(messageId, argument));
    disconnect();
  }


  public void reportWarning (int messageId, Object argument)
  {
    dispatch (EVENT_4, messages.format(messageId, argument));
  }


  /**
   * Listeners receive the newly claimed bits, not the type passed in. For example, EVENT_6 after
   * EVENT_2 has fired arrives as type 4.
   */
  public void dispatch (int type, Object message)
  {
    int claimed;

    if ((claimed = claimFlags (type)) != 0) {
      if (logConnect && log != null) {
        // If both bits are newly claimed, only the connect is logged.
        if ((claimed & EVENT_1) != 0) {
          log.logConnected();
        } else if ((claimed & EVENT_2) != 0) {
          log.logDisconnected();
        }
      }

      if (logErrors && log != null) {
        // With logErrors set, error and warning messages must be Strings, because they are cast
        // before logging.
        if ((claimed & EVENT_8) != 0) {
          log.logError((String) message);
        } else if ((claimed & EVENT_4) != 0) {
          log.logWarning((String) message);
        }
      }

      fireEvent(claimed, message);
    }
  }


  private synchronized void fireEvent (int type, Object message)
  {
    if (type != 0 && listeners != null) {
      for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
        ((SessionEventListener) e.nextElement()).onEvent(type, message);
      }
    }
  }


  public final void openConnection ()
  {
    // The new thread runs run(), so this method returns before the connection is open.
    Thread t = new Thread (this, "ICAEngine.openConnection");
    t.start();
  }

  /**
   * Teardown order: virtual drivers, connection, stream, then the channel layers.
   */
  public final void disconnect()
  {
    ModuleInstance module;

    for (Enumeration e=drivers.elements(); e.hasMoreElements(); ) {
      module = (ModuleInstance) e.nextElement();
      module.close();
    }

    drivers.removeAllElements();
    connection.close();
    stream.close();

    for (Enumeration e=virtualChannels.elements(); e.hasMoreElements(); ) {
      module = (ModuleInstance) e.nextElement();
      module.close();
    }

    virtualChannels.removeAllElements();

    // Dispatched before clearListeners so that listeners still receive it, provided bit 2 was not
    // claimed earlier.
    dispatch(EVENT_2, null);
    clearListeners();

    if(host!=null)
    {
      host.notifyDisconnected();
    }
    // These references are dropped only after the host has been notified, so the host can still
    // use the session while it is being notified.
    host            = null;
    sender          = null;
    decoder         = null;
    receiver        = null;
  }
  public static final int getVersionNumber() {
      return 1079;
  }
  public static final String getVersionString() {
      // Yields "1079.4861".
      return "" + 1079 + "." + 4861;
  }


  public final void disableVirtualChannels()
  {
    ProtocolDriver driver;

    // The cast holds, because addVirtualChannel only ever stores ProtocolDriver instances.
    for (Enumeration e=virtualChannels.elements(); e.hasMoreElements(); ) {
      driver = (ProtocolDriver) e.nextElement();
      driver.setEnabled(false);
    }
  }


  public final void resetVirtualChannels()
  {
    ProtocolDriver driver;

    for (Enumeration e=virtualChannels.elements(); e.hasMoreElements(); ) {
      driver = (ProtocolDriver) e.nextElement();
      driver.reset();
    }
  }


  public final void enableVirtualChannels()
  {
    ProtocolDriver driver;

    for (Enumeration e=virtualChannels.elements(); e.hasMoreElements(); ) {
      driver = (ProtocolDriver) e.nextElement();
      driver.setEnabled(true);
    }
  }


  public final ChannelStream getLog()
  {
    return log;
  }


  public SessionInterface getHost()
  {
    return host;
  }


  /**
   * Connects, opens the stream, then opens the connection. Any ProtocolException becomes abort
   * with its code and detail, which also disconnects.
   */
  public void run()
  {
    try {
      stream.connect();
      stream.open();
      connection.open();
    } catch (ProtocolException e) {
      abort(e.getErrorCode(), e.getDetail());
    }
  }

  /**
   * A veto from a CanLoad class or a null module gives EVENT_16, and a module that is not a
   * WinStation gives EVENT_6.
   */
  private final void loadTransport (String name, ProfileReader profileReader)
    throws ProtocolException
  {
    ModuleInstance module = null;
    try {
        module = createModule(name, profileReader);
    } catch (ClientException2 e) {
        throw new ProtocolException (EVENT_16, name);
    }
    
    if (module == null) {
      throw new ProtocolException (EVENT_16,  name);
    }

    try {
      attachTransport((WinStation) module);
    } catch (ClassCastException e) {
      throw new ProtocolException (EVENT_6, name);
    }
  }


  /**
   * Same as loadTransport, except that a module that is not a TransportDriver gives EVENT_7.
   */
  private final void loadWriteStream (String name, ProfileReader profileReader)
    throws ProtocolException
  {    
    ModuleInstance module = null;
    try {
        module = createModule(name, profileReader);
    } catch (ClientException2 e) {
        throw new ProtocolException (EVENT_16, name);
    }
    
    if (module == null) {
      throw new ProtocolException (EVENT_16, name);
    }

    try {
      attachWriteStream((TransportDriver) module);
    } catch (ClassCastException e) {
      throw new ProtocolException (EVENT_7, name);
    }
  }


  /**
   * A veto from a CanLoad class returns silently and adds no channel; a module that is not a
   * ProtocolDriver gives EVENT_8.
   */
  public final void loadChannel (String name, ProfileReader profileReader)
    throws ProtocolException
  {
    ModuleInstance module = null;
    try {
        module = createModule(name, profileReader);
    } catch (ClientException2 e) {
        return;
    }

    if (module == null) {
      throw new ProtocolException (EVENT_16, name);
    }

    try {
      addVirtualChannel ((ProtocolDriver) module);
    } catch (ClassCastException e) {
      throw new ProtocolException (EVENT_8, name);
    }
  }


  /**
   * Returns the driver's index, or -1 if it refuses the connection. A veto returns 0, the same
   * value the first accepted driver gets.
   */
  public final int loadWinstationDriver (String name, ProfileReader profileReader)
    throws ProtocolException
  {
    ModuleInstance module = null;
    try {
        module = createModule(name, profileReader);
    } catch (ClientException2 e) {
        return 0;
    }
    
    if (module == null) {
      throw new ProtocolException (EVENT_16, name);
    }

    try {
      return addDriver((VirtualDriver) module);
    } catch (ClassCastException e) {
      throw new ProtocolException (EVENT_9, name);
    }
  }

  /**
   * Loads a class by name, constructs it with its no-arg constructor and initializes it with this
   * host and the profile. Each loading failure maps to its own EVENT_ code.
   */
  private final ModuleInstance
  createModule (String         name,
                ProfileReader  profileReader)
    throws ProtocolException, ClientException2
  {
      Class            module;
      ModuleInstance    object = null;

      try {
          // This privilege request only matters under a Netscape browser; any runtime failure is
          // printed and loading goes on.
          PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      catch(RuntimeException re) 
      {
          System.out.println("Netscape security Exception = " + re);
      }

      // A package may veto loading its modules through a CanLoad class
      // whose static canLoad() returns false.
      try {
          int lastIndex = name.lastIndexOf('.');
          String packageName = "";
          if (lastIndex == -1) 
          {
              packageName = "";
          }
          else 
          {
              // The prefix keeps its trailing dot, so "a.b.Mod" looks up "a.b.CanLoad" and a name
              // with no dot looks up "CanLoad".
              packageName = name.substring(0, lastIndex+1);
          }
          Class canLoadClass = Class.forName (packageName + "CanLoad");
          Method canLoadMethod = null;
          Object args[] = {};

          Class[] types = {};

          try 
          {
              canLoadClass.getMethods();

              canLoadMethod = canLoadClass.getMethod("canLoad", types);

              try
              {
                  // A false result vetoes the load. Other failures, such as a non-Boolean result,
                  // are printed and ignored, as are a missing class or method.
                  if (!((Boolean)canLoadMethod.invoke((Object)null,args)).booleanValue()) 
                  {
                      throw new ClientException2();
                  }
              }
              catch ( ClientException2 ex) 
              {
                  throw ex;
              }
              catch (Exception e) 
              {
                  System.out.println(e);
              }
          }
          catch ( ClientException2 ex) 
          {
              throw ex;
          } 
          catch (NoSuchMethodException e) 
          {
          }
      } 
      catch (ClientException2 ex) 
      {
          throw ex;  
      } 
      catch (Exception ex)
      {
      }

      try {
          module = Class.forName (name);
          object = (ModuleInstance) module.newInstance();
          // The module gets this host at initialization, so it may call back into it, for example
          // through abort or dispatch.
          object.initialize(this, profileReader);
      } catch (InstantiationException ex) {
          throw new ProtocolException (EVENT_20, name);
      } catch (IllegalAccessException ex) {
          throw new ProtocolException (EVENT_3, name);
      } catch (ClassCastException ex) {
          throw new ProtocolException (EVENT_5, name);
      } catch (ClassNotFoundException ex) {
          throw new ProtocolException (EVENT_2, name);
      } catch (NoSuchMethodError ex) {
          throw new ProtocolException (EVENT_4, name);
      }

      return object;
  }

  /**
   * Each call replaces decoder and receiver. The inbound chain becomes sender, then the optional
   * log, then decoder, then receiver, and the connection reads from receiver.
   */
  public void attachTransport (WinStation   connection)
  {
    this.connection = connection;
    this.decoder    = new CommandDecoder(connection);
    this.receiver   = new InputBuffer();

    DataConsumer next = decoder;

    if (profile.getBoolean("user", "wfclient", "LogReceive", false) &&
        log != null)
    {
      log.setDataConsumer(decoder);
      next = log;
    }

    sender.setDataConsumer(next);
    decoder.setDataConsumer(receiver);
    this.connection.setReader(receiver);
    this.connection.setListener(sender);
  }


  /**
   * Must follow attachTransport, since it needs receiver and connection.
   */
  public void attachWriteStream (TransportDriver    writeStream)
  {
    writeStream.setDataConsumer(receiver);
    connection.setWriteStream(writeStream);
    stream = writeStream;
  }


  /**
   * Each new driver becomes the outermost layer. After adding A then B, inbound data runs stream,
   * A, B, sender, and outbound data runs connection, B, A, stream. This requires stream to be set.
   */
  public void addVirtualChannel (ProtocolDriver    driver)
  {
    DataConsumerSettable consumer;
    OutputChannel     module;

    if (virtualChannels.isEmpty() == true) {
      consumer = stream;
      module   = stream;
    } else {
      consumer = (DataConsumerSettable)
                           virtualChannels.lastElement();
      module   = (OutputChannel)
                           virtualChannels.lastElement();
    }

    consumer.setDataConsumer(driver);
    driver.setDataConsumer(sender);

    OutputChannel target = driver;

    // When LogTransmit is on, the log wraps the newest driver, and each call rebinds it to that
    // driver.
    if (profile.getBoolean("user", "wfclient", "LogTransmit", false) &&
        log != null)
    {
      log.setWriteStream(driver);
      target = log;
    }

    connection.setWriteStream(target);
    driver.setWriteStream(module);
    virtualChannels.addElement(driver);
  }


  public int addDriver (VirtualDriver    module)
  {
    int number = -1;

    // The driver is opened and recorded only if it accepts the connection.
    if (module.setWinstationDriver(connection) == true) {
      module.open();
      number = drivers.size();
      drivers.addElement(module);
    }

    return number;
  }

  public ProfileReader getProfile()
  {
    return profile;
  }

  public void markTerminated()
  {
      terminated = true;
  }

  public boolean isTerminated()
  {
      return terminated;
  }
}
