package com.pelvaro.client.session;

import com.pelvaro.client.AppletRegistry;
import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.hid.HidDispatcher;
import com.pelvaro.client.module.ModuleComponent;
import com.pelvaro.client.module.ModuleDriver;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.CanLoadChecker;
import com.pelvaro.client.module.CanLoadDetail;
import com.pelvaro.client.module.ModuleWrapException;
import com.pelvaro.client.module.ModuleSink;
import com.pelvaro.client.module.SettingsWriter;
import com.pelvaro.client.module.TransportListener;
import com.pelvaro.client.module.ConnectionModule;
import com.pelvaro.client.module.FrameBridge;
import com.pelvaro.client.module.StreamBridge;
import com.pelvaro.client.module.SessionModule;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptSelector;
import com.pelvaro.client.module.td.InputEventListener;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.SeamlessEventGenerator;
import com.pelvaro.client.module.vd.UiListenerSink;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.ByteArrayReader;
import com.pelvaro.client.module.wd.FrameDecoder;
import com.pelvaro.client.module.wd.RingBuffer;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.ui.UiEventSink;
import com.pelvaro.client.util.ConnectionException;
import com.pelvaro.client.util.WindowLayout;
import com.pelvaro.client.widgets.CancelableWindow;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

public final class ClientSession implements IcaClientSettingKeys, SessionStateListener, ActionListener {
  // Marker returned for driver names that have to be skipped (compared by reference)
  private static final String EMPTY_STRING = new String();
  // Profile key that maps a driver name to a driver class name
  private static final String driverNameKey = "DriverNameJava";
  // Number of slots added when the virtual driver array has to grow
  private static final int GROWTH_STEP = 10;
  // Class members
  private WinstationDriver winstationDriver;
  private TransportDriver transportDriver;
  private ProtocolDriver[] protocolDrivers;
  private VirtualDriver[] virtualDrivers;
  private SessionModule sessionModule;
  // Number of loaded protocol and virtual drivers
  private int protocolCount;
  private int virtualCount;
  private SessionConnection host;
  // Notifies listeners of changes to session state (e.g. logon complete, disconnect)
  private SessionStateDispatcher stateDispatcher = new SessionStateDispatcher();
  // Notifies listeners of changes to the application display mode
  private DisplayStateNotifier eventDispatcher = new DisplayStateNotifier();
  // Notifies observers of server generated session data
  private ChangeNotifier observable = new ChangeNotifier();
  // Current display mode
  private int state = 0;
  // Set once the session creation has been canceled
  private volatile boolean aborted = false;
  // Whether the session runs in TWI mode
  private boolean twiMode;
  // Screen size used as display size in TWI mode
  private Dimension screenSize = null;
  // Pending flag
  private boolean pendingFlag = false;
  // Dispatcher of HID input for the drivers
  private HidDispatcher hidDispatcher;
  
  // Stuff to inspect dynamically the presence of the Full Client SDK
  // without depending on any SDK classes
  //---------------------------------------------------------------------------------------------
 
  /** class name for each SDK virtual channel */
  private static Class virtualChannelClass; // com.pelvaro.client.sdk.VirtualChannel
  /** constructor of the SDK wrapper driver that takes a VirtualChannel */
  private static Constructor sdkDriverConstructor;
  /** in the SDK wrapper class, the static method to ask to can load a channel or not  */
  private static Method canLoadMethod; // testCanLoad(Object, IcaProfile)
  
  private static boolean canLoadInitialized;
  private static boolean sdkSupported;
  
  /** list of AppLauncher's, highest priority first */
  private Vector appLaunchers = new Vector();
  /** object that will handle the logout if any exists */
  private LogoutRequester logoutRequester;
  /** object that will generate the seamless events thrown by the module */
  private SeamlessEventGenerator seamlessGenerator;
  /** list of UI event handlers */
  private UiEventListeners uiListeners = new UiEventListeners(this);
  /** Specifies how to provide results to the Sdk DisplayQuery calls */
  private DisplayQuery displayQuery;

//---------------------------------------------------------------------------------------------
  
  // Reserved streams can't be used name by sdk drivers.
  private static final String[] RESERVED_STREAM_NAMES = {
    "CTXCAM ", "CTXCDM ", "CTXCLIP", "CTXCTL ", "CTXCPM ",
    "CTXTW  ", "CTXTWI\u0000",  "CTXZLC ", "CTXZLFK"
  };
  
  // Server data from RESYNC Packet

  /** key for the server name from RESYNC packet */
  private static final String SERVER_KEY = "CTXSRVR";
  /** key for the user name from RESYNC packet */
  private static final String USER_KEY = "CTXUSRN";
  /** key for the Domain name from RESYNC packet */
  private static final String DOMAIN_KEY = "CTXDOMN";
  /** hashtable that will contain RESYNC data */
  private Hashtable propertyBlobs = new Hashtable();
  
  /**
   * Constructs the <code>ClientSession</code> for a connection, using the given profile to
   * build all required <code>ModuleDriver</code>s.
   *
   * @param transportName the name of the <code>TransportDriver</code> to use for the connection.
   * @param winstationName the name of the <code>WinstationDriver</code> to use for the session.
   * @param protocolNames an array of names specifying the <code>ProtocolDriver</code>s to use
   * on the connection. Each ProtocolDriver will operate on the data stream on top of the
   * previous ProtocolDriver, in array order to the WinstationDriver.
   * @param channels an array of <code>VirtualChannelParameters</code> objects indicating the
   * <code>VirtualDriver</code>s to be used on this connection.
   * @param module the <code>SessionModule</code> to be associated with this connection.
   * @param profile the profile specifying configuration data for all ModuleDrivers in this
   * session.
   * @param connection a description of the remote host.
   * @param inputListener an <code>InputEventListener</code> passed to the winstation and
   * transport drivers.
   * @exception ConnectionException if a driver specified by name could not be successfully
   * instantiated or configured.
   * @exception SessionAbortedException if session establishment was interrupted by a call to
   * <code>abort()</code>.
   */
  ClientSession(String transportName, String winstationName, String[] protocolNames,
                VirtualChannelParameters[] channels, SessionModule module, IcaProfile profile,
                SessionConnection connection, InputEventListener inputListener)
                throws ConnectionException, SessionAbortedException {
    host = connection;
    CancelableWindow window = host.getWidget();
    if(window != null) {
      window.setTitle(LocaleResources.engineStrings.getString("ENG_CONNECTION_IN_PROGRESS"));
      window.addListener(this);
      window.show();
      window.setProgress(1, LocaleResources.engineStrings.getString("ENG_PROGRESS_BUILDING"));
    }
    initSdkReflection();

    try {
      createDrivers(transportName, winstationName, protocolNames, channels, profile, inputListener);
      sessionModule = module;
    } catch(ConnectionException exception) {
      dismissProgress();
      throw exception;
    } catch(SessionAbortedException exception) {
      dismissProgress();
      throw exception;
    }
    
    // Register this object as a initial listener so that we can catch the "logged on" state
    addStateListener(this);    
    // Initialize the first display state from the UI configuration
    setState(host.uiAdapter.getConfiguration());
    // Register this object as a initial listener so that we can catch the "logged on" state
    addStateListener(this);    
    
    twiMode = ClientFlags.isTwiEnabled() && profile.getBoolean("TWIMode", false);
    if(twiMode) {    
      Rectangle screen = WindowLayout.getBounds();
      screenSize = new Dimension(screen.width, screen.height);      
    }
  }

//---------------------------------------------------------------------------------------------  

  private void initSdkReflection() {
    if(!canLoadInitialized) { 
      try {
        virtualChannelClass = Class.forName("com.pelvaro.client.sdk.VirtualChannel");
        Class validatorClass = Class.forName("com.pelvaro.client.sdkimpl.a"); 
        // Constructor of the SDK wrapper driver taking a VirtualChannel
        Constructor constructor = 
              validatorClass.getConstructor(new Class[] { virtualChannelClass });
        sdkDriverConstructor = constructor;
        // We cache the static "testCanLoad(Object, IcaProfile)" method
        // to validate if we can load the channel.
        Method method = 
            validatorClass.getMethod("testCanLoad",
                new Class[] { Object.class, IcaProfile.class });
        canLoadMethod = method;
        // The SDK is ready to be used
        sdkSupported = true;
      } catch (ClassNotFoundException | NoSuchMethodException | 
        NoSuchMethodError | ClassFormatError exception) {
        // The SDK is not present or supported
      } finally {
        canLoadInitialized = true;
      }
    }  
  }

//---------------------------------------------------------------------------------------------  
  
  private void dismissProgress() {
    CancelableWindow window = host.getWidget();
    if(window != null) {
      window.close();
    }
  }

  /**
   * Calls the instantiation and configuration code to match what was specified to the
   * ClientSession constructor. Wires up all the ModuleDriver listeners and references.
   *
   * @param transportName name of the transport driver to use in the stream.
   * @param winstationName name of the winstation driver to use in the session.
   * @param protocolNames array of <code>ProtocolDriver</code> names, in order, to use in
   * this session.
   * @param channels Array of <code>VirtualChannelParameters</code> objects indicating which
   * <code>VirtualDriver</code>s are desired in this session.
   * @param profile the profile which contains settings information for every driver on the stream.
   * @exception ConnectionException if a driver could not be created or configured.
   * @exception SessionAbortedException if session creation was canceled.
   * @see #loadWinstationDriver(String, IcaProfile, InputEventListener)
   * @see #loadTransportDriver(String, IcaProfile, InputEventListener)
   * @see #loadProtocolDriver(String, IcaProfile)
   * @see #loadVirtualDriver(String, IcaProfile, WinstationDriver)
   */
  private void createDrivers(String transportName, String winstationName,
                             String[] protocolNames, VirtualChannelParameters[] channels,
                             IcaProfile profile, InputEventListener inputListener)
                             throws ConnectionException, SessionAbortedException {
    int index;    // For iteration between the arrays
    int proIndex;

    // Checkpoint here to avoid wasting CPU time loading/configuring modules
    if(aborted) {
      throw new SessionAbortedException();
    }
    
    // Try to load the winstation driver
    String winstationClass = resolveDriverClass(winstationName, profile);
    try {
      winstationDriver = loadWinstationDriver(winstationClass, profile, inputListener);
    } catch (DriverLoadException exception) {
      String msg = "Couldn't create the WinstationDriver (" + winstationClass + ")";
      throw new SessionErrorBase(msg, exception, "EXC_FATAL_STACK");
    }

    // Checkpoint between driver loads
    if(aborted) {
      throw new SessionAbortedException();
    }
    
    // Try to load the transport driver
    String transportClass = resolveDriverClass(transportName, profile);
    try {
      transportDriver = loadTransportDriver(transportClass, profile, inputListener);
    } catch (DriverLoadException exception) {
      String msg = "Couldn't create the TransportDriver (" + transportClass + ")";
      throw new SessionErrorBase(msg, exception, "EXC_FATAL_STACK");
    }
    
    // Checkpoint between driver loads
    if(aborted) {
      throw new SessionAbortedException();
    }
    
    // Loop to load the driver instances of this type that are needed
    protocolCount = protocolNames.length;
    protocolDrivers = new ProtocolDriver[protocolCount];
    index = 0;
    proIndex = 0;
    int end = protocolCount;
    while(index < end) {
      // Try to translate the string of the protocol driver to one known class (if so)
      String driverClass = resolveDriverClass(protocolNames[index], profile);

      // Protocol names that resolve to the empty marker are skipped
      if(driverClass == EMPTY_STRING) {
        proIndex--;
        protocolCount--;
      }
      else {
        // Try to load the class (if so)
        try {
          protocolDrivers[proIndex] = loadProtocolDriver(driverClass, profile);
          if(protocolDrivers[proIndex] == null) {
            proIndex--;
            protocolCount--;
          }
        } catch (DriverLoadException exception) {
          String baseCode = "EXC_FATAL_STACK";
          String classname = "com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver";
          if (driverClass.equals(classname)) {
            baseCode = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
          }
          String msg = "Couldn't create a necessary ProtocolDriver ("+driverClass+")";
          throw new SessionErrorBase(msg, exception, baseCode);
        }
      }
      
      // Checkpoint between driver loads
      if(aborted) {
        throw new SessionAbortedException();
      }
      index++;
      proIndex++;
    }
    
    // Loop to load the driver instances of this type that are needed
    index = 0;
    proIndex = 0;
    virtualCount = channels.length;
    virtualDrivers = new VirtualDriver[virtualCount];
    end = virtualCount;
    while(index < end) {
      // Try to translate the string of the virtual channel to one known class (if so)
      String driverClass = resolveDriverClass(channels[index].name, profile);
      
      // Try to load the virtual channel (if so)
      try {
        virtualDrivers[proIndex] = loadVirtualDriver(driverClass, profile, winstationDriver);
        if(virtualDrivers[proIndex] == null) {
          proIndex--;
          virtualCount--;
        }
      } catch (DriverLoadException exception) {
        if(channels[index].required) {
          throw new SessionErrorBase("Couldn't create a necessary VirtualDriver ("+driverClass+")", exception, "EXC_FATAL_STACK");
        }
        // Remove the virtual channel that is not loaded
        proIndex--;
        virtualCount--;
      }
      // Checkpoint between driver loads
      if(aborted) {
        throw new SessionAbortedException();
      }
      index++;
      proIndex++;
    }
    
    // Load and register the dependencies declared by the virtual drivers
    try {
      wireVirtualDriverDependencies(profile);
    } catch (DriverLoadException exception) {
      // Consume the exception
    }
    
    // Attach each protocol driver to the one next to it, feeding data down the stream
    SettingsWriter writer = transportDriver;    // First one connects to the TransportDriver
    for(int i = 0; i < protocolCount; i++) {
      chainToModule(writer, protocolDrivers[i]);
      writer = protocolDrivers[i];
    }
    
    // Attach the last writer of the chain to the WinstationDriver
    wireWinstation(writer, winstationDriver);
    
    // Attach each protocol driver to the one previous to it, to handle returning data
    ConnectionModule module = transportDriver;
    for(int i = 0; i < protocolCount; i++) {
      linkModules(protocolDrivers[i], module);
      module = protocolDrivers[i];
    }
    
    // Connect the WinstationDriver to the last module of the reverse chain
    wireTransport(module, winstationDriver);

    // Assign the TransportDriver to the WinstationDriver
    winstationDriver.setTransport(transportDriver);
    
    // Register the modules that provide session services
    registerModuleListeners();
    
    // Checkpoint after all drivers have been loaded but before the initial connection is
    // established
    if(aborted) {
      throw new SessionAbortedException();
    }
  }

  //---------------------------------------------------------------------------------------------

  /**
   * @param driverName Name of the module to resolve to Class name
   * @return Name of the driver class, or null if it could not be resolved
   */
  private String resolveDriverClass(String driverName, IcaProfile profile) {
    // Eliminate any whitespace, which might cause trouble on the other end
    driverName = driverName.trim();

    // The profile may map the driver name to a class name
    String driverClass = profile.getValue("global", driverName, driverNameKey, null);    
    
    if(driverClass == null) {      
      driverClass = mapDriverAlias(driverName, profile);
    }
    return driverClass;
  }

//---------------------------------------------------------------------------------------------

  /**
   * Auxillary method, used to mapping the driver names to class names
   * @param driverName Name of the driver module to resolve
   * @return Resolved class name, or null for unknown names
   */
  private String mapDriverAlias(String driverName, IcaProfile profile) {
    String driverClass;
    if ("ICA 3.0".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver";
    } else if ("TCP/IP".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.td.tcp.TCPTransportDriver";
    } else if ("RFrame".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver";
    } else if ("Audio".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.audio.AudioVirtualDriver";
    } else if ("CDM".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";
    } else if ("Clipboard".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver";
    } else if ("ClientPrinter".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.printer.PrinterVirtualDriver";
    } else if ("Thinwire3.0".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
    } else if ("TWI".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.twi.TWIVirtualDriver";
    } else if ("ZLC".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.zl.ZLVirtualDriver";
    } else if ("ZLFont".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver";
    } else if ("Encrypt".equals(driverName)) {
      driverClass = encryptProtocolDriverClass(profile);
    } else if ("CTL".equals(driverName)) {
      driverClass = "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver";
    } else {
      driverClass = null;
    }      
    return driverClass;
  }

//---------------------------------------------------------------------------------------------

  /**
   * @param profile IcaProfile with the properties of the session
   * @return driver name of the encryption protocol driver according to the level of encryption,
   * or the empty marker if no encryption is used
   */
  private String encryptProtocolDriverClass(IcaProfile profile) {
    if (EncryptSelector.getLevel(profile) != 0) {
      return new StringBuffer("com.pelvaro.client.module.")
              .append(EncryptSelector.getDriverSuffix(profile)).toString(); 
    }
    else {
      return EMPTY_STRING;
    }
  }

//---------------------------------------------------------------------------------------------
  
  /** Attaches the listener to the given writer. */
  private static final void chainToModule(SettingsWriter writer, TransportListener listener) {
    writer.attachListener(listener);
  }

  /** Sets the downstream module of the given sink. */
  private static final void linkModules(ModuleSink sink, ConnectionModule module) {
    sink.setDownstream(module);
  }

  /** Connects the last writer of the chain to the WinstationDriver. */
  private static final void wireWinstation(SettingsWriter writer, WinstationDriver driver) {    
    ByteArrayReader reader = new ByteArrayReader();
    FrameDecoder decoder = new FrameDecoder(driver);
    FrameBridge bridge = new FrameBridge();
    // The bridge listens to the writer and hands its data to the decoder,
    // which passes the decoded data to the reader
    writer.attachListener(bridge);
    bridge.setDecoder(decoder);
    decoder.setSink(reader);
    driver.setReader(reader);
    driver.setBridge(bridge);
  }

  /** Connects the WinstationDriver to the last module of the reverse chain. */
  private static final void wireTransport(ConnectionModule module, WinstationDriver driver) {
    StreamBridge bridge = new StreamBridge();
    
    // 'module' is the last ProtocolDriver, or the TransportDriver if there is none
    bridge.attach(module);
    driver.setConnectionModule((ConnectionModule)bridge);
    driver.setStreamBridge(bridge);
  }

  /**
   * Loads the given <code>WinstationDriver</code> name, creates and configures
   * it.
   *
   * @param name name of the WinstationDriver class to instantiate.
   * @param profile the IcaProfile to use to configure the WinstationDriver.
   * @return the newly created and configured <code>WinstationDriver</code>.
   * @exception DriverLoadException if the <code>WinstationDriver</code> cannot
   * be created or configured.
   */
  private WinstationDriver loadWinstationDriver(String name, IcaProfile profile,
                                                InputEventListener inputListener)
                                                throws DriverLoadException,
                                                              ModuleException,
                                                              SessionConnectionException {
    ModuleDriver driver = instantiateDriver(name, profile);
    try {
      WinstationDriver winstationDriver = (WinstationDriver)driver;
      winstationDriver.setSession(this);
      winstationDriver.setConnection(host);
      winstationDriver.setInputListener(inputListener);
      return winstationDriver;
    } catch(ClassCastException exception) {
      throw new DriverLoadException(exception);
    }
  }

  /**
   * Loads the given <code>TransportDriver</code> name, creates and configures
   * it.
   *
   * @param name name of the TransportDriver class to instantiate.
   * @param profile the IcaProfile to use to configure the TransportDriver.
   * @return the newly created and configured <code>TransportDriver</code>.
   * @exception DriverLoadException if the <code>TransportDriver</code> cannot
   * be created or configured.
   */
  private TransportDriver loadTransportDriver(String name, IcaProfile profile,
                                              InputEventListener inputListener)
                                              throws DriverLoadException,
                                                            ModuleException,
                                                            SessionConnectionException {
    ModuleDriver driver = instantiateDriver(name, profile);
    try {
      TransportDriver transportDriver = (TransportDriver)driver;
      transportDriver.setListener(host.getIpResolver());
      transportDriver.setInputListener(inputListener);
      transportDriver.setStateListener(stateDispatcher);
      return transportDriver;
    } catch(ClassCastException exception) {
      throw new DriverLoadException(exception);
    }
  }

  /**
   * Loads the given <code>ProtocolDriver</code> name, creates and configures it.
   *
   * @param name name of the ProtocolDriver class to instantiate.
   * @param profile the IcaProfile to use to configure the ProtocolDriver.
   * @return the newly created and configured <code>ProtocolDriver</code>.
   * @exception DriverLoadException if the <code>ProtocolDriver</code> cannot be created or
   * configured.
   */
  private ProtocolDriver loadProtocolDriver(String name, IcaProfile profile)
                                            throws DriverLoadException,
                                                          ModuleException,
                                                          SessionConnectionException {
    ModuleDriver driver = instantiateDriver(name, profile);
    if(null != driver) {
      try {
        return (ProtocolDriver)driver;
      } catch(ClassCastException exception) {
        throw new DriverLoadException(exception);
      }
    } else {
      return null;
    }
  }

  /**
   * Loads the given <code>VirtualDriver</code> name, creates and configures it.
   *
   * @param name name of the VirtualDriver class to instantiate.
   * @param profile the IcaProfile to use to configure the VirtualDriver.
   * @return the newly created and configured <code>VirtualDriver</code>, or null if it
   * should not be loaded.
   * @exception DriverLoadException if the <code>VirtualDriver</code> cannot be created or
   * configured.
   */
  private VirtualDriver loadVirtualDriver(String name, IcaProfile profile,
                                          WinstationDriver winstationDriver)
                                          throws DriverLoadException,
                                                        ModuleException,
                                                        SessionConnectionException {
    ModuleDriver driver = instantiateDriver(name, profile);
    if(null == driver) {
      return null;
    }
    try {
      VirtualDriver virtualDriver = (VirtualDriver)driver;
      virtualDriver.setStateDispatcher(stateDispatcher);
      virtualDriver.setSession(this);
      virtualDriver.setConnection(host);
      return virtualDriver;
    } catch(ClassCastException exception) {
      throw new DriverLoadException(exception);
    } catch (RuntimeException e) {
      throw new DriverLoadException(e);
    }
  }

  private ModuleDriver instantiateDriver(String classname, IcaProfile profile)
                                         throws DriverLoadException,
                                                       ModuleException,
                                                       SessionConnectionException {
    if(!canLoadDriver(classname, profile)) {
      return null;
    }
    
    ModuleDriver driver;
    try {
      driver = newDriverInstance(Class.forName(classname));
    } catch(ClassNotFoundException exception) {
      throw new DriverLoadException(exception);
    } catch(ClassFormatError exception) {
      throw new DriverLoadException(exception);
    }

    try {
      driver.configure(profile);
    } catch (RuntimeException e) {
      throw new ModuleWrapException(e, driver);
    }
    return driver;
  }
  
  private static boolean canLoadDriver(String classname, IcaProfile profile) throws DriverLoadException,
                                                                                  SessionConnectionException {
    String packageName = classname.substring(0,classname.lastIndexOf("."));

    if(packageName == null || packageName.length() == 0)  {
      throw new DriverLoadException(classname);
    }
    String fullName = packageName + ".CanLoad";
    try {
      Object loader = Class.forName(fullName).newInstance();
      if(loader instanceof CanLoadChecker) {
        // Correct API
        CanLoadChecker checker = (CanLoadChecker)loader;
        if(!checker.canLoad(profile)) return false;
        if(!checker.isLoadable()) {
          if(checker instanceof CanLoadDetail) {
            String msg = ((CanLoadDetail)checker).getMessage();
            if(msg != null) {
              throw new SessionConnectionException(msg);
            }
          }
          throw new DriverLoadException(classname);
        }
      } else {
        // Backward compatible check
        if(sdkSupported) {
          // The channel is from an SDK do the checking with reflection because the SDK may be not present
          Boolean canLoad = (Boolean)canLoadMethod.invoke(null, new Object[] { loader, profile });
          if(canLoad == null || canLoad.booleanValue() == false) {
            if(canLoad == null) {
              return false;
            } 
            throw new DriverLoadException(classname);
          }
        } else {
          throw new DriverLoadException(classname);
        }
      }
    } catch(SessionConnectionException exception) {
      throw exception;
    } catch(Exception exception) {
      throw new DriverLoadException(exception);
    } catch(ClassFormatError exception) {
      throw new DriverLoadException(exception);
    }
    return true;
  }
  
  private ModuleDriver newDriverInstance(Class clas) throws DriverLoadException {
    try {
      Object driver = clas.newInstance();
      
      if(sdkSupported && virtualChannelClass.isInstance(driver)) {
        // Need to check if this is one of the restricted stream names
        VirtualDriver virtualDriver = (VirtualDriver)sdkDriverConstructor.newInstance(new Object[] {driver});
        String streamName = virtualDriver.getStreamName();
        for(int i = 0; i < RESERVED_STREAM_NAMES.length; i++) {
          if(streamName.equals(RESERVED_STREAM_NAMES[i])) {
            throw new DriverLoadException("SDK virtual driver attempting to use illegal " +
                                          "stream name (" + streamName + ")");
          }
        }
        
        return virtualDriver;
      }
      return (ModuleDriver)driver;
    } catch(ClassCastException exception) {
      throw new DriverLoadException(exception);
    } catch(IllegalArgumentException exception) {
      throw new DriverLoadException(exception);
    } catch(IllegalAccessException exception) {
      throw new DriverLoadException(exception);
    } catch(InstantiationException exception) {
      throw new DriverLoadException(exception);
    } catch(InvocationTargetException exception) {
      throw new DriverLoadException(exception);
    }
  }
  
  // Look at the dependencies listed in each VirtualDriver and construct them if they're not
  // already in the drivers list
  private void wireVirtualDriverDependencies(IcaProfile profile) throws DriverLoadException,
                                                                        ModuleException,
                                                                        SessionConnectionException {
    Hashtable list = new Hashtable(virtualCount);
    VirtualDriver driver;
    // Get a hashtable of this session's drivers
    for(int i = 0; i < virtualCount; i++) {
      driver = virtualDrivers[i];
      list.put(driver.getClass().getName(), driver);
    }
    // Go through each Driver's dependency list, creating/storing any necessary objects not
    // already stored and registering the dependencies
    for(int i = 0; i < virtualCount; i++) {
      driver = virtualDrivers[i];
      String [] depends = driver.getDependencies();
      for(int j = 0; j < depends.length; j++) {
        String depend = depends[j];
        VirtualDriver dependDriver = (VirtualDriver)list.get(depend);
        if(dependDriver == null) {
          // Load it up!
          dependDriver = loadVirtualDriver(depend, profile, winstationDriver);
          if(dependDriver == null) {
            throw new DriverLoadException(depend);
          }
          // Grow the array if necessary
          if(virtualDrivers.length <= virtualCount) {
            VirtualDriver [] newDrivers = new VirtualDriver[virtualCount + GROWTH_STEP];
            System.arraycopy(virtualDrivers, 0, newDrivers, 0, virtualCount);
            virtualDrivers = newDrivers;
          }
          virtualDrivers[virtualCount] = dependDriver;
          virtualCount++;
          // Store it in the hashtable too
          list.put(dependDriver.getClass().getName(), dependDriver);
        }
        // Now register the dependency on the current driver in any case
        driver.addDependency(dependDriver);
      }
    }
  }

  /**
   * Returns an array of <code>ModuleComponent</code>s for this session.
   *
   * @return array of all <code>ModuleComponent</code>s used this session, not
   * including the <code>ClientSession</code>.
   */
  public ModuleComponent[] getModules() {
    ModuleComponent components[] = new ModuleComponent[2 + protocolCount + virtualCount + 1];
    components[0] = winstationDriver;
    components[1] = transportDriver;
    System.arraycopy(protocolDrivers, 0, components, 2, protocolCount);
    System.arraycopy(virtualDrivers, 0, components, 2 + protocolCount, virtualCount);
    components[2 + protocolCount + virtualCount] = sessionModule;
    return components;
  }

  /**
   * Causes all <code>ProtocolDriver</code>s to enter a paused state.
   */
  public void pauseProtocolDrivers() {
    for(int i = 0; i < protocolCount; i++) {
      protocolDrivers[i].pause();
    }
  }

  /**
   * Causes all paused <code>ProtocolDriver</code>s to resume.
   */
  public void resumeProtocolDrivers() {
    for(int i = 0; i < protocolCount; i++) {
      protocolDrivers[i].setPaused(true);
    }
  }

  /** Starts module drivers. */
  public synchronized void start() throws SessionAbortedException {
    CancelableWindow window = host.getWidget();
    if(aborted) {
      throw new SessionAbortedException();
    }
    transportDriver.setProgressMonitor(window);
    if(window != null) {
      window.setProgress(5, LocaleResources.engineStrings.getString("ENG_PROGRESS_STARTING"));
    }
    for(int i = 0; i <virtualCount; i++) {
      virtualDrivers[i].start();
    }
    transportDriver.start();
    AppletRegistry.register(this);
  }

  public void release() {
    AppletRegistry.register(this, 0);
  }

  /**
   * Called by module driver to notify of an unrecoverable error.
   *
   * @param exception The exception that caused the error.
   */
  public void reportError(Throwable exception) {
    host.uiNotifier.reportError(exception);
  }
  
  public void reportWarning(Throwable exception) {
    host.uiNotifier.reportError(exception, true);
  }

  /**
   * Adds a listener to be notified when the session state changes.  The
   * current state can be determined with {@link
   * SessionStateDispatcher#getState()}.
   *
   * @param listener listener to add
   */
  void addStateListener(SessionStateListener listener) {
    stateDispatcher.addListener(listener);
  }

  /**
   * Removes a SessionStateListener.  If the listener was not present, this
   * does nothing.
   *
   * @param listener listener to remove
   */
  void removeStateListener(SessionStateListener listener) {
    stateDispatcher.removeListener(listener);
  }

  /**
   * Cancels the session creation and terminates the connection if the
   * transport is already connected.
   */
  synchronized void abort() {
    aborted = true;
    // If we've started connecting, we should kill the connection completely
    if(transportDriver != null && transportDriver.isConnected()) {
      winstationDriver.terminate(null);
    }
  }

  /**
   * Connects the given HIDDispatcher to this object.
   *
   * @param hid dispatcher to attach to this session.
   */
  void attachHidDispatcher(HidDispatcher hid) {
    if(hidDispatcher != null) {
      throw new IllegalStateException("HIDDispatcher already exists");
    }
    hidDispatcher = hid;
    // Hook up the virtual drivers to the new dispatcher
    for(int i = 0; i < virtualDrivers.length; i++) {
      VirtualDriver driver = virtualDrivers[i];
      if(driver != null) {
        driver.setHidDispatcher(hid);
      }
    }
    winstationDriver.setInputDevice(hidDispatcher);
  }

  /** Disconnects the current HidDispatcher from this object, if any. */
  void detachHidDispatcher() {
    // Save to repeatedly call
    if (hidDispatcher == null) {
      return ;
    }
    hidDispatcher.shutdown();
    hidDispatcher = null;
  }

  /**
   * Returns an HidDispatcher associated with this session's WinstationDriver.
   *
   * @return HIDDispatcher associated with this session, if any, or null if no
   * HID events can be handled.
   */
  public HidDispatcher getHidDispatcher() {
    return hidDispatcher;
  }

  /**
   * Returns the WinstationDriver associated with this session.
   *
   * @return WinstationDriver associated with this session.
   */
  public WinstationDriver getWinstationDriver() {
    return winstationDriver;
  }

  public RingBuffer openChannel(String channelName, int flags) {
    return winstationDriver.openChannel(channelName, flags);
  }

//------------------------------------------------------------  
// methods related with VirtualDriver's
//------------------------------------------------------------  

  /**
   * Once we have instantiated all the VirtualDrivers we need to register their event handlers
   * so they can be notified of UI events below
   */
  private void registerModuleListeners() {
    ModuleComponent [] components = getModules();
    for(int i = 0; i < components.length; i++) {
      ModuleComponent component = components[i];
      if(component instanceof AppLauncher) {
        insertAppLauncher((AppLauncher)component);
      }
      if(component instanceof SeamlessEventGenerator) {
        setSeamlessGenerator((SeamlessEventGenerator)component);
      }
      if(component instanceof UiListenerSink) {
          ((UiListenerSink)component).setUiListeners(uiListeners);
      }
      if(component instanceof DisplayQuery) {
        setDisplayQuery((DisplayQuery)component);
      }
      if(component instanceof LogoutRequester) {
        setLogoutRequester((LogoutRequester)component);
      }
    }
  }
  
//-----------------------------------------------  
// Seamless support methods
//-----------------------------------------------  
  
  /**
   * Called to tell the session that somebody implements the SeamlessEventGenerator interface.
   * There can only be one so if there already is one we throw the exception.
   */
  private void setSeamlessGenerator(SeamlessEventGenerator generator) {
    if(seamlessGenerator == null) {
      seamlessGenerator = generator;
    } else {
      throw new IllegalStateException("Already have a SeamlessEventGenerator");
    }
  }

  /**
   * Registers a listener to receive seamless events
   */
  void addSeamlessListener(SeamlessListener listener) {
    if(seamlessGenerator != null) {
      seamlessGenerator.addListener(listener);
    }
  }

  /**
   * Removes the specified listener.
   */
  void removeSeamlessListener(SeamlessListener listener) {
    if(seamlessGenerator != null) {
      seamlessGenerator.removeListener(listener);
    }
  }

  /**
   * Adds the given module to the list of all AppLaunchers by priority order.
   *
   * @param launcher AppLauncher module to add
   */
  private void insertAppLauncher(AppLauncher launcher) {
    int launchPriority = launcher.getPriority();
    int index;
    for(index = 0; index < appLaunchers.size(); ++index) {
      if(((AppLauncher)appLaunchers.elementAt(index)).getPriority() < launchPriority) {
        break;
      }
    }
    appLaunchers.insertElementAt(launcher, index);
  }

  /**
   * Tells the VC that somebody wants it to do an Application Launch.
   *
   * The launchers are tried highest priority first. As soon as a launcher claims the
   * launch, the loop stops. If there is no launcher an exception is thrown.
   *
   * @param appName Name of the application to launch
   * @param cwd Current working directory to use for the launch
   * @param strings Various Session strings
   * @exception AppLauncherException if we have no launcher to handle it
   */
  public void launchApp(String appName, String cwd, SessionCodes strings) throws AppLauncherException {
    if(appLaunchers.size() > 0) {
      for(int i = 0; i < appLaunchers.size(); i++) {
        if(((AppLauncher)appLaunchers.elementAt(i)).launch(appName, cwd, strings)) {
          break;
        }
      }
    } else {
      throw new AppLauncherException("No AppLauncher available");
    }
  }

  /**
   * Wire in the object that will handle the logout for us.
   */
  private void setLogoutRequester(LogoutRequester requester) {
    logoutRequester = requester;
  }

  /**
   * Tells the VC that somebody wants to do a Logout Application.
   *
   * @exception AppLauncherException if we have no logout channel
   */
  public void logout() throws AppLauncherException {
    if(logoutRequester != null) {
      logoutRequester.logout();
    } else {
      throw new AppLauncherException("No LogoutRequester available");
    }
  }
  
  /**
   * Queries the transport driver's status flag.
   *
   * @return the flag reported by the transport driver
   */
  public boolean isTransportConnected() {
    return transportDriver.isCompressed();
  }
  
  /**
   * Queries the transport driver's status value.
   *
   * @return the value reported by the transport driver
   */
  public int getTransportStatus() {
    return transportDriver.getEncryptionFlags();
  }

  /**
   * Attach a sink object to the list of UI listeners.
   *
   * @param sink object to add to the list.
   */
  public void addUiListener(UiEventSink sink) {
    uiListeners.addElement(sink);
  }

  /**
   * Remove a sink object from the list of UI listeners.
   *
   * @param sink object to remove from the list.
   */
  public void removeUiListener(UiEventSink sink) {
    uiListeners.removeElement(sink);
  }

  /**
   * Wires in any component that determines the bit depth of the
   * user interface.  If there is more than one display querier, it is an
   * error here.
   *
   * @param depthDetails Class implementing the DisplayQuery interface
   */
  private void setDisplayQuery(DisplayQuery depthDetails) {
    if(displayQuery == null) {
      displayQuery = depthDetails;
    } else {
      throw new IllegalStateException("Already have a DisplayQuery");
    }
  }

  /**
   * When asked for the display depth, return it, from our DisplayQuery.
   *
   * @return Display Depth in bits per pixel
   */
  public int getDisplayDepth() {
    return displayQuery.getDepth();
  }
  
  /**
   * Returns true if the session is in TWI mode
   */
  public boolean isTwiMode() {
    return twiMode;
  }

  /**
   * Returns the type of display mode this session
   * is currently running in.
   *
   * @return Current display mode.
   */
  public int getState() {
    return state;
  }

  /**
   * Sets the type of display mode this session
   * is currently running in.
   *
   * @param mode Current display mode type.
   */
  public void setState(int mode) {
    // If we try to enter seamless mode (2) without TWI mode, just ignore the call.
    if((mode == 2) && !isTwiMode()) {
      return;
    }
    // If the mode is different, just change it and notify the listeners
    if(mode != state) {
      state = mode;
      eventDispatcher.dispatch(new DisplayStateEvent(this, state));
    }
  }
  
  /**
   * Toggles the type of display mode this session
   * is currently running between modes 1 and 2; any other mode becomes 0.
   */
  public void toggleMode() {
    int newState = 0;
    switch(state) {
      case 1:
        newState = 2;
        break;
      case 2:
        newState = 1;
        break;
    }
    setState(newState);
  }

  /**
   * Waits for logon complete to notify that session is ready
   */
  public void onSessionStateChanged(SessionState e) {
    if(e.getCode() == 3) {
      int state;
      if(isTwiMode()) {
        state = 2;
      } else {
        state = 1;
      }
      setState(state);      
    }
  }

  /**
   * Adds a listener to be notified when the display mode is changed.
   */
  public void addEventListener(DisplayStateListener listener) {
    eventDispatcher.addListener(listener);
  }
  
  /**
   * Removes a DisplayStateListener.
   */
  public void removeEventListener(DisplayStateListener listener) {
    eventDispatcher.removeListener(listener);
  }
  
  /**
   * Returns the actual dimention of the 'virtual desktop' on wich the application is running.
   *
   * @return the actual desktop dimension.
   */
  public Dimension getFullSize() {
    return host.uiAdapter.getFullSize();
  }
  
  /**
   * Returns the current window size on wich the application is running.
   *
   * @return current application window size.
   */
  public Dimension getWindowSize() {
    return host.uiAdapter.getWindowSize();
  }
  
  /**
   * Returns the current application display size
   *
   * @return current display size.
   */
  public Dimension getDisplaySize() {
    return isTwiMode() ? screenSize : host.uiAdapter.getDisplaySize();
  }
  
  /**
   * Adds an Observer that is notified when the server name is received
   */
  void addObserver(Observer o) {
   observable.addObserver(o);
  }
  
  /**
   * Removes an Observer
   */
  void removeObserver(Observer o) {
    observable.deleteObserver(o);
  }
  
  /**
   * Stores a property of the RESYNC packet in the session.
   */
  public void putProperty(String key, byte[] data) {
    propertyBlobs.put(key, data);
    if(key.equals(SERVER_KEY)) {
      observable.notifyChanged();
    }
  }
  
  /**
   * Return the user name that is contained in the RESYNC packet
   *
   * @return the user name that is contained in the RESYNC packet
   */
  public String getUserName() {
    return getProperty(USER_KEY);
  }
  
  /**
   * Return the domain name that is contained in the RESYNC packet
   *
   * @return the domain name that is contained in the RESYNC packet
   */
  public String getDomainName() {
    return getProperty(DOMAIN_KEY);
  }
  
  /**
   * Return the server name that is contained in the RESYNC packet
   *
   * @return the server name that is contained in the RESYNC packet
   */
  public String getServerName() {
    return getProperty(SERVER_KEY);
  }
  
  /**
   * Returns a string for a given key from the RESYNC packet
   *
   * @param key The key
   * @return the string that corresponds to the key
   *         , or <I>null</I> if the key isn't in the packet
   */
  private String getProperty(String key) {
    byte[] data = (byte[])propertyBlobs.get(key);
    if(data == null) {
      return null;
    }
    // We need to find the \0 in the byte[] 
    for(int i = 0; i < data.length; i++) {
      if(data[i] == 0) {
        return decodeString(data, 0, i);
      }
    }
    return decodeString(data, 0, data.length);
  }
  
  /**
   * Set the pending flag
   */
  public void setPending() {
    pendingFlag = true;
  }

  /**
   * Checks to see if the pending flag is on
   */
  public boolean isPending() {
    return pendingFlag;
  }

  /**
   * Method for decoding strings that are in RESYNC PACKET
   *
   * @param buffer The data buffer
   * @param offset The offset in the buffer
   * @param length the number of bytes to decode from the buffer
   * @return The string
   */
  private String decodeString(byte[] buffer, int offset, int length) {
    try {
      String encoding = winstationDriver.getCharset();
      return new String(buffer, offset, length, encoding);
    } catch(UnsupportedEncodingException ex) {
      // Fall back to the default charset
    }
    return new String(buffer, offset, length);
  }
  
  // Cancel action of the progress window.
  public void actionPerformed(ActionEvent ev) {
    abort();
  }  
}
