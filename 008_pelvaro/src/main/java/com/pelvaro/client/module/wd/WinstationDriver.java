/*
 * Base for a session driver that multiplexes up to 32 numbered virtual channels, each backed by a
 * RingBuffer created on demand, and routes errors to the session, error handler and transport.
 * openChannel maps a name to a slot through allocateChannel, which relies on the parallel arrays a
 * subclass returns from getChannelNameTable and getChannelIds. The same slot table feeds the
 * channel list that serialize writes at the end of the client description packet. handleError is
 * the teardown path: it reports the error, drops status listeners, closes every channel so blocked
 * readers end with EOFException, then closes the session.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.ActiveClientTracker;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.ErrorReporter;
import com.pelvaro.client.module.ModuleEvent;
import com.pelvaro.client.module.ModuleHandler;
import com.pelvaro.client.module.ModuleInterface;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.TransportException;
import com.pelvaro.client.module.vd.VirtualChannelException;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionHandler;
import com.pelvaro.client.util.FatalException;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.TaggedObject;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Abstract class for WFC WinstationDrivers
 */
public abstract class WinstationDriver implements ClientConstants, 
                                                  ModuleHandler,
                                                  ModuleInterface,
                                                  DriverListener, KeyListener {
  /**
   * Number of channel slots; sizes the name, buffer and bit-set tables, and the free-slot search
   * covers ids 0 to 31.
   */
  public final static int CHANNEL_CAPACITY = 32;

  /**
   * Width in bytes of each channel name field that serialize writes, followed by a zero byte.
   */
  public final static int NAME_LENGTH = 7;
  /**
   * Returned by allocateChannel when no slot is found; openChannel then returns null.
   */
  public final static int NO_CHANNEL = -1;

  public static final int FLAG_BIT_1 = 1;
  public static final int FLAG_BIT_2 = 2;
  public static final int FLAG_BIT_4 = 4;
  public static final int FLAG_BIT_8 = 8;
  public static final int FLAG_BIT_16 = 16;
  public static final int FLAG_BIT_32 = 32;
  public static final int FLAG_BIT_64 = 64;
  public static final int FLAG_BIT_128 = 128;

  public static final int VALUE_42 = 42;
  public static final int VALUE_84 = 84;
  
  /**
   * Bits combined into the flag word written by serialize.
   */
  private static final int PRIVATE_BIT_1 = 1;
  private static final int PRIVATE_BIT_2 = 2;
  private static final int PRIVATE_BIT_4 = 4;
  private static final int PRIVATE_BIT_8 = 8;
  private static final int PRIVATE_BIT_16 = 16;

  
  protected Session            session;
  protected InputHandler       output;
  protected ErrorHandler       errorHandler;
  protected SessionHandler     sessionHandler;
  protected boolean            persistent = false;
  protected boolean            running = false;
  protected TdModuleListener   transport = null; 
  
  /**
   * StatusListener objects; set to null by handleError.
   */
  private   Vector             listeners;
  private   BitSet             allocated;
  /**
   * Slots listed by getChannelIds; the free-slot search skips them, so only their table names can
   * take them.
   */
  private   BitSet             reserved;
  /**
   * Name per slot, null for an unused slot.
   */
  private   String[]           channelNames;
  /**
   * RingBuffer per slot, created by openChannel and cleared by handleError.
   */
  private   RingBuffer[]       channels;    
  
  public WinstationDriver() {
    listeners = new Vector();
    
    allocated = new BitSet(CHANNEL_CAPACITY);
    reserved = new BitSet(CHANNEL_CAPACITY);
    channelNames = new String[CHANNEL_CAPACITY];
    
    // getChannelIds runs from this constructor, before any subclass field initializer, so an
    // override must not depend on subclass instance fields.
    int[] ids = getChannelIds();
    for (int iLocal=0; iLocal<ids.length; iLocal++) {
      reserved.set(ids[iLocal]);
    }

    channels = new RingBuffer[CHANNEL_CAPACITY];
  }
  
  public final void addListener(StatusListener pListener) {
    listeners.addElement(pListener);
  }
  
  public final void removeListener(StatusListener pListener) {
    listeners.removeElement(pListener);
  }
  
  /**
   * Calls onStatusChanged on each registered listener in the order they were added.
   */
  protected final void notifyListeners(int pEvent) {
    Enumeration listenersLocal = listeners.elements();
    while(listenersLocal.hasMoreElements()) {
      ((StatusListener) listenersLocal.nextElement()).onStatusChanged(pEvent);
    }
  }
  
  /**
   * Returns an (index, name) pair for each named slot in ascending slot order; the Vector pass
   * only serves to learn the array size.
   */
  protected final TaggedObject[] getChannelNames() {
    Vector channelVector = new Vector();
    for (int iLocal=0; iLocal<channelNames.length; iLocal++) {
      String nameLocal = channelNames[iLocal];
      if (nameLocal != null)
        channelVector.addElement(new TaggedObject(iLocal, nameLocal));
    }

    TaggedObject[] namesLocal = new TaggedObject[channelVector.size()];
    int counterLocal = 0;
    Enumeration elementsLocal = channelVector.elements();
    while(elementsLocal.hasMoreElements()) {
      TaggedObject channelLocal = (TaggedObject) elementsLocal.nextElement();
      namesLocal[counterLocal++] = channelLocal;
    }
    
    return namesLocal;
  }
  
  /**
   * Returns null for a slot never opened, and for every slot after handleError.
   */
  public final RingBuffer getChannel(int pID) {
    return channels[pID];
  }

  /**
   * Opening a name that already has a buffer returns that same buffer and ignores pSize; a new
   * buffer needs pSize to be a nonzero power of two or RingBuffer throws IllegalArgumentException.
   */
  public final RingBuffer openChannel(String pName, int pSize) {
    RingBuffer channelLocal = null;
    int iChannel = allocateChannel(pName);
    if (iChannel != NO_CHANNEL) {
      if (channels[iChannel] != null) {
        channelLocal = channels[iChannel];
      }
      else {
        channelLocal = new RingBuffer(iChannel, this, pSize);
        channels[iChannel] = channelLocal;
      }
    }
    
    return channelLocal;
  }
  
  /**
   * Chooses a slot in three steps: a slot already named pName, then the id listed for pName in the
   * subclass table (name at table index 2 with ids[2] 5 gives slot 5), then the lowest slot
   * neither allocated nor reserved. Names are compared with equals, so matching is case-sensitive.
   */
  private int allocateChannel(String pName) {
    // CITODO: track removing channels!    
    for (int iLocal=0; iLocal<CHANNEL_CAPACITY; iLocal++) {
      String nameLocal = channelNames[iLocal];
      if (nameLocal != null && nameLocal.equals(pName))
        return iLocal;
    }
    
    String[] virtualLocal = getChannelNameTable();
    int[] ids = getChannelIds();
    for (int iLocal=0; iLocal<virtualLocal.length; iLocal++) {
      if (pName.equals(virtualLocal[iLocal])) {
        int iSlot = ids[iLocal];
        allocated.set(iSlot);
        channelNames[iSlot] = pName;
        return iSlot;
      }
    }
    
    // Reserved slots are skipped here, so a dynamically named channel never takes an id the name
    // table owns.
    for (int iLocal=0; iLocal<CHANNEL_CAPACITY; iLocal++) {
      if (!allocated.get(iLocal) && !reserved.get(iLocal)) {
        allocated.set(iLocal);
        channelNames[iLocal] = pName;
        return iLocal;
      }
    }
    
    return NO_CHANNEL;
  }
  
  public void applyProfile(IcaProfile pProfile) {
  }
  
  public void onReset() {
  }
  
  public final void onIdle() {
  }
  
  /**
   * The handler hears the error first, then listeners are dropped and channels closed, and the
   * session is closed before the error is routed. With pError null only the closing steps run.
   */
  public void handleError (int pArg, Throwable pError) {
    reportErrorToHandler(pError);
    
    if (listeners != null) {
      listeners.removeAllElements();
      listeners = null;
    }
    
    // Close all channels so that readers waiting
    // for data get an EOF.
    //
    if (channels != null) {
      // handleError(0, null) on a RingBuffer sets its closed flag and wakes all waiting threads,
      // so readers throw EOFException and writers stop waiting. After the loop every slot is null.
      for (int iLocal=0; iLocal<channels.length; iLocal++) {
        RingBuffer channelLocal = channels[iLocal]; 
        if (channelLocal != null)     
          channelLocal.handleError (0, null);
          channels[iLocal] = null;
      }
    }

    // register a session end while the error is handled
    //
    Object sessound = new Object(); 
    // The tracker object is unregistered at the end, passing true when an error was given.
    ActiveClientTracker.register(sessound);
    
    // first mark the session as closed
    //
    sessionHandler.onClose();

    // a transport error goes to the transport, any other error is reported as fatal
    //
    if (pError != null) {
      // A TransportException only triggers onTransportFailure, and only when a transport is set;
      // it never reaches onFatal.
      if (pError instanceof TransportException) {  
        TransportException error = (TransportException) pError;
        if (transport != null) {
          transport.onTransportFailure();
        }
      } else {
        sessionHandler.onFatal(pError);
      }
    }
    ActiveClientTracker.unregister(sessound, pError != null);
  }
  
  public synchronized void reportSessionError(Throwable pError) {
    sessionHandler.onSessionError(pError);
  }
  
  public synchronized void reportErrorToHandler(Throwable pError) {
    errorHandler.reportError(pError);
  }
  
  public InputHandler getInputHandler() {
    return output;
  }
  
  public void setInputHandler(InputHandler pHandler) {
    output = pHandler;
  }
  
  /**
   * A null argument, as passed by RingBuffer.onCloseRequested, prints and reports nothing. A
   * FatalException goes to the error handler; any other error goes to the session as a channel
   * error.
   */
  public void handleChannelError(VirtualChannelException pError) {
    boolean fatal = pError != null && pError instanceof FatalException;
    if (pError != null) {
      System.err.println((fatal ? "Fatal" : "Ignorable") + " error in " + (pError.getSourceName()) + ":");
      pError.getError().printStackTrace(System.err);
    }
        
    // register a session end while the error is handled
    //
    Object sessound = new Object();
    ActiveClientTracker.register(sessound);
    // The finally block unregisters the tracker object even when reporting throws.
    try {
      if (fatal) {     
        reportErrorToHandler(pError);
      }
      else if (pError != null) {
        session.reportChannelError(pError);
      }
    } finally {
      ActiveClientTracker.unregister(sessound, fatal);
    }
   }

  public void setErrorHandler(ErrorHandler pHandler) {    
    errorHandler = pHandler;
  }
  
  public void setSession(Session pSession) {
    session = pSession;
  }

  abstract public void setCursor(Cursor pCursor);
  abstract public String[] getChannelNameTable();
  abstract public int[] getChannelIds();
  abstract public void setChannelOption(int pChannel, int pFlags);
  abstract public void writeChannel(int pChannel, byte[] pData);
  abstract public void writeChannelRange(int pChannel, byte[] pData, int pPosition, int pLength);
  abstract public void acknowledgeChannel(int pChannel, int pLength) throws IOException ;
  abstract public void flushChannel(int pChannel) throws IOException ;
  abstract public void sendChannelMessage(int pChannel, int pCode, int pData);
  
  abstract public int getFrameCount();
  abstract public boolean isInputEnabled();
  abstract public boolean isAudioEnabled();
  abstract public byte[] getRecordData();
  abstract public int getScreenWidth();
  abstract public int getScreenHeight();
  abstract public int getColorDepth();
  abstract public int getKeyboardType();
  abstract public int getKeyboardSubtype();
  abstract public int getOutputCapacity();
  abstract public int getOutputPending();
  abstract public int getFunctionKeys();  
  
  /**
   * Writes, in order: frame count, local date and time, a flag word, record count and record
   * bytes, screen width and height, color depth, keyboard type and subtype, OEM version, function
   * keys, then the channel table.
   */
  public void serialize(PacketWriter pOut) {   
    StringUtil.writeInt(pOut, getFrameCount());
    
    Date dateLocal = new Date();
    Calendar calendarLocal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
    pOut.write((byte) calendarLocal.get(Calendar.DAY_OF_MONTH));
    // Calendar months are zero-based, so January is sent as 1.
    pOut.write((byte) (calendarLocal.get(Calendar.MONTH) + 1));
    StringUtil.writeUnsignedShort(pOut, calendarLocal.get(Calendar.YEAR));
    
    // hour is sent in 24-hour form
    int iTemp = (calendarLocal.get(Calendar.AM_PM) == 0) ? 0 : 12;
    // Example: 3 PM has HOUR 3 and AM_PM 1, so 12 + 3 = 15 is sent; midnight sends 0.
    pOut.write((byte) (iTemp+calendarLocal.get(Calendar.HOUR)));
    pOut.write((byte) calendarLocal.get(Calendar.MINUTE));
    pOut.write((byte) calendarLocal.get(Calendar.SECOND));
    // Hundredths of a second: 987 ms is sent as 98.
    pOut.write((byte) (calendarLocal.get(Calendar.MILLISECOND) / 10));
    
    // Bit 1 marks input enabled, bit 2 audio enabled and bit 16 a set and enabled transport; bit 4
    // is always set.
    int iFlags = 0;
    if (isInputEnabled()) {
      iFlags |= PRIVATE_BIT_1;  
    }
    if (isAudioEnabled()) {
      iFlags |= PRIVATE_BIT_2;
    }
    if (transport != null && transport.isEnabled()) {
      iFlags |= PRIVATE_BIT_16;
    }
    iFlags |= PRIVATE_BIT_4;
    StringUtil.writeInt(pOut, iFlags);
    
    byte[] recordLocal = getRecordData();
    // The count assumes 12-byte records, so 36 bytes give 3; the whole array follows it.
    StringUtil.writeUnsignedShort(pOut, recordLocal.length / 12); // record count
    pOut.writeBytes(recordLocal);                                 // record data
    
    StringUtil.writeUnsignedShort(pOut, getScreenWidth());
    StringUtil.writeUnsignedShort(pOut, getScreenHeight());
    StringUtil.writeUnsignedShort(pOut, getColorDepth());
    StringUtil.writeUnsignedShort(pOut, getKeyboardType());
    StringUtil.writeUnsignedShort(pOut, getKeyboardSubtype());
    StringUtil.writeUnsignedShort(pOut, BuildInfo.getOemVersion());
    StringUtil.writeInt(pOut, getFunctionKeys());
    
    TaggedObject[] namesLocal = getChannelNames();
    StringUtil.writeUnsignedShort(pOut, namesLocal.length);

    // Each entry is the name cut or padded to NAME_LENGTH bytes, a zero byte, then the slot id;
    // entries are collected first so they go out in one writeBytes call.
    ByteArrayOutputStream outTemp = new ByteArrayOutputStream();
    for (int iLocal=0; iLocal<namesLocal.length; iLocal++) {
      String nameLocal = (String) namesLocal[iLocal].value;
      int iChannel = namesLocal[iLocal].index;
      
      writePaddedString(outTemp, nameLocal, NAME_LENGTH);
      outTemp.write(0);
      
      StringUtil.writeUnsignedShort(outTemp, iChannel);
    }
    pOut.writeBytes(outTemp.toByteArray());
  }

  /**
   * Always writes exactly pLength bytes: "ABCDEFGHI" with length 7 becomes "ABCDEFG", shorter
   * names are padded with zero bytes and null yields all zeros. Bytes come from getBytes in the
   * platform default charset, and at most as many bytes as the string has chars are copied.
   */
  protected final static void writePaddedString(ByteArrayOutputStream pOut, String pString, int pLength) {
    byte[] outTemp = new byte[pLength];
    if (pString != null) {
      int iLength = Math.min(pString.length(), pLength);
      System.arraycopy(pString.getBytes(), 0, outTemp, 0, iLength);
    }
    pOut.write(outTemp, 0, pLength);
  }
  
  abstract public boolean checkSequence(byte pFarp, int pPosition) throws IOException;
  abstract public void dispatchEvent(ModuleEvent pEvent);
  abstract public void setReporter(ErrorReporter pReporter);
  
  abstract public void writeChannelBlock(int pChannel, int pPosition, int pLength, int pFlags) throws IOException;
  abstract public void sendData(byte[] pBuffer) throws IOException;
  abstract public void sendDataWithLength(byte[] pBuffer, int pSize) throws IOException;
  abstract public void setSession(DriverListener pListener);
  abstract public void onConnect();
  abstract public void setPosition(int pX, int pY);
  abstract public void onDisconnect();
  abstract public void onStart();
  abstract public void onStop();
  abstract public void setInputListener(InputListener pListener);
  abstract public int getProtocolVersion();
  abstract public String getServerName();
  abstract public void attachTransport(TransportDriver pTransport);
  
  public void setSessionHandler(SessionHandler pHandler) {
    sessionHandler = pHandler;
  }
  
  /**
   * A transport from the TD is to be attached. 
   */
  public void setTransport(TdModuleListener pTransport) {
    transport = pTransport;    
  }
  
  public boolean isRunning() {
    return running;
  }
  
  /**
   * A persistent driver keeps running; otherwise only the running flag is cleared.
   */
  public void stopIfIdle() {
    if (!persistent) {
      running = false;
    }
  }
  
  abstract public void setCapabilities(CapabilitySet pCaps);
  abstract public CapabilitySet getCapabilities();
  abstract public void updateState(int pNotify);
  abstract public int getSessionId();
  abstract public int getProtocolFlags();
  abstract public Date getConnectTime();
  abstract public String getUserName();
  abstract public String getDomain();  
  abstract public String getClientName();
  abstract public int getEncryptionLevel();
  abstract public int getColorBits();
  abstract public int getCompressionLevel();
  abstract public void onDriverAttached(WinstationDriver pDriver);
  abstract public void keyReleased(KeyEvent pEvent);
  abstract public void keyPressed(KeyEvent pEvent);
  abstract public void keyTyped(KeyEvent pEvent);
}
